package com.cydevia.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain map cache, safe for use from several threads.
 */
public class SimpleCache {

    private final Map<Object, Object> map = new HashMap<Object, Object>();

    /**
     * The cached value, or null.
     */
    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }
}
