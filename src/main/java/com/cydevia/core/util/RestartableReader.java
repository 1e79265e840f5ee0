package com.cydevia.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that can be restarted from its first character while no more than the given number of
 * characters has been read and restarting has not been disabled.
 */
public class RestartableReader extends BufferedReader {

    private boolean restartable = true;

    public RestartableReader(Reader in, int bufferSize) {
        super(in);
        try {
            mark(bufferSize);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the next read return the first character again.
     */
    public void restart() throws IOException {
        if (!restartable) {
            throw new IOException("Restarting is disabled.");
        }
        reset();
    }

    /**
     * Ends restarting, so the start of the content no longer needs to be kept.
     */
    public void disableRestarting() {
        restartable = false;
    }
}
