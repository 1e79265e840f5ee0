/*
 * Static helpers that edit Word 2003 XML style trees (w:p paragraphs, w:r runs, w:t text, w:tbl
 * tables) through an INodeDelegate, so every node is an opaque Object handled only by delegate
 * calls. Plain text is written by reducing an element to one paragraph or run and adding one run
 * per line, with a break before each later line. Formatted text is HTML that is normalized, turned
 * into w:p and w:tbl elements by an XSLT and imported, with the first old paragraph's properties
 * merged into each new block. Other helpers set heading styles, creating a style in w:styles when
 * none matches, and indent paragraphs. Further helpers strip elements of one namespace and test
 * for block content; the only shared state is the constant SKIP_ELEMENTS set read by merge.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.XHTMLHelper;
import com.cydevia.usdp.persistence.document.impl.XSLTHelper;
import com.cydevia.usdp.persistence.document.impl.html.HTMLNormalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WordHelper
{

    /**
     * Replaces the content of element with plain text. Tables and rows are removed and only the
     * first cell is kept. The first paragraph is kept, emptied except for a leading w:pPr, and
     * given a new run that copies the paragraph's run properties. With no paragraph, the first run
     * is emptied and reused, or a bare run is created under element. A null text leaves that
     * single empty run in place.
     */
    public static void setSimpleText(INodeDelegate node, Object element, String text)
    {
        // Tables and rows go before cells are trimmed, and each later lookup is a fresh
        // getElementsByTagName call, so it only sees nodes still present.
        node.removeNodes(node.getElementsByTagName(element, "w:tbl"));
        node.removeNodes(node.getElementsByTagName(element, "w:tr"));
        removeNodesExceptFirst(node, node.getElementsByTagName(element, "w:tc"));

        Object r = null;
        Object p = getSingleEmptyParagraph(node, element);
        if (p!=null)
        {
            // The w:rPr inside w:pPr holds the paragraph's run formatting; cloning it into the new
            // run makes the inserted text carry the same formatting.
            Object rPr = getParagraphRunProperties(node, p);
            r = addRun(node, p, rPr);
        }
        else
        {
            r = getSingleEmptyRun(node, element);
            if (null==r)
            {
                r = addRun(node, element, null);
            }
        }
        if (text==null)
        {
            return;
        }

        // Java's split drops trailing empty strings, so "a\n" gives one line and "a\n\nb" gives
        // three. An empty text gives one empty string, which still produces an empty w:t.
        String[] lines = text.split("\\n");
        Object rNext = null;
        for (int i = 0; i < lines.length; i++)
        {
            if (i==0)
            {
                rNext = r;
            }
            else
            {
                // Each later line gets a new run placed right after the previous one with a copy
                // of its w:rPr, so line order and formatting are kept. The w:br is added before
                // the w:t, so the break starts the line.
                rNext = addNextRun(node, rNext);
                addLineBreak(node, rNext);
            }
            addText(node, rNext, lines[i]);
        }
    }

    /**
     * Works on a copy, so the caller's list keeps its first entry; lists of size 0 or 1 are left
     * alone.
     */
    @SuppressWarnings("unchecked")
    private static void removeNodesExceptFirst(INodeDelegate node, List nodes)
    {
        if (nodes.size()>1)
        {
            List toRemove = new ArrayList(nodes);
            toRemove.remove(0);

            node.removeNodes(toRemove);
        }
    }


    /**
     * Passes a null URIResolver through to the XSLT call.
     */
    public static void setFormattedText(INodeDelegate node, Object element, String text)
    {
        setFormattedText(node, element, text, null);
    }

    /**
     * An empty or null text falls back to setSimpleText with "". Otherwise the HTML is cleaned and
     * wrapped, normalized, and transformed to Word markup. The old paragraphs, runs and tables
     * under element are removed, and each top-level w:p or w:tbl of the result is imported into
     * element or into its first cell.
     */
    public static void setFormattedText(INodeDelegate node, Object element, String text, URIResolver uriResolver)
    {
        Logger log = Logger.getLogger(WordHelper.class);
        if (log.isDebugEnabled())
        {
            log.debug(" - setFormattedText: "+text);
        }

        if (null==text || "".equals(text))
        {
            setSimpleText(node, element, "");
            return;
        }

        // allow adding empty lines
        text = text.replaceAll("<P>&nbsp;</P>", "<br/>");
        text = text.replaceAll("<p>&nbsp;</p>", "<br/>");

        // True unless the text starts with lowercase "<p>", "<table>" or "<ul>". The test is
        // case-sensitive, so "<P>a</P>" and "hello <b>x</b>" both give true.
        boolean embedP = !(text.startsWith("<p>")||text.startsWith("<table>")||text.startsWith("<ul>"));
        text = XHTMLHelper.getHTMLDocument(text, embedP);

        // force spaces and tabs to be imported
        text = text.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;", "<span space=\"10\">tab</span>");
        // Runs after the four-entity replacement; otherwise single replacements would consume
        // those groups. Five &nbsp; in a row become one tab span followed by one space span.
        text = text.replaceAll("&nbsp;", "<span space=\"2\">space</span>");

        if (log.isDebugEnabled())
        {
            log.debug(" - before parse html: "+text);
        }

        Document htmlDoc = HTMLNormalizer.normalizeHTML(text);

        Document preProcessed = null;
        // Runtime exceptions from the transform pass unchanged, and checked ones are wrapped, so
        // the method declares no checked exceptions.
        try
        {
            XSLTHelper xslt = XSLTHelper.getInstance();
            preProcessed = xslt.apply(xslt.getToWordStyle(), htmlDoc, uriResolver);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }


        // The first existing paragraph's w:pPr is captured before the paragraphs are removed and
        // serves later as the template for every imported block. It is taken only when exactly one
        // w:pPr is found below that paragraph.
        Object pPrE = null;
        List ps = node.getElementsByTagName(element, "w:p");
        if (ps.size()>0)
        {
            Object p = ps.get(0);
            List pprs = node.getElementsByTagName(p, "w:pPr");
            if (pprs.size()==1)
            {
                pPrE = pprs.get(0);
            }
        }

        // remove any existing paragraphs, runs and table
        node.removeNodes(ps);
        node.removeNodes(node.getElementsByTagName(element, "w:r"));
        node.removeNodes(node.getElementsByTagName(element, "w:tbl"));

        // must not use an element whitin element as parent if that element is inside w:p
        Object parentP = null;
        // Climbs every ancestor of element and stops at the nearest w:p. Imported w:p or w:tbl
        // blocks would otherwise end up nested inside a paragraph.
        Object el = element;
        while(node.getParent(el)!=null)
        {
            el = node.getParent(el);
            if (node.getTagName(el).equals("w:p"))
            {
                parentP = el;
                break;
            }
        }
        if (parentP!=null)
        {
            // remove this element and all children from parent
            node.skipElement(element);

            // After skipElement, whatever elements element still contains are removed, so it is
            // empty before being moved.
            List l = node.getContainedElements(element, null);
            node.removeNodes(l);

            // element is re-inserted under the enclosing paragraph's parent, right before that
            // paragraph's next sibling element, which places it directly after the paragraph.
            Object parent = node.getParent(parentP);
            node.insertBefore(parent, element, node.getNextSiblingElement(parentP));
        }
        Object targetNode = element;

        // When element contains cells, the new content goes into the first cell. Each other cell
        // lacking a paragraph gets an empty w:p, so every cell keeps at least one paragraph.
        List tcNodes = node.getElementsByTagName(element, "w:tc");
        if (!tcNodes.isEmpty())
        {
            boolean first= true;
            Iterator iter = tcNodes.iterator();
            while(iter.hasNext())
            {
                Object tc = iter.next();
                if (first)
                {
                    targetNode = tc;
                    first = false;
                }
                else
                {
                    if (node.getElementsByTagName(tc, "w:p").size()==0)
                    {
                     // at least one paragraph
                        node.createChild(tc, "w:p");
                    }
                }
            }
        }

        // import new content
        Element root = preProcessed.getDocumentElement();
        // Each child of the transformed root is cast to Element, so the XSLT output must hold only
        // element children at top level.
        NodeList newps = root.getChildNodes();
        for(int i=0; i<newps.getLength();i++)
        {
            Element newp = (Element)newps.item(i);
            if (newp.getNodeName().equals("w:p") || newp.getNodeName().equals("w:tbl"))
            {

                // The imported node is appended to targetNode before the check. The
                // empty-paragraph test compares the exact serialized string, so it fires only for
                // that form and only for the last child of the root.
                Object newip = node.importDOMNode(targetNode, newp);
                // skip last empty paragraph if it is last paragraph
                if (i<(newps.getLength()-1) || !(node.nodeToString(newip).equals("<w:p><w:pPr /><w:r><w:t /></w:r></w:p>")))
                {
                    // at least one paragraph must be in cell
                    List tcEls = node.getElementsByTagName(newip, "w:tc");
                    Iterator iter = tcEls.iterator();
                    while(iter.hasNext())
                    {
                        Object tcEl = iter.next();
                        if (node.getElementsByTagName(tcEl, "w:p").size()==0)
                        {
                            // at least one paragraph
                            node.createChild(tcEl, "w:p");
                        }
                    }

                    // Template paragraph properties are merged in without overwriting what the new
                    // block already has. w:listPr is never copied, and w:rPr is merged child by
                    // child when both sides have one.
                    if (pPrE!=null)
                    {
                        Object newPPr = node.getContainedElement(newip, "w:pPr");
                        if (newPPr==null)
                        {
                            newPPr = node.createChild(newip, "w:pPr");
                        }
                        merge(node, pPrE, newPPr, SKIP_ELEMENTS, Collections.singleton("w:rPr"));

                        // The template's w:rPr is also merged into every w:rPr anywhere in the
                        // imported node, so runs inherit template font settings they lack. For
                        // example, a template w:sz fills in runs that have no size but leaves a
                        // run's own w:sz untouched.
                        Object rPRE = node.getContainedElement(pPrE, "w:rPr");
                        if (rPRE!=null)
                        {
                            List newRPRs = node.getElementsByTagName(newip, "w:rPr");
                            for(int j=0; j < newRPRs.size();j++)
                            {
                                Object newRPR = newRPRs.get(j);
                                merge(node,rPRE, newRPR, SKIP_ELEMENTS, Collections.singleton("w:rPr"));
                            }
                        }
                    }
                }
                else
                {
                    // skip empty paragraph at end
                    node.removeChild(targetNode, newip);
                }
            }
        }
    }


    /**
     * Returns the first w:p below parent after removing every other w:p and emptying the kept one
     * except a leading w:pPr; returns null when there is none.
     */
    private static Object getSingleEmptyParagraph(INodeDelegate node, Object parent)
    {
        Object p = getSingleFirstElement(node, parent, "w:p");
        if (p!=null)
        {
            emptyParagraph(node, p);
        }
        return p;
    }
    /**
     * Same as the paragraph case but for w:r, keeping a leading w:rPr.
     */
    private static Object getSingleEmptyRun(INodeDelegate node, Object parent)
    {
        Object r = getSingleFirstElement(node, parent, "w:r");
        if (r!=null)
        {
            emptyRun(node, r);
        }
        return r;
    }

    /**
     * Removes entry 0 from the list that getElementsByTagName returned, so that list must be
     * modifiable. All other matches are then deleted from the tree.
     */
    private static Object getSingleFirstElement(INodeDelegate node, Object parent, String tagName)
    {
        List els = node.getElementsByTagName(parent, tagName);
        if (els.isEmpty())
        {
            return null;
        }
        Object el = els.remove(0);
        // remove all but first
        node.removeNodes(els);
        return el;
    }

    @SuppressWarnings("unchecked")
    private static void emptyParagraph(INodeDelegate node, Object p)
    {
        // Guards against being given a node that is not a paragraph.
        String tn = node.getTagName(p);
        if (!"w:p".equals(tn))
        {
            throw new IllegalArgumentException("w:p expected, not "+tn);
        }
        emptyElement(node, p, "w:pPr");
    }

    private static void emptyRun(INodeDelegate node, Object r)
    {
        String tn = node.getTagName(r);
        if (!"w:r".equals(tn))
        {
            throw new IllegalArgumentException("w:r expected, not "+tn);
        }
        emptyElement(node, r, "w:rPr");
    }

    /**
     * Keeps the properties element only when it is the first child element. A w:p whose children
     * are [w:r, w:pPr] loses both, while [w:pPr, w:r] keeps w:pPr.
     */
    private static void emptyElement(INodeDelegate node, Object parent, String propTagName)
    {
        List toRemove = node.getContainedElements(parent, null);
        if (!toRemove.isEmpty())
        {
            Object propEl = toRemove.get(0);
            // check if the tag matches the propTagName
            if (propTagName.equals(node.getTagName(propEl)))
            {
                // do not remove the properties element:
                toRemove.remove(0);
            }
            node.removeNodes(toRemove);
        }
    }

    /**
     * Returns the first w:rPr directly inside the paragraph's w:pPr, or null when either level is
     * missing; the name check throws for a non-paragraph.
     */
    private static Object getParagraphRunProperties(INodeDelegate node, Object p)
    {
        String tn = node.getTagName(p);
        if (!"w:p".equals(tn))
        {
            throw new IllegalArgumentException("w:p expected, not "+tn);
        }
        Object pPrEl = node.getContainedElement(p, "w:pPr");
        if (pPrEl!=null)
        {
            List rPrEls =node.getContainedElements(pPrEl, "w:rPr");

            if (!rPrEls.isEmpty())
            {
                return rPrEls.get(0);
            }
        }
        return null;
    }

    /**
     * The run is appended as the last child of parent, and the template, when given, is
     * deep-cloned into it as its first child.
     */
    private static Object addRun(INodeDelegate node, Object parent, Object rPrTemplate)
    {
        Object r = node.createChild(parent, "w:r");

        if (rPrTemplate!=null)
        {
            node.cloneDeep(rPrTemplate, r);
        }
        return r;
    }

    /**
     * The new run is inserted just before r's next sibling element, which puts it immediately
     * after r, and it starts with a copy of r's w:rPr.
     */
    private static Object addNextRun(INodeDelegate node, Object r)
    {
        String tn = node.getTagName(r);
        if (!"w:r".equals(tn))
        {
            throw new IllegalArgumentException("w:r expected, not "+tn);
        }

        Object rNext = node.createInsertBefore(node.getParent(r),"w:r", node.getNextSiblingElement(r));
        Object rPr = node.getContainedElement(r,"w:rPr");
        if (rPr!=null)
        {
            node.cloneDeep(rPr, rNext);
        }
        return rNext;
    }

    private static Object addText(INodeDelegate node, Object r, String text)
    {
        String tn = node.getTagName(r);
        if (!"w:r".equals(tn))
        {
            throw new IllegalArgumentException("w:r expected, not "+tn);
        }
        // A new w:t is appended to the run, so calling this twice gives the run two text elements.
        Object t = node.createChild(r, "w:t");

        node.setContainedText(t, text, false);

        return t;
    }

    private static Object addLineBreak(INodeDelegate node, Object r)
    {
        String tn = node.getTagName(r);
        if (!"w:r".equals(tn))
        {
            throw new IllegalArgumentException("w:r expected, not "+tn);
        }
        // A text-wrapping break with clear="all" is appended to the run.
        Object br = node.createChild(r, "w:br");

        node.setAttribute(br, "w:type", "text-wrapping");
        node.setAttribute(br, "w:clear", "all");

        return br;
    }

    /**
     * Appends a w:rPr with Arial for all three font slots and size 16; w:sz counts half-points, so
     * that is 8 point.
     */
    public static Object addDefaultRunProperties(INodeDelegate node, Object parentEl)
    {
        Object rPr = node.createChild(parentEl, "w:rPr");
        Object rFonts = node.createChild(rPr, "w:rFonts");
        node.setAttribute(rFonts, "w:ascii", "Arial");
        node.setAttribute(rFonts, "w:h-ansi", "Arial");
        node.setAttribute(rFonts, "w:cs", "Arial");
        Object font = node.createChild(rPr, "wx:font");
        node.setAttribute(font, "wx:val", "Arial");
        Object sz = node.createChild(rPr, "w:sz");
        node.setAttribute(sz, "w:val", "16");
        Object szcs = node.createChild(rPr, "w:sz-cs");
        node.setAttribute(szcs, "w:val", "16");
        return rPr;
    }

    public static void setHeadingStyle(INodeDelegate node, Object element, int level)
    {
        // Levels above 9 become 9; levels below 1 are not adjusted, so 0 looks for "heading 0".
        final int headingNum = (level>9 ? 9 : level);

        final String styleName = "heading "+String.valueOf(headingNum);
        String styleId = null;

        Object docEl = node.getRootElement(node.getOwnerDocument(element));
        Object stylesEl = createOrGetChildElement(node, docEl, "w:styles");
        List styleEls = node.getContainedElements(stylesEl, "w:style");
        // Every styleId of every type is collected so a generated id cannot clash with any
        // existing style. The set is complete whenever an id must be generated, because the loop
        // breaks early only on a match.
        Set<String> styleIds = new HashSet<String>();

        for (Iterator iter = styleEls.iterator(); iter.hasNext();)
        {
            Object styleEl = iter.next();

            final String type = node.getAttribute(styleEl, "w:type");

            final String id = node.getAttribute(styleEl, "w:styleId");
            styleIds.add(id);

            if (!"paragraph".equals(type))
            {
                continue;
            }

            Object nameEl = node.getContainedElement(styleEl, "w:name");
            if (nameEl==null)
            {
                continue;
            }
            final String name = node.getAttribute(nameEl, "w:val");
            // A match needs type "paragraph" and a w:name whose w:val equals "heading N" exactly.
            if (styleName.equals(name))
            {
                styleId = id;
                break;
            }
        }

        if (styleId==null)
        {
            // Tries "HeadingN" first, then "Heading0_N", "Heading1_N" and so on. With level 2 and
            // Heading2 already taken by another style, the result is Heading0_2, or Heading1_2 if
            // that is also taken.
            styleId="Heading"+headingNum;
            if (styleIds.contains(styleId))
            {
                int i = 0;
                do
                {
                    styleId="Heading"+String.valueOf(i++)+"_"+headingNum;
                }
                while(styleIds.contains(styleId));
            }

            createDefaultHeadingStyle(node, stylesEl, headingNum, styleId);
        }

        // element must be a w:p or lie inside one. w:pPr is placed as the first child element, as
        // Word expects, and w:pStyle is reused or appended inside it.
        final Object p = findContainingElement(node, "w:p", element);
        final Object pPr = createFirstOrGetChildElement(node, p, "w:pPr");
        final Object pStyle = createOrGetChildElement(node, pPr, "w:pStyle");

        node.setAttribute(pStyle, "w:val", styleId);
    }

    /**
     * outlineLvl is level minus 1, so heading 1 is outline level 0. Spacing is in twentieths of a
     * point, 240 before and 60 after, which is 12 pt and 3 pt. Sizes are half-points, so 32 is 16
     * pt. Levels outside 1 to 9 get an empty w:rPr.
     */
    private static Object createDefaultHeadingStyle(INodeDelegate node, Object parent, int level, String styleId)
    {
        Object styleEl = node.createChild(parent, "w:style");
        node.setAttribute(styleEl, "w:type", "paragraph");
        node.setAttribute(styleEl, "w:styleId", styleId);
        Object nameEl = node.createChild(styleEl, "w:name");
        node.setAttribute(nameEl, "w:val", "heading "+String.valueOf(level) );
        Object uiNameEl = node.createChild(styleEl, "wx:uiName");
        node.setAttribute(uiNameEl, "wx:val", "Heading "+String.valueOf(level) );
        Object basedOnEl = node.createChild(styleEl, "w:basedOn");
        node.setAttribute(basedOnEl, "w:val", "Normal" );

        Object pPr = node.createChild(styleEl, "w:pPr");
        Object pStyle = node.createChild(pPr, "w:pStyle");
        node.setAttribute(pStyle, "w:val", styleId );
        node.createChild(pPr, "w:keepNext");
        Object spacing = node.createChild(pPr, "w:spacing");
        node.setAttribute(spacing, "w:before", "240" );
        node.setAttribute(spacing, "w:after", "60" );
        Object outlineLvl = node.createChild(pPr, "w:outlineLvl");
        node.setAttribute(outlineLvl, "w:val", String.valueOf(level-1) );

        Object rPr = node.createChild(styleEl, "w:rPr");

        switch (level) {
        case 1:
        {
            Object rFonts = node.createChild(rPr, "w:rFonts");
            node.setAttribute(rFonts, "w:ascii", "Arial");
            node.setAttribute(rFonts, "w:h-ansi", "Arial");
            node.setAttribute(rFonts, "w:cs", "Arial");
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Arial");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            Object kern = node.createChild(rPr, "w:kern");
            node.setAttribute(kern, "w:val", "32");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "32");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "32");
            break;
        }
        case 2:
        {
            Object rFonts = node.createChild(rPr, "w:rFonts");
            node.setAttribute(rFonts, "w:ascii", "Arial");
            node.setAttribute(rFonts, "w:h-ansi", "Arial");
            node.setAttribute(rFonts, "w:cs", "Arial");
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Arial");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            node.createChild(rPr, "w:i");
            node.createChild(rPr, "w:i-cs");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "28");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "28");
            break;
        }
        case 3:
        {
            Object rFonts = node.createChild(rPr, "w:rFonts");
            node.setAttribute(rFonts, "w:ascii", "Arial");
            node.setAttribute(rFonts, "w:h-ansi", "Arial");
            node.setAttribute(rFonts, "w:cs", "Arial");
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Arial");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "26");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "26");
            break;
        }
        // Levels 4 to 8 set only wx:font, without w:rFonts.
        case 4:
        {
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Times New Roman");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "28");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "28");
            break;
        }
        case 5:
        {
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Times New Roman");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            node.createChild(rPr, "w:i");
            node.createChild(rPr, "w:i-cs");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "26");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "26");
            break;
        }
        case 6:
        {
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Times New Roman");
            node.createChild(rPr, "w:b");
            node.createChild(rPr, "w:b-cs");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "22");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "22");
            break;
        }
        case 7:
        {
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Times New Roman");
            break;
        }
        case 8:
        {
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Times New Roman");
            node.createChild(rPr, "w:i");
            node.createChild(rPr, "w:i-cs");
            break;
        }
        case 9:
        {
            Object rFonts = node.createChild(rPr, "w:rFonts");
            node.setAttribute(rFonts, "w:ascii", "Arial");
            node.setAttribute(rFonts, "w:h-ansi", "Arial");
            node.setAttribute(rFonts, "w:cs", "Arial");
            Object font = node.createChild(rPr, "wx:font");
            node.setAttribute(font, "wx:val", "Arial");
            Object sz = node.createChild(rPr, "w:sz");
            node.setAttribute(sz, "w:val", "22");
            Object szcs = node.createChild(rPr, "w:sz-cs");
            node.setAttribute(szcs, "w:val", "22");
            break;
        }
        default:
            break;
        }

        return styleEl;
    }

    /**
     * Reuses a direct child with the tag or appends a new one at the end.
     */
    private static Object createOrGetChildElement(INodeDelegate node, Object parent, String tagName)
    {
        Object child = node.getContainedElement(parent, tagName);
        if (child==null)
        {
            child = node.createChild(parent, tagName);
        }
        return child;
    }

    /**
     * Like createOrGetChildElement, but a new child is inserted before the first existing child
     * element.
     */
    private static Object createFirstOrGetChildElement(INodeDelegate node, Object parent, String tagName)
    {
        Object child = node.getContainedElement(parent, tagName);
        if (child==null)
        {
            child = createFirstChildElement(node, parent, tagName);
        }
        return child;
    }

    @SuppressWarnings("unchecked")
    private static Object createFirstChildElement(INodeDelegate node, Object parent, String tagName)
    {
        return node.createInsertBefore(parent, tagName, getFirstChildElement(node, parent));
    }

    /**
     * Skips non-element children such as text, returning the first element child or null when
     * there is none.
     */
    @SuppressWarnings("unchecked")
    private static Object getFirstChildElement(INodeDelegate node, Object parent)
    {
        List children = node.getChildren(parent);

        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            Object child = iterator.next();
            if (node.isElementNode(child))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns element itself when it has the tag, otherwise the nearest matching ancestor, or null
     * when none matches.
     */
    private static Object findContainingElement(INodeDelegate node, String containerName, Object element)
    {
        while(element!=null)
        {
            if (containerName.equals(node.getTagName(element)))
            {
                break;
            }
            element = node.getParent(element);
        }
        return element;
    }

    /**
     * Tags never copied by merge; holds only w:listPr, so list settings of the template paragraph
     * are not given to imported blocks.
     */
    private final static Collection SKIP_ELEMENTS = new HashSet();
    static
    {
        SKIP_ELEMENTS.add("w:listPr");
    }

    // recursively merge elements from from to another dom tree
    // skip are skipped un-recursibly
    // deep are both checked recursibly
    @SuppressWarnings("unchecked")
    private static void merge(INodeDelegate node, Object from, Object to, Collection skip, Collection deep)
    {
        Logger log = Logger.getLogger(WordHelper.class);
        if (log.isDebugEnabled())
        {
            log.debug(" - merge original: "+from+" to :"+to);
        }
        // Children of 'to' are indexed by tag name; with duplicates the last one wins. Each child
        // of 'from' is merged recursively when both sides have it and it is in deep. It is cloned
        // into 'to' when only 'from' has it and it is not in skip. Example: from [w:jc,
        // w:rPr[w:b]] into [w:rPr[w:sz]] adds w:jc and puts w:b into the existing w:rPr.
        List toc = node.getChildren(to);
        Map toMap = new HashMap();
        for(int j=0; j< toc.size(); j++)
        {
            Object elem = toc.get(j);
            toMap.put(node.getTagName(elem), elem);
        }

        Collection fromChildren = node.getContainedElements(from, null);
        for (Iterator iter = fromChildren.iterator(); iter.hasNext();)
        {
            Object fromChild = iter.next();
            String fromChildName = node.getTagName(fromChild);

            if (toMap.containsKey(fromChildName) && deep.contains(fromChildName))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(" - deep: "+fromChildName);
                }
                // both have, check recursibly
                merge(node, fromChild,  toMap.get(fromChildName), skip, deep);
            }
            else
            {
                if (!toMap.containsKey(fromChildName) && !skip.contains(fromChildName))
                {
                    // only from has, add
                    node.cloneDeep(fromChild, to);
                }
            }
            // else only in 'to' or skip this node, do nothing
        }
    }

    /*
     * remove non Word elements. That is any element where prefix matches given namespace
     * and any element that do not have prefix since these are not possible in Word2003 xml docs
     */
    public static void removeCustomElements(INodeDelegate node, Object doc, String namespaceUri)
    {
        final Object root = node.getRootElement(doc);
        // The prefix's xmlns declaration is dropped from the root and ":" is appended, so prefix
        // "ab" does not match a tag "abc:x".
        String prefix = node.findPrefixForNamespace(doc, namespaceUri);
        if (prefix!=null)
        {
            node.removeAttribute(root, "xmlns:"+prefix);
            prefix+=":";
        }
        final List toRemove = new ArrayList();

        // With no prefix found, every unprefixed element is marked from the start. Otherwise only
        // prefixed elements and unprefixed elements beneath them are marked.
        findElementsToRemove(node, root, prefix, prefix==null, toRemove);

        // Elements are collected in parent-before-child order and handed to skipElement only after
        // the walk, so the traversal never sees a tree it has changed.
        for (Iterator iterator = toRemove.iterator(); iterator.hasNext();)
        {
            final Object element = iterator.next();
            node.skipElement(element);
        }
    }

    /**
     * Descends into every child, marked or not. Once a prefixed element is passed,
     * removeUnprefixed stays true below it. With a null prefix, removeUnprefixed is true, so the
     * startsWith(prefix) call is never reached.
     */
    @SuppressWarnings("unchecked")
    private static void findElementsToRemove(INodeDelegate node, Object parent, String prefix, boolean removeUnprefixed, Collection toRemove)
    {
        final List children = node.getContainedElements(parent, null);

        for (Iterator it = children.iterator(); it.hasNext();)
        {
            final Object child = it.next();
            final String tag = node.getTagName(child);
            if (((prefix!=null && tag.startsWith(prefix)) ||
                    (removeUnprefixed && tag.contains(":")==false)))
            {
                toRemove.add(child);
            }
            findElementsToRemove(node, child, prefix, removeUnprefixed || tag.startsWith(prefix), toRemove);
        }
    }

    /**
     * For every paragraph below element, w:ind is reused or created as the first child of a
     * first-placed w:pPr, and its w:left is set to size. Other attributes of an existing w:ind are
     * kept.
     */
    @SuppressWarnings("unchecked")
    public static void indentParagraphs(INodeDelegate node, Object element, int size)
    {
        final List ps = node.getElementsByTagName(element, "w:p");

        for (Iterator it = ps.iterator(); it.hasNext();)
        {
            final Object p = it.next();
            final Object pPr = createFirstOrGetChildElement(node, p, "w:pPr");
            final Object ind = createFirstOrGetChildElement(node, pPr, "w:ind");
            node.setAttribute(ind, "w:left", String.valueOf(size));
        }
    }

    /**
     * True when a direct child is w:p or w:tbl. Otherwise false only if a w:tr or w:tc appears
     * below element without a w:tbl above it, so an element with no child elements gives true.
     */
    @SuppressWarnings("unchecked")
    public static boolean containsBlock(INodeDelegate node, Object element)
    {
        List elements = node.getContainedElements(element, null);
        for (Iterator iter = elements.iterator(); iter.hasNext();)
        {
            Object child = iter.next();
            String childTag = node.getTagName(child);
            if ("w:p".equals(childTag)
                    || "w:tbl".equals(childTag))
            {
                return true;
            }
        }
        // check rows and cols not within tbl
        if (containsOrphanTableRowOrColumn(node, element, new ArrayList<String>()))
        {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean containsOrphanTableRowOrColumn(INodeDelegate node, Object element, List<String> parentTags)
    {
        List elements = node.getContainedElements(element, null);
        for (Iterator iter = elements.iterator(); iter.hasNext();)
        {
            Object child = iter.next();

            String childTag = node.getTagName(child);
            if (("w:tr".equals(childTag) || "w:tc".equals(childTag)) && !parentTags.contains("w:tbl"))
            {
                return true;
            }

            List<String> parentTagsNext = new ArrayList<String>(parentTags);
            parentTagsNext.add(childTag);
            if (containsOrphanTableRowOrColumn(node, child, parentTagsNext))
            {
                return true;
            }
        }
        return false;
    }
}
