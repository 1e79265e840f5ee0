package com.cydevia.usdp.persistence;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread bound context holding state information during an export.
 */
public class ExportContext extends ThreadValueContext<ExportContext.ExportProperties> {
    /**
     * The class itself is the key under which the thread-bound value is stored and looked up.
     */
    @NotNull
    private static final Class CTX_ID = ExportContext.class;

    public static class ExportProperties {
        /**
         * A wrapper type, so it can be null when no duration conversion value has been set.
         */
        public Integer convertDurationsDayHours;

        /** hold the current level of depth when traversing a hierarchy */
        public int treeLevel;
    }

    /**
     * Each context starts with fresh properties: treeLevel 0 and convertDurationsDayHours null.
     */
    public ExportContext() {
        super(new ExportProperties());
    }

    /**
     * True only while the current thread has an ExportContext value bound.
     */
    public static boolean isIn() {
        if (getProperties() != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public static ExportProperties getProperties() {
        // Null when the current thread is not inside an export.
        return (ExportProperties) getContextValue(CTX_ID);
    }

}
