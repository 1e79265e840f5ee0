package com.cydevia.core.util;

/**
 * Escapes text for XML and HTML.
 */
public class EscapeChars {

    /**
     * The text with &amp;, &lt;, &gt;, &quot; and ' replaced by entities, fit for XML text and
     * attribute values.
     */
    public static String forXML(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text escaped for use inside HTML (the same entities as {@link #forXML(String)}).
     */
    public static String forHTMLTag(String s) {
        return forXML(s);
    }
}
