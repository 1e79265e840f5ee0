/*
 * Parses an HTML string into a DOM and rewrites each element's inline style attribute in place,
 * walking depth-first from the root element. A color rule is rewritten as hex, or dropped when it
 * can't be parsed. The legacy tags font, b, strong, i, em and u get matching CSS rules added,
 * while the tags themselves stay. normalizeHTML returns the same Document it parsed, now changed.
 */
package com.cydevia.usdp.persistence.document.impl.html;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.usdp.persistence.document.impl.XHTMLHelper;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTMLNormalizer {

    public static Document normalizeHTML(String html) {
        Document document = XHTMLHelper.parseHTML(html, true);
        processElement(document.getDocumentElement());
        return document;
    }

    private static void processElement(Element e) {
        CSSStyle style = CSSStyle.parse(e.getAttribute("style"));

        // normalize styles
        CSSStyle.Rule rule = style.getRule("color");
        if (rule != null) {
            Color c = HTMLColorParser.parse(rule.getValue());
            if (c == null) {
                style.removeRule(rule);
            } else {
                style.setRule(new CSSStyle.Rule("color", HTMLColorParser.toHex(c)));
            }
        }

        // process legacy elements

        // <font> element
        String tagName = e.getTagName();
        if (tagName.equals("font")) {
            String v = e.getAttribute("color");
            Color c = HTMLColorParser.parse(v);
            // A font color that can't be parsed adds no rule, but the color attribute is removed
            // in every case.
            if (c != null)
                style.addNewRule(new CSSStyle.Rule("color", HTMLColorParser.toHex(c)));
            e.removeAttribute("color");
        }

        // <b> and <strong>
        if (tagName.equals("b") || tagName.equals("strong")) {
            style.addNewRule(new CSSStyle.Rule("font-weight", "bold"));
        }

        // <i> and <em>
        if (tagName.equals("i") || e.getTagName().equals("em")) {
            style.addNewRule(new CSSStyle.Rule("font-style", "italic"));
        }

        // <u>
        if (tagName.equals("u")) {
            style.addNewRule(new CSSStyle.Rule("text-decoration", "underline"));
        }

        // update style
        if (!style.getRules().isEmpty())
            e.setAttribute("style", style.toStyleString());
        else
            e.removeAttribute("style");

        // process the children
        List<Element> children = DOMHelper.getContainedElements(e);
        for (Element child : children) {
            processElement(child);
        }
    }

}
