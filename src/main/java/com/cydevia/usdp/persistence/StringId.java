package com.cydevia.usdp.persistence;

/**
 * The number part of an id that is a word rather than a number, e.g. the "ALPHA" of "PROJ-ALPHA".
 */
public class StringId {

    private StringId() {
    }

    /**
     * Whether the text is a string id: a letter followed by letters, digits or '_'.
     */
    public static boolean isStringId(String s) {
        return s.matches("\\p{L}[\\p{L}\\p{N}_]*");
    }
}
