package com.cydevia.core.util;

/**
 * Small null-safe helpers for objects and strings.
 */
public class ObjectUtils {

    /**
     * True for null or "".
     */
    public static boolean emptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when both are null or they are equal.
     */
    public static boolean equalsWithNull(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
