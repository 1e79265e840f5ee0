package com.cydevia.core.util;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Null for null or "", otherwise the string.
     */
    public static String getNullIfEmpty(String s) {
        return ObjectUtils.emptyString(s) ? null : s;
    }
}
