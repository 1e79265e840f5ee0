package com.cydevia.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An input stream over content held in memory, which can be restarted from its first byte any
 * number of times.
 */
public class RestartableInputStream extends ByteArrayInputStream {

    public RestartableInputStream(byte[] content) {
        super(content);
    }

    /**
     * Makes the next read return the first byte again.
     */
    public void restart() throws IOException {
        pos = 0;
    }
}
