/*
 * Holds an RGB color that cannot change: the constructor stores the three components, and the
 * getters return them as given.
 */
package com.cydevia.core.util.graphics;

/**
 * An RGB color, each component 0 to 255.
 */
public class Color {

    private final int red;
    private final int green;
    private final int blue;

    /**
     * Values are stored without any range check or clamping.
     */
    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
