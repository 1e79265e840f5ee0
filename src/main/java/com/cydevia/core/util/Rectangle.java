package com.cydevia.core.util;

/**
 * A width and a height.
 */
public class Rectangle {

    public final double width;
    public final double height;

    private Rectangle(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public static Rectangle create(double width, double height) {
        return new Rectangle(width, height);
    }

    /**
     * A rectangle of the given width with the same aspect ratio.
     */
    public Rectangle scaleToWidth(double newWidth) {
        return new Rectangle(newWidth, height * newWidth / width);
    }
}
