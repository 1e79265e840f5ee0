package com.cydevia.subterra.index;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Marks the current thread as deleting a module in order to reuse its location. Open it with the
 * constructor and close it on the same thread.
 */
public class ModuleReuseDeleteContext extends ThreadValueContext<Boolean> {

    public ModuleReuseDeleteContext() {
        super(Boolean.TRUE);
    }

    /**
     * Whether the current thread is inside this context.
     */
    public static boolean isIn() {
        return getContextValue(ModuleReuseDeleteContext.class) != null;
    }
}
