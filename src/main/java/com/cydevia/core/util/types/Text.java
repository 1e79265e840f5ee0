package com.cydevia.core.util.types;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with its content type: plain text ("text/plain") or HTML ("text/html").
 */
public class Text {

    public static final String TYPE_PLAIN = "text/plain";
    public static final String TYPE_HTML = "text/html";

    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>");
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<[^>]*>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private final String type;
    private final String content;
    private final boolean lossy;

    public Text(String type, String content) {
        this(type, content, false);
    }

    /**
     * @param lossy true when the content lost something in its conversion from another format
     */
    public Text(String type, String content, boolean lossy) {
        this.type = type;
        this.content = content;
        this.lossy = lossy;
    }

    public static Text html(String content) {
        return new Text(TYPE_HTML, content);
    }

    public static Text plain(String content) {
        return new Text(TYPE_PLAIN, content);
    }

    /**
     * The content type, "text/plain" or "text/html".
     */
    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * The text as HTML: an HTML text itself, a plain one escaped with its line breaks as br tags.
     */
    public Text convertToHTML() {
        if (TYPE_HTML.equals(type)) {
            return this;
        }
        String s = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return new Text(TYPE_HTML, s.replace("\r\n", "\n").replace("\n", "<br/>"), lossy);
    }

    /**
     * The text as plain text: for HTML, tags removed (line-ending tags becoming line breaks) and
     * entities decoded (&amp;nbsp; to a non-breaking space).
     */
    public Text convertToPlainText() {
        if (!TYPE_HTML.equals(type)) {
            return this;
        }
        String s = LINE_BREAK_TAG.matcher(content).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(decodeEntity(m.group(1), m.group())));
        }
        m.appendTail(sb);
        return new Text(TYPE_PLAIN, sb.toString(), lossy);
    }

    private static String decodeEntity(String name, String whole) {
        if (name.startsWith("#x") || name.startsWith("#X")) {
            return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
        }
        if (name.startsWith("#")) {
            return new String(Character.toChars(Integer.parseInt(name.substring(1))));
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00A0";
            default: return whole;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Text)) {
            return false;
        }
        Text t = (Text) o;
        return Objects.equals(type, t.type) && Objects.equals(content, t.content);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(content);
    }

    @Override
    public String toString() {
        return content;
    }
}
