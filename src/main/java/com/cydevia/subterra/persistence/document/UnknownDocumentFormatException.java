package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * Thrown when a document's content is not in a format its processor can read.
 */
public class UnknownDocumentFormatException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownDocumentFormatException(String message) {
        super(message);
    }
}
