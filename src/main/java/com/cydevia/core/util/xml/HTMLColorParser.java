/*
 * Turns HTML/CSS color text into a Color and back. parse trims and lower-cases the text, then
 * replaces a known color name with its six hex digits. It tries the rgb() form before the hex
 * form. toHex writes a Color as "#" plus six lower-case hex digits.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HTML/CSS color values: "#rgb", "#rrggbb", "rgb(r, g, b)" and the 16 HTML color names.
 */
public class HTMLColorParser {

    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)");
    private static final Pattern HEX = Pattern.compile("#?([0-9a-f]{6}|[0-9a-f]{3})");
    private static final Map<String, String> NAMES = new HashMap<String, String>();
    static {
        String[] names = { "black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff",
                "maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
                "green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
                "navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff" };
        // The array alternates a name and its hex digits, so stepping by two pairs each name with
        // the entry after it.
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put(names[i], names[i + 1]);
        }
    }

    /**
     * The color, or null for null or a value that is not a color.
     */
    public static Color parse(String color) {
        if (color == null) {
            return null;
        }
        String s = color.trim().toLowerCase();
        // A name becomes bare hex digits, which the HEX pattern accepts because its '#' is
        // optional; a bare "ff0000" is accepted the same way.
        if (NAMES.containsKey(s)) {
            s = NAMES.get(s);
        }
        Matcher m = RGB.matcher(s);
        if (m.matches()) {
            int r = Integer.parseInt(m.group(1));
            int g = Integer.parseInt(m.group(2));
            int b = Integer.parseInt(m.group(3));
            // The pattern lets up to three digits through, so values such as 300 are rejected
            // here.
            return r > 255 || g > 255 || b > 255 ? null : new Color(r, g, b);
        }
        m = HEX.matcher(s);
        if (!m.matches()) {
            return null;
        }
        String hex = m.group(1);
        if (hex.length() == 3) {
            // Each digit of the short form is doubled, e.g. "abc" becomes "aabbcc".
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        int rgb = Integer.parseInt(hex, 16);
        return new Color(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    /**
     * The color as "#rrggbb" (lower case).
     */
    public static String toHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
