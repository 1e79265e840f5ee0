package com.cydevia.core.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for copying, reading and closing streams.
 */
public class StreamUtils {

    /**
     * Copies the rest of the input to the output; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads the rest of the stream into an array, closing the stream afterwards when asked to.
     */
    public static byte[] suckStream(InputStream in, boolean close) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            if (close) {
                safeClose(in);
            }
        }
    }

    /**
     * Reads the rest of the stream into an array and closes the stream.
     */
    public static byte[] suckStreamThenClose(InputStream in) throws IOException {
        return suckStream(in, true);
    }
}
