package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Tells the current thread's indexing whether it is a reindex. Open it with the constructor and
 * close it on the same thread.
 */
public class DataObjectIndexContext extends ThreadValueContext<Boolean> {

    public DataObjectIndexContext(boolean reindexPhase) {
        super(Boolean.valueOf(reindexPhase));
    }

    /**
     * Whether the current thread is indexing in a reindex (false outside this context).
     */
    public static boolean isReindexPhase() {
        return Boolean.TRUE.equals(getContextValue(DataObjectIndexContext.class));
    }
}
