package com.cydevia.core.util.xml;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.RestartableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: parsing (not namespace aware, so prefixes are kept in the names as written),
 * writing, serializing nodes and reading elements, text and attributes.
 */
public class DOMHelper {

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    private static synchronized DocumentBuilder newBuilder() throws ParserConfigurationException {
        return FACTORY.newDocumentBuilder();
    }

    public static Document createDocument() throws ParserConfigurationException {
        return newBuilder().newDocument();
    }

    /**
     * Parses the stream (encoding from the XML declaration, UTF-8 by default).
     *
     * @param resolver resolves external entities; null for the parser's default
     */
    public static Document parseDocument(InputStream is, EntityResolver resolver)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = newBuilder();
        builder.setEntityResolver(resolver);
        return builder.parse(is);
    }

    public static Document parseDocument(Reader reader) throws IOException, ParserConfigurationException, SAXException {
        return newBuilder().parse(new InputSource(reader));
    }

    public static Document parseDocument(String xml) throws IOException, ParserConfigurationException, SAXException {
        return parseDocument(new StringReader(xml));
    }

    /**
     * Parses the XML fragment and returns its root element (owned by a new document).
     */
    public static Element parseElement(String xml) throws IOException, ParserConfigurationException, SAXException {
        return parseDocument(xml).getDocumentElement();
    }

    /**
     * True when the content starts, after a UTF-8 byte order mark and whitespace, with '&lt;'. The
     * stream is restarted before and after.
     */
    public static boolean isXMLStream(RestartableInputStream is) throws IOException {
        is.restart();
        int b = is.read();
        if (b == 0xEF && is.read() == 0xBB && is.read() == 0xBF) {
            b = is.read();
        }
        while (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
            b = is.read();
        }
        is.restart();
        return b == '<';
    }

    /**
     * Writes the document with its XML declaration in UTF-8.
     */
    public static void writeDocument(Document doc, OutputStream out) {
        writeNode(doc, out, "UTF-8");
    }

    /**
     * Writes the node as it is (CDATA sections kept; for a document with its XML declaration and
     * processing instructions) in the given encoding.
     */
    public static void writeNode(Node node, OutputStream out, String encoding) {
        // An identity transform, not the JDK's LSSerializer: that one drops the default namespace
        // declarations (xmlns="...") of a document parsed without namespace awareness.
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        doc.setXmlStandalone(true);
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            t.transform(new DOMSource(node), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The node as XML text: names as written, text and attribute values escaped, empty elements as
     * <code>&lt;x/&gt;</code>, no XML declaration and no added namespace declarations. A text node
     * gives its escaped text.
     */
    public static String nodeToString(Node node) {
        StringBuilder sb = new StringBuilder();
        append(sb, node);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Node node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                sb.append('<').append(node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr a = (Attr) attrs.item(i);
                    sb.append(' ').append(a.getName()).append("=\"").append(EscapeChars.forXML(a.getValue())).append('"');
                }
                if (!node.hasChildNodes()) {
                    sb.append("/>");
                    return;
                }
                sb.append('>');
                appendChildren(sb, node);
                sb.append("</").append(node.getNodeName()).append('>');
                return;
            case Node.TEXT_NODE:
                sb.append(EscapeChars.forXML(node.getNodeValue()));
                return;
            case Node.CDATA_SECTION_NODE:
                sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
                return;
            case Node.COMMENT_NODE:
                sb.append("<!--").append(node.getNodeValue()).append("-->");
                return;
            case Node.PROCESSING_INSTRUCTION_NODE:
                sb.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
                return;
            case Node.ENTITY_REFERENCE_NODE:
                sb.append('&').append(node.getNodeName()).append(';');
                return;
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                appendChildren(sb, node);
                return;
            default:
                // document types and the like are left out
        }
    }

    private static void appendChildren(StringBuilder sb, Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            append(sb, c);
        }
    }

    /**
     * Equal when both are null or the documents are equal nodes (DOM isEqualNode).
     */
    public static boolean equalDocuments(Document d1, Document d2) {
        return d1 == null ? d2 == null : d2 != null && d1.isEqualNode(d2);
    }

    /**
     * The prefix that the root element declares (xmlns:prefix) for the namespace, or null.
     */
    public static String findPrefixForNamespace(Document doc, String namespaceURI) {
        for (Map.Entry<String, String> e : getAttributes(doc.getDocumentElement()).entrySet()) {
            if (e.getKey().startsWith("xmlns:") && e.getValue().equals(namespaceURI)) {
                return e.getKey().substring("xmlns:".length());
            }
        }
        return null;
    }

    /**
     * The value of the attribute, or null when the element does not have it.
     */
    public static String getAttributeValue(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * All attributes of the element (namespace declarations included) by name, in document order.
     */
    public static Map<String, String> getAttributes(Element e) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            ret.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return ret;
    }

    /**
     * The first child element with the name, or null. For a document: its root element if the
     * name matches.
     */
    public static Element getContainedElement(Node parent, String tagName) {
        List<Element> elements = getContainedElements(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The child elements (direct children only).
     */
    public static List<Element> getContainedElements(Node parent) {
        return getContainedElements(parent, null);
    }

    /**
     * The child elements with the name (all of them for a null name); direct children only.
     */
    public static List<Element> getContainedElements(Node parent, String tagName) {
        List<Element> ret = new ArrayList<Element>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(c.getNodeName()))) {
                ret.add((Element) c);
            }
        }
        return ret;
    }

    /**
     * The text of the direct text and CDATA children; "" when there is none.
     */
    public static String getContainedText(Node node) {
        return getContainedText(node, false);
    }

    /**
     * With asXML false, the text of the direct text and CDATA children; with asXML true, all
     * children serialized by {@link #nodeToString(Node)} (the inner XML).
     */
    public static String getContainedText(Node node, boolean asXML) {
        StringBuilder sb = new StringBuilder();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (asXML) {
                append(sb, c);
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(c.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * The nodes of the list, copied into a list that later tree changes do not affect.
     */
    public static List<Node> getNodes(NodeList list) {
        List<Node> ret = new ArrayList<Node>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            ret.add(list.item(i));
        }
        return ret;
    }

    public static Element createChildElement(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Appends a child element holding the text (no text for null).
     */
    public static Element createChildElementWithTextValue(Element parent, String name, String value) {
        Element e = createChildElement(parent, name);
        if (value != null) {
            e.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        return e;
    }

    /**
     * Removes each node from its parent.
     */
    public static void removeNodes(List nodes) {
        for (Object o : nodes) {
            Node n = (Node) o;
            if (n.getParentNode() != null) {
                n.getParentNode().removeChild(n);
            }
        }
    }

    /**
     * Replaces the element by its children.
     */
    public static void skipElement(Element e) {
        Node parent = e.getParentNode();
        while (e.getFirstChild() != null) {
            parent.insertBefore(e.getFirstChild(), e);
        }
        parent.removeChild(e);
    }

    /**
     * The text without the characters that XML 1.0 does not allow.
     */
    public static String stripXMLInvalidCharacters(String s) {
        return s.replaceAll("[^\\t\\n\\r\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", "");
    }
}
