package com.cydevia.core.util;

/**
 * Base64 encoding and decoding of byte arrays.
 */
public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes the text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
