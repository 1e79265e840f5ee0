package com.cydevia.core.util;

/**
 * Helpers for throwing.
 */
public class ThrowableUtils {

    /**
     * Always throws: an unchecked throwable as it is, any other the wrapper.
     */
    public static void rethrowAsUnchecked(Throwable t, RuntimeException wrapper) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw wrapper;
    }

    /**
     * Thrown after a call that never returns, so that the compiler sees the method end.
     */
    public static class UnreachableStatementError extends Error {

        public UnreachableStatementError() {
            super("Unreachable statement reached");
        }
    }
}
