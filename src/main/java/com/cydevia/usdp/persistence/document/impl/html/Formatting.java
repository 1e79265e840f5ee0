/*
 * Holds one set of text formatting, made of three on/off flags, an optional color and an optional
 * font family, in public fields that callers read and write directly.
 */
package com.cydevia.usdp.persistence.document.impl.html;

import com.cydevia.core.util.graphics.Color;

/**
 * A special object holding the formatting info.
 */
public class Formatting implements Cloneable {

    public boolean bold;

    public boolean italic;

    public boolean underline;

    public Color color;

    public String fontFamily;

    public Formatting() {
        // With no arguments every flag is false and color and family are null, meaning no
        // formatting is set.
        this(false, false, false, null, null);
    }

    public Formatting(boolean bold, boolean italic, boolean underline, Color color, String fontFamily) {
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.color = color;
        this.fontFamily = fontFamily;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone, so the declared exception is never
        // thrown here, and the copy shares the same Color object.
        return new Formatting(bold, italic, underline, color, fontFamily);
    }

}
