package com.cydevia.core.util;

/**
 * Measures the time elapsed since its creation; toString() gives it, e.g. "12 ms".
 */
public class MeasureTime {

    private final long start = System.nanoTime();

    @Override
    public String toString() {
        return (System.nanoTime() - start) / 1000000 + " ms";
    }
}
