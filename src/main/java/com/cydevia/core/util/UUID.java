package com.cydevia.core.util;

/**
 * Generates unique ids.
 */
public class UUID {

    /**
     * A new random UUID in its usual text form, e.g. "3f0c…-…".
     */
    public static String nextUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
