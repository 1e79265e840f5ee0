package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Tells the loading code on the current thread that invalid content is expected, so parse
 * failures are not logged. Open it with the constructor and close it on the same thread.
 */
public class ExpectInvalidContentContext extends ThreadValueContext<Boolean> {

    public ExpectInvalidContentContext() {
        super(Boolean.TRUE);
    }

    /**
     * Whether the current thread is inside this context.
     */
    public static boolean isIn() {
        return getContextValue(ExpectInvalidContentContext.class) != null;
    }
}
