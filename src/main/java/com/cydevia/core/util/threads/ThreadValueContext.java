package com.cydevia.core.util.threads;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds a value to the current thread under the class of the context while the context is open.
 * Open it with the constructor and close it (e.g. with try-with-resources) on the same thread.
 */
public class ThreadValueContext<T> implements Closeable {

    private static final ThreadLocal<Map<Class, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private final Object previous;

    /**
     * Binds the value to the current thread under this context's class; a value bound before is
     * restored by {@link #close()}.
     */
    protected ThreadValueContext(T value) {
        previous = VALUES.get().put(getClass(), value);
    }

    /**
     * The value bound to the current thread under the given context class, or null.
     */
    protected static Object getContextValue(Class key) {
        return VALUES.get().get(key);
    }

    /**
     * Unbinds the value, restoring the one bound before this context was opened.
     */
    @Override
    public void close() {
        if (previous == null) {
            VALUES.get().remove(getClass());
        } else {
            VALUES.get().put(getClass(), previous);
        }
    }
}
