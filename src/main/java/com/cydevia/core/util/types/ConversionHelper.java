package com.cydevia.core.util.types;

/**
 * Conversions of texts to values.
 */
public class ConversionHelper {

    /**
     * The trimmed text as a Long, or the default for null or a text that is not a number.
     */
    public static Long getLong(String s, Long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
