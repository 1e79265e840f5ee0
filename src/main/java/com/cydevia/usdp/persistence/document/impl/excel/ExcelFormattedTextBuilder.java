/*
 * Turns a stream of start/stop formatting events into Excel rich-text nodes, writing B, I, U,
 * Font, A and BR children through the INodeDelegate. Character formatting is kept on a stack of
 * Formatting objects: each start pushes a copy of the top entry with one property changed, and
 * each stop pops it. text() wraps its string in elements built from the top entry only. Anchors
 * move the insertion point into an A element, while paragraphs, lists and list items become BR
 * breaks and indented bullet text.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.html.Formatting;
import com.cydevia.usdp.persistence.document.impl.html.IFormattedTextBuilder;

import java.util.ArrayList;
import java.util.List;

public class ExcelFormattedTextBuilder implements IFormattedTextBuilder {

    private static final String BOLD = "B";
    private static final String ITALICS = "I";
    private static final String UNDERLINED = "U";
    private static final String FONT = "Font";
    private static final String FONT_COLOR = "Color";
    private static final String FONT_FACE = "Face";
    private static final String A = "A";
    private static final String A_HREF = "Href";
    private static final String BR = "BR";

    /**
     * The element that new children go under; it changes only when the outermost anchor opens or
     * closes, so text inside a link lands in the A element.
     */
    private Object currentEl;
    private int listDepth;
    /**
     * Count of open anchors; nested anchors add no A element of their own.
     */
    private int anchorDepth;
    private INodeDelegate node;

    /**
     * The list of joined formattings.
     */
    private List<Formatting> formattings = new ArrayList<Formatting>();

    public ExcelFormattedTextBuilder(Object parent, INodeDelegate node) {
        this.currentEl = parent;
        this.node = node;
    }

    /**
     * Builds a fresh wrapper chain on each call, nested in the order B, I, U, Font; e.g. bold plus
     * a color gives B > Font Color=hex > text. With no active formatting, or with an empty string,
     * the text goes straight under currentEl.
     */
    public void text(String str) {
        Object parent = currentEl;
        if (!formattings.isEmpty() && !ObjectUtils.emptyString(str)) {
            Formatting f = formattings.get(formattings.size() - 1);
            if (f.bold) {
                parent = node.createChild(parent, BOLD);
            }
            if (f.italic) {
                parent = node.createChild(parent, ITALICS);
            }
            if (f.underline) {
                parent = node.createChild(parent, UNDERLINED);
            }
            if (f.color != null || f.fontFamily != null) {
                parent = node.createChild(parent, FONT);
                if (f.color != null) {
                    node.setAttribute(parent, FONT_COLOR, HTMLColorParser.toHex(f.color));
                }
                if (f.fontFamily != null) {
                    node.setAttribute(parent, FONT_FACE, f.fontFamily);
                }
            }
        }
        node.createTextChild(parent, str);
    }

    /**
     * Starts a new pair of similar format tags. This method is used from other formating methods. It creates a new formating which joins an underlying startFormatting
     * formating. This way if tags are used in "inversed" mode the enclosing tags remain active. For example <b><i>a</b>b</i> : the space between </b> and <i> is joined
     * from both blocks.
     */
    public Formatting startFormatting() {
        Formatting f = null;
        // inherit settings from the underlying formating - creates parameter-joined tags
        if (!formattings.isEmpty()) {
            try {
                f = (Formatting) formattings.get(formattings.size() - 1).clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        } else {
            f = new Formatting();
        }
        // Pushing a copy means a stop restores exactly the state that held before the matching
        // start.
        formattings.add(f);
        return f;
    }

    /**
     * Pops the newest entry whatever property it set; all the typed stop methods end here.
     */
    public void stopFormatting() {
        if (formattings.isEmpty()) {
            throw new IllegalStateException("stopFormatting without startFormatting");
        }

        formattings.remove(formattings.size() - 1);
    }

    /**
     * Passing false on start overrides an inherited value, e.g. normal weight inside a bold block.
     * The four methods that follow use the same push/pop pattern.
     */
    public void fontWeight(boolean start, boolean bold) {
        if (start) {
            Formatting f = startFormatting();
            f.bold = bold;
        } else {
            stopFormatting();
        }
    }

    public void fontStyle(boolean start, boolean italic) {
        if (start) {
            Formatting f = startFormatting();
            f.italic = italic;
        } else {
            stopFormatting();
        }
    }

    public void textDecoration(boolean start, boolean underline) {
        if (start) {
            Formatting f = startFormatting();
            f.underline = underline;
        } else {
            stopFormatting();
        }
    }

    public void fontColor(boolean start, Color color) {
        if (start) {
            Formatting f = startFormatting();
            f.color = color;
        } else {
            stopFormatting();
        }
    }

    public void fontFamily(boolean start, String fontFamily) {
        if (start) {
            Formatting f = startFormatting();
            f.fontFamily = fontFamily;
        } else {
            stopFormatting();
        }
    }

    public void newLine() {
        // The break goes under currentEl, outside any formatting wrappers that text() creates.
        node.createChild(currentEl, BR);
    }

    /**
     * Only the depth changes from 0 to 1 and from 1 to 0 touch the tree, so start, start, stop,
     * stop yields one A element. A blank href leaves the A without an Href attribute; any other
     * href is trimmed.
     */
    public void anchor(boolean start, String href) {
        if (start) {
            if (anchorDepth == 0) {
                // add <a href="...">
                currentEl = node.createChild(currentEl, A);
                if (!ObjectUtils.emptyString(href)) {
                    node.setAttribute(currentEl, A_HREF, href.trim());
                }
            }
            ++anchorDepth;
        } else {
            if (anchorDepth == 0) {
                throw new IllegalStateException("stopAnchor without startAnchor");
            } else if (anchorDepth == 1) {
                // close </a>
                currentEl = node.getParent(currentEl);
            }
            --anchorDepth;
        }
    }

    public void paragraph(boolean start) {
        // when paragraph starts, make a new paragraph
        // when it ends, do nothing
        if (start) {
            Object lastChild = getLastNonEmptyChild(currentEl);
            // A BR is added only after existing non-empty content that is not already a break, so
            // a leading paragraph or back-to-back paragraphs make no blank lines. The
            // case-insensitive match also catches the BR tag written by this class.
            if (lastChild != null && !(node.isElementNode(lastChild) && "br".equalsIgnoreCase(node.getTagName(lastChild)))) {
                node.createChild(currentEl, BR);
            }
        }
    }

    /**
     * Returns the last none empty child node.
     *
     * @param el
     *            the parent element/container.
     * @return the last node or <code>null</code>.
     */
    public Object getLastNonEmptyChild(Object el) {
        // Element children always count; other nodes count only when their text is non-empty.
        // Returns null if no child qualifies.
        Object lastChild = null;
        for (Object objectChild : node.getChildren(el)) {
            if (node.isElementNode(objectChild) || !ObjectUtils.emptyString(node.getContainedText(objectChild, false))) {
                lastChild = objectChild;
            }
        }
        return lastChild;
    }

    /**
     * Both list start and list end add a break; ending more lists than were started throws.
     */
    public void list(boolean start) {
        if (start) {
            node.createChild(currentEl, BR);
            ++listDepth;
        } else {
            if (listDepth == 0) {
                throw new IllegalStateException("stopList without startList");
            } else {
                node.createChild(currentEl, BR);
            }
            --listDepth;
        }
    }

    public void listItem(boolean start) {
        if (start) {
            // Indents two spaces per open list level, e.g. depth 2 gives four spaces and then "*
            // "; an item end adds a break.
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < listDepth; ++i) {
                buff.append("  ");
            }
            buff.append("* ");
            node.createTextChild(currentEl, buff.toString());
        } else {
            node.createChild(currentEl, BR);
        }
    }

}
