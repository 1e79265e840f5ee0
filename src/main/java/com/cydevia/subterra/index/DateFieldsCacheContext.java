package com.cydevia.subterra.index;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Binds a cache of revision metadata (by local id) to the current thread, so that filling the date
 * fields of many objects reads each only once. Open it with the constructor and close it on the
 * same thread.
 */
public class DateFieldsCacheContext extends ThreadValueContext<SimpleCache> {

    public DateFieldsCacheContext(SimpleCache cache) {
        super(cache);
    }

    /**
     * The cache bound to the current thread, or null outside this context.
     */
    public static SimpleCache getCache() {
        return (SimpleCache) getContextValue(DateFieldsCacheContext.class);
    }
}
