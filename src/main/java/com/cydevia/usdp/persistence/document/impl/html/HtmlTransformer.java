/*
 * Walks a parsed HTML tree depth-first and replays it as start and stop calls on an
 * IFormattedTextBuilder. transformHtml wraps the input with XHTMLHelper, parses it and hands the
 * root to traverseHtml. For each element, traverseHtml derives a Formatting from the tag and its
 * inline style, opens it, then emits the p, a, ul, li or br events around its children via
 * traverseChildrenHtml, and closes it. The builder is the only state, bound to a fresh instance
 * for each call.
 */
package com.cydevia.usdp.persistence.document.impl.html;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.usdp.persistence.document.impl.XHTMLHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HtmlTransformer {

    /**
     * Puts the html to the given formatted text builder
     * @param builder
     * @param html
     */
    public static void transformHtml(IFormattedTextBuilder builder, String html) {
        // A new instance per call binds the builder for that whole traversal, and nothing carries
        // over between calls.
        new HtmlTransformer(builder).transformHtml(html);
    }

    private IFormattedTextBuilder builder;

    private HtmlTransformer(IFormattedTextBuilder builder) {
        this.builder = builder;
    }

    private void transformHtml(String html) {
        String htmlDoc = XHTMLHelper.getHTMLDocument(html, false);
        Document htmlDocument = XHTMLHelper.parseHTML(htmlDoc, true);
        traverseHtml(htmlDocument.getDocumentElement());
    }

    private void traverseChildrenHtml(Element element) {
        List<Node> children = DOMHelper.getNodes(element.getChildNodes());
        for (Node child : children) {
            // Text, CDATA, entity reference and entity nodes all pass their node value to
            // builder.text, while comments, processing instructions and other node types are
            // skipped.
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                traverseHtml((Element)child);
                break;
            case Node.TEXT_NODE:
                builder.text( child.getNodeValue() );
                break;
            case Node.CDATA_SECTION_NODE:
                builder.text( child.getNodeValue() );
                break;
            case Node.ENTITY_REFERENCE_NODE:
                builder.text( child.getNodeValue() );
                break;
            case Node.ENTITY_NODE:
                builder.text( child.getNodeValue() );
                break;
            }
        }
    }

    private void traverseHtml(Element element) {
        // Names lose any namespace prefix and are lowercased, so "html:B" takes the same branch as
        // "b".
        String tag = normalize(element.getTagName());
        Map<String, String> attributes = normalize(element.getAttributes());
        // Fields start at 0 and null, meaning unset, so start and stop make no formatting calls
        // for an element that sets nothing.
        Formatting formatting = new Formatting();
        // The tag branches exclude each other, and a font tag sets only color and family, each one
        // only when its attribute is usable.
        if (tag.equals("strong") || tag.equals("b")) {
            formatting.weight = Formatting.WEIGHT_BOLD;
        } else if (tag.equals("em") || tag.equals("i")) {
            formatting.style = Formatting.STYLE_ITALIC;
        } else if (tag.equals("u")) {
            formatting.decoration = Formatting.DECORATION_UNDERLINED;
        } else if (tag.equals("font")) {
            String colorStr = attributes.get("color");
            Color c = HTMLColorParser.parse(colorStr);
            if (c != null)
                formatting.fontColor = c;

            String faceStr = attributes.get("face");
            if (!ObjectUtils.emptyString(faceStr))
                formatting.fontFamily = faceStr;
        }

        // Style rules are applied after the tag defaults and in order, so they override them: <b
        // style="font-weight:normal"> ends with WEIGHT_NORMAL, and start then sends
        // fontWeight(true, false). Values other than those tested leave the field as it was.
        String stylesStr = attributes.get("style");
        if (stylesStr != null) {
            CSSStyle style = CSSStyle.parse(stylesStr);
            for (CSSStyle.Rule rule : style.getRules()) {
                if ("font-weight".equals(rule.getProperty())) {
                    if ("bold".equals(rule.getValue()))
                        formatting.weight = Formatting.WEIGHT_BOLD;
                    else if ("normal".equals(rule.getValue()))
                        formatting.weight = Formatting.WEIGHT_NORMAL;
                } else if ("font-style".equals(rule.getProperty())) {
                    if ("italic".equals(rule.getValue()))
                        formatting.style = Formatting.STYLE_ITALIC;
                    else if ("normal".equals(rule.getValue()))
                        formatting.style = Formatting.STYLE_NORMAL;
                } else if ("font-family".equals(rule.getProperty())) {
                    // Unlike the face attribute, the font-family value is taken as is, even when
                    // empty.
                    formatting.fontFamily = rule.getValue();
                } else if ("text-decoration".equals(rule.getProperty())) {
                    if ("underline".equals(rule.getValue()))
                        formatting.decoration = Formatting.DECORATION_UNDERLINED;
                    else if ("none".equals(rule.getValue()))
                        formatting.decoration = Formatting.DECORATION_NORMAL;
                } else if ("color".equals(rule.getProperty())) {
                    Color c = HTMLColorParser.parse(rule.getValue());
                    if (c != null)
                        formatting.fontColor = c;
                }
            }
        }

        // Formatting opens before the structural event and closes after it, so paragraphs, anchors
        // and list events nest inside the formatting calls.
        formatting.start(builder);
        if (tag.equals("p")) {
            builder.paragraph(true);
            traverseChildrenHtml(element);
            builder.paragraph(false);
        } else if (tag.equals("a")) {
            String href = attributes.get("href");
            // With an empty or absent href only the children are built, with no anchor.
            if (!ObjectUtils.emptyString(href)) {
                builder.anchor(true, href);
                traverseChildrenHtml(element);
                builder.anchor(false, href);
            } else {
                traverseChildrenHtml(element);
            }
        }else if (tag.equals("ul")) {
            builder.list(true);
            traverseChildrenHtml(element);
            builder.list(false);
        }else if (tag.equals("li")) {
            builder.listItem(true);
            traverseChildrenHtml(element);
            builder.listItem(false);
        }else if (tag.equals("br")) {
            // A br emits one new line and never visits its children.
            builder.newLine();
        } else {
            traverseChildrenHtml(element);
        }
        formatting.stop(builder);
    }

    /**
     * The weight, style and decoration fields use 0 for unset, 1 for explicitly normal and 2 for
     * the styled value, so a child can switch bold off inside a bold parent.
     */
    private static class Formatting {
        public static final int WEIGHT_NORMAL = 1;
        public static final int WEIGHT_BOLD = 2;
        public static final int STYLE_NORMAL = 1;
        public static final int STYLE_ITALIC = 2;
        public static final int DECORATION_NORMAL = 1;
        public static final int DECORATION_UNDERLINED = 2;
        public int weight;
        public int style;
        public int decoration;
        public Color fontColor;
        public String fontFamily;

        public void start(IFormattedTextBuilder builder) {
            if (weight > 0)
                builder.fontWeight(true, weight == WEIGHT_BOLD);
            if (style > 0)
                builder.fontStyle(true, style == STYLE_ITALIC);
            if (decoration > 0)
                builder.textDecoration(true, decoration == DECORATION_UNDERLINED);
            if (fontColor != null)
                builder.fontColor(true,fontColor);
            if (fontFamily != null)
                builder.fontFamily(true,fontFamily);
        }
        /**
         * Closes in the exact reverse order of start, so the builder sees properly nested blocks.
         */
        public void stop(IFormattedTextBuilder builder) {
            if (fontFamily != null)
                builder.fontFamily(false,fontFamily);
            if (fontColor != null)
                builder.fontColor(false,fontColor);
            if (decoration > 0)
                builder.textDecoration(false, decoration == DECORATION_UNDERLINED);
            if (style > 0)
                builder.fontStyle(false, style == STYLE_ITALIC);
            if (weight > 0)
                builder.fontWeight(false, weight == WEIGHT_BOLD);
        }
    }

    private String normalize(String nodeName) {
        if (nodeName.contains(":")) {
            // Keeps only the text after the last colon, so "w:Name" becomes "name".
            nodeName = nodeName.substring(nodeName.lastIndexOf(":") + 1, nodeName.length());
        }
        return nodeName.toLowerCase();
    }

    private Map<String, String> normalize(NamedNodeMap attributes) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node n = attributes.item(i);
            // Attribute values are trimmed, and names that normalize to the same key overwrite
            // earlier entries in attribute order.
            result.put(normalize(n.getNodeName()), n.getNodeValue().trim());
        }
        return result;
    }

}
