package com.cydevia.subterra.index;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Switches off filling the created and updated dates of loaded objects on the current thread. Open it with the
 * constructor and close it on the same thread.
 */
public class DoNotFillDateFieldsContext extends ThreadValueContext<Boolean> {

    public DoNotFillDateFieldsContext() {
        super(Boolean.TRUE);
    }

    /**
     * Whether the current thread is inside this context.
     */
    public static boolean isIn() {
        return getContextValue(DoNotFillDateFieldsContext.class) != null;
    }
}
