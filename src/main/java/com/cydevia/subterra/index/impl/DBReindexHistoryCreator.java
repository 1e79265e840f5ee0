package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Marks the current thread as rebuilding the index history. Open it with the constructor and close
 * it on the same thread.
 */
public class DBReindexHistoryCreator extends ThreadValueContext<Boolean> {

    public DBReindexHistoryCreator() {
        super(Boolean.TRUE);
    }

    /**
     * Whether the index history is being rebuilt on the current thread.
     */
    public static boolean isRunningOnCurrentThread() {
        return getContextValue(DBReindexHistoryCreator.class) != null;
    }
}
