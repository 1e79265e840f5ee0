/*
 * Static helpers over NanoXML element trees: finding child elements by name, either among direct
 * children or depth-first through all descendants, gathering text, serializing, navigating and
 * rearranging siblings, looking up namespace prefixes, and parsing or writing whole documents. The
 * public finders all delegate to one recursive search that either collects every match into a list
 * or stops at the first one. Parsing skips a leading byte order mark, and the parse and write
 * methods close the reader or writer they use.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RestartableReader;
import com.cydevia.core.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.n3.nanoxml.IXMLDictionary;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

public class NanoHelper {
    /**
     * A null name makes every direct non-text child match.
     */
    public static List<IXMLElement> getContainedElements(IXMLElement elem) {
        return getContainedElements(elem, null);
    }

    /**
     * Searches direct children only and returns the first non-text child with that name, or null.
     */
    public static IXMLElement getContainedElement(IXMLElement elem, String name) {
        return getContainedElements(elem, name, null, false, false,
                                                      new int[] { Integer.MIN_VALUE });
    }

    public static List<IXMLElement> getContainedElements(IXMLElement elem, String name) {
        List<IXMLElement> ret = new ArrayList<IXMLElement>();
        getContainedElements(elem, name, ret, false, false, new int[] { Integer.MIN_VALUE });
        return ret;
    }

    /**
     * Depth-first and pre-order: each matching child is added before the matches inside it, which
     * gives document order.
     */
    public static List<IXMLElement> getElementsByTagName(IXMLElement elem, String name) {
        List<IXMLElement> ret = new ArrayList<IXMLElement>();
        getContainedElements(elem, name, ret, true, false, new int[] { Integer.MIN_VALUE });
        return ret;
    }

    /**
     * Unlike getContainedElement this also searches descendants, returning the first match in
     * document order or null.
     */
    public static IXMLElement getFirstElementByTagName(IXMLElement elem, String name) {
        return getContainedElements(elem, name, null, true, false,
                                        new int[] { Integer.MIN_VALUE });
    }

    /** Finds the (first child, also grand children) with given name, or null */
    private static IXMLElement getContainedElements(IXMLElement elem, String name, List<IXMLElement> ret,
                    boolean deep, boolean includeTextNodes, int[] nameIndexCache) {
        // With a list, every match is collected and the callers here ignore the return value;
        // without a list, the loop and the recursion stop as soon as anything is found. A null
        // name matches every child, text nodes are skipped unless includeTextNodes is set, and the
        // same nameIndexCache array goes to every isFullNameEqual call of one search.
        List<IXMLElement> nodeList = elem.getChildren();
        IXMLElement found = null;
        for (int i = 0, s = nodeList.size(); i < s && (ret != null || found == null); ++i) {
            // The cast requires every child to be an XMLElement; any other implementation raises
            // ClassCastException.
            XMLElement e = (XMLElement) nodeList.get(i);
            if ((name == null || e.isFullNameEqual(name, nameIndexCache))
                            && (includeTextNodes || !e.isTextNode())) {
                found = e;
                if (ret != null) {
                    ret.add(found);
                }
            }
            // A child is checked before its own descendants; in first-match mode, a match found at
            // this child ends the search without descending.
            if (deep && (ret != null || found == null)) {
                found = getContainedElements(e, name, ret, deep, includeTextNodes, nameIndexCache);
            }
        }
        return found;
    }

    /**
     * Converts element to string.
     */
    public static String nodeToString(IXMLElement elem) {
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw);
        try {
            writer.write(elem);
        } catch (IOException ioe) {
            // XMLWriter declares IOException, so it is rethrown unchecked and callers need no
            // handler.
            throw new RuntimeException(ioe);
        }
        sw.flush();
        return sw.toString();
    }

    /**
     * Returns all text contained inside given element. useNodeToString indicates whether string
     * representation of child elements should be added. Otherwise just inner text.
     */
    public static String getContainedText(IXMLElement elem, boolean useNodeToString) {
        StringBuffer sb = new StringBuffer();
        String content = elem.getContent();
        // With useNodeToString, the element's own content is put into a temporary nameless child
        // at index 0, so it is serialized ahead of the real children in the same format; that
        // child is removed again before returning.
        IXMLElement fakeChild = null;
        if (content != null) {
            if (useNodeToString) {
                fakeChild = elem.createElement(null);
                elem.insertChild(fakeChild, 0);
                fakeChild.setContent(content);
            } else {
                sb.append(content);
            }
        }

        // Only direct children are visited, text nodes included. Without useNodeToString only
        // nameless children add content, so text inside nested elements is left out.
        List<IXMLElement> children = new ArrayList<IXMLElement>();
        getContainedElements(elem, null, children, false, true, new int[] { Integer.MIN_VALUE });
        for (int i = 0, s = children.size(); i < s; ++i) {
            IXMLElement child = children.get(i);
            content = null;
            if (useNodeToString) {
                content = nodeToString(child);
            } else if (child.getFullName() == null) {
                content = child.getContent();
            }
            if (content != null) {
                sb.append(content);
            }
        }
        if (fakeChild != null) {
            elem.removeChild(fakeChild);
        }
        return sb.toString();
    }

    /** Returns next sibling or null if given node is last child or does not have parent */
    public static IXMLElement getNextSibling(IXMLElement elem) {
        IXMLElement parent = elem.getParent();
        if (parent != null) {
            int ix = parent.indexOfChild(elem);
            List<IXMLElement> siblings = parent.getChildren();
            // ix is -1 when the parent does not list the element; the upper bound excludes the
            // last child.
            if (ix >= 0 && ix < siblings.size() - 1) {
                return siblings.get(ix + 1);
            }
        }
        return null;
    }

    /** Inserts toInsert before the child nextSibling. */
    public static void insertBefore(IXMLElement parent, IXMLElement toInsert, IXMLElement nextSibling) {
        // Throws when nextSibling is not a child of parent, so nothing is inserted in that case.
        int ix = parent.indexOfChild(nextSibling);
        if (ix >= 0) {
            ((XMLElement) parent).insertChild(toInsert, ix);
        } else {
            throw new RuntimeException("nextSibling not found among parent's children");
        }
    }

    public static IXMLElement createChildElement(IXMLElement parent, String tagName) {
        IXMLElement child = parent.createElement(tagName);
        parent.addChild(child);
        return child;
    }

    /**
     * Only the attributes of the given element are checked, and the default xmlns declaration
     * never matches. Properties iterates in hash order, so when several prefixes bind the same
     * URI, which one is returned is not fixed.
     */
    public static String findPrefixForNamespace(IXMLElement root, String namespaceUri) {
        Properties attributes = root.getAttributes();
        for (Object element : attributes.entrySet()) {
            Map.Entry e = (Map.Entry) element;
            String name = (String) e.getKey();
            String value = (String) e.getValue();
            if (namespaceUri.equals(value) && name.startsWith("xmlns:")) {
                return name.substring("xmlns:".length());
            }
        }
        return null;
    }

    public static IXMLElement parseDocument(InputStream is, String encoding, IXMLDictionary dictionary)
                    throws ClassNotFoundException, InstantiationException, IllegalAccessException,
                    XMLException, IOException {
        // A null encoding means UTF-8.
        if (encoding == null) {
            encoding = "UTF-8";
        }
        return parseDocument(new InputStreamReader(is, encoding), dictionary);
    }

    public static IXMLElement parseDocument(String xml, IXMLDictionary dictionary)
                    throws ClassNotFoundException, InstantiationException, IllegalAccessException,
                    XMLException, IOException {
        return parseDocument(new StringReader(xml), dictionary);
    }

    private static IXMLElement parseDocument(Reader r, IXMLDictionary dictionary)
                    throws ClassNotFoundException, InstantiationException, IllegalAccessException,
                    XMLException, IOException {
        // Reads the first character and, unless it is a byte order mark (U+FEFF), restarts so that
        // character is read again; a mark is thus consumed and never reaches the parser.
        // Restarting is disabled before parsing begins.
        RestartableReader rr = new RestartableReader(r, 4);
        if (rr.read() != 0xFEFF) {
            rr.restart();
        }
        rr.disableRestarting();
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser(dictionary);
        try {
            parser.setReader(new StdXMLReader(rr));
            return (IXMLElement) parser.parse();
        } finally {
            // Closes the reader passed in even when parsing fails; for the stream overload this
            // also closes the input stream.
            StreamUtils.safeClose(r);
        }
    }

    public static void writeDocument(IXMLElement root, OutputStream out, String encoding) throws IOException {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        // The overload below closes the OutputStreamWriter, which also closes out.
        writeDocument(root, new OutputStreamWriter(out, encoding));
    }

    public static void writeDocument(IXMLElement root, Writer w) throws IOException {
        try {
            XMLWriter writer = new XMLWriter(w);
            writer.write(root);
        } finally {
            // Closes the writer even when writing fails, so callers cannot write to it afterwards.
            StreamUtils.safeClose(w);
        }
    }

    public static void removeNodes(Collection<IXMLElement> nodes) {
        for (IXMLElement node : nodes) {
            // Nodes without a parent are ignored.
            IXMLElement parent = node.getParent();
            if (parent != null) {
                parent.removeChild(node);
            }
        }
    }

    /**
     * Moves given element's children to its level and removes the given element.
     */
    public static void skipElement(IXMLElement element) {
        IXMLElement parent = element.getParent();
        List childNodes = element.getChildren();
        Iterator it = childNodes.iterator();
        while (it.hasNext()) {
            // The index is read again on each pass because every insertion shifts the element one
            // place to the right, which keeps the children in order. E.g. parent [a, E, b] with E
            // holding [x, y] becomes [a, x, y, E, b] and then [a, x, y, b]. The element must have
            // a parent.
            int ix = parent.indexOfChild(element); // insert children before element
            parent.insertChild((IXMLElement) it.next(), ix);
        }
        parent.removeChild(element);
    }

    public static boolean equalsElements(IXMLElement elem1, IXMLElement elem2) {
        return ObjectUtils.equalsWithNull(elem1, elem2);
    }

    private NanoHelper() {
    }
}
