package com.cydevia.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over content held in memory, which can be restarted from its first byte any
 * number of times.
 */
public class RestartableInputStream extends ByteArrayInputStream {

    public RestartableInputStream(byte[] content) {
        super(content);
    }

    /**
     * Reads the whole stream and closes it.
     */
    public RestartableInputStream(InputStream in) throws IOException {
        this(StreamUtils.suckStreamThenClose(in));
    }

    /**
     * Makes the next read return the first byte again.
     */
    public void restart() throws IOException {
        pos = 0;
    }
}
