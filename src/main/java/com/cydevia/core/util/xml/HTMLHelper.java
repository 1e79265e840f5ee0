package com.cydevia.core.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML text helpers.
 */
public class HTMLHelper {

    /**
     * Gives the new src of an image.
     */
    public interface IUrlTransformer {

        /**
         * The new src for an image referenced by a name or a scheme-only reference (no "://"),
         * e.g. "attachment:a.png"; null keeps the src.
         */
        String transformImageName(String url);

        /**
         * The new src for an image referenced by an absolute URL (with "://"); null keeps the src.
         */
        String transformImageUrl(String url);
    }

    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)(\"([^\"]*)\"|'([^']*)')",
            Pattern.CASE_INSENSITIVE);

    /**
     * Rewrites the src of every img tag through the transformer: absolute URLs (with "://") when
     * transformUrls, other srcs when transformNames. The transformer gets the src with its
     * entities decoded, as an HTML parser reads it.
     *
     * @return the HTML with the new srcs
     */
    public static String transformImgUrlsInHTML(String html, boolean transformUrls, boolean transformNames,
            IUrlTransformer transformer) {
        Matcher m = IMG_SRC.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String src = decode(m.group(3) != null ? m.group(3) : m.group(4));
            boolean url = src.contains("://");
            String newSrc = null;
            if (url && transformUrls) {
                newSrc = transformer.transformImageUrl(src);
            } else if (!url && transformNames) {
                newSrc = transformer.transformImageName(src);
            }
            String replacement = newSrc == null ? m.group() : m.group(1) + "\"" + encode(newSrc) + "\"";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String encode(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
