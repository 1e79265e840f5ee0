package com.cydevia.subterra.base.data.object;

/**
 * Thrown when a text cannot be read as a value or reference.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
