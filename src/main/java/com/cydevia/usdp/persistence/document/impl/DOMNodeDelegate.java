/*
 * Implements INodeDelegate over the W3C DOM. It takes and returns plain Objects that must be DOM
 * nodes, and each method casts its argument to Node, Element or Document, so another type fails
 * with ClassCastException. Parsing and writing go through DOMHelper, and checked exceptions are
 * rethrown unchecked. Query methods copy live NodeLists into ArrayLists, so the lists they return
 * do not change when the tree is edited later. Creating methods build new nodes from the parent's
 * owner document and attach them before returning them. The class holds no state, and its single
 * instance is shared.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMNodeDelegate implements INodeDelegate {

    /**
     * Singleton; the private constructor keeps this the only instance, and INodeDelegate.Factory
     * returns it.
     */
    public static final DOMNodeDelegate INSTANCE = new DOMNodeDelegate();
    
    private static List asList(NodeList nodeList) {
        // Copies the live NodeList into a snapshot, so callers can remove nodes while going
        // through the result without the indices shifting.
        List ret = new ArrayList(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); ++i) {
            ret.add(nodeList.item(i));
        }
        return ret;
    }
    
    private DOMNodeDelegate() {
        super();
    }
    
    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getTagName(java.lang.Object)
     */
    public String getTagName(Object e) {
        return ((Element) e).getTagName();
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getAttributes(java.lang.Object)
     */
    public Map<String, String> getAttributes(Object e) {
        return DOMHelper.getAttributes((Element) e);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getAttribute(java.lang.Object, java.lang.String)
     */
    public String getAttribute(Object e, String attr) {
        // Per DOM, a missing attribute gives an empty string, not null; use getAttributeValue when
        // a missing attribute must be told apart from an empty one.
        return ((Element) e).getAttribute(attr);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getAttributeValue(java.lang.Object, java.lang.String, java.lang.String)
     */
    public String getAttributeValue(Object e, String attr, String defaultValue) {
        // hasAttribute decides, so an attribute that is present with an empty value returns that
        // empty value, not the default.
        return ((Element) e).hasAttribute(attr) ? ((Element) e).getAttribute(attr) : defaultValue;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getParent(java.lang.Object)
     */
    public Object getParent(Object e) {
        Node p = ((Node) e).getParentNode();
        // The root element's parent is the Document, which is not an Element, so the root and
        // detached nodes both give null.
        return p instanceof Element ? p : null;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getChildren(java.lang.Object)
     */
    public List getChildren(Object e) {
        // Returns child nodes of every kind, including text and comments, not only elements.
        return asList(((Node) e).getChildNodes());
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#isElementNode(java.lang.Object)
     */
    public boolean isElementNode(Object n) {
        // True only for element nodes; text, comments and the Document itself give false.
        if (((Node) n).getNodeType() == Node.ELEMENT_NODE) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getNextSiblingElement(java.lang.Object)
     */
    public Object getNextSiblingElement(Object e) {
        Node s = ((Node) e).getNextSibling();
        // Skips text, comment and other non-element siblings; gives null when no later element
        // exists.
        while (s != null && s.getNodeType() != Node.ELEMENT_NODE) {
            s = s.getNextSibling();
        }
        return s;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getContainedElement(java.lang.Object,
     * java.lang.String)
     */
    public Object getContainedElement(Object e, String tagName) {
        return DOMHelper.getContainedElement((Element) e, tagName);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getContainedElements(java.lang.Object,
     * java.lang.String)
     */
    public List getContainedElements(Object e, String tagName) {
        return DOMHelper.getContainedElements((Element) e, tagName);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getContainedText(java.lang.Object, boolean)
     */
    public String getContainedText(Object node, boolean convertHTML) {
        Node n = (Node) node;
        // A text node gives its raw value directly; any other node goes to DOMHelper, the only
        // place that uses convertHTML.
        if (n.getNodeType() == Node.TEXT_NODE) {
            return n.getNodeValue();
        }
        return DOMHelper.getContainedText(n, convertHTML);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getElementsByTagName(java.lang.Object, java.lang.String)
     */
    public List getElementsByTagName(Object n, String name) {
        // A Document is replaced by its root element; per DOM, Element.getElementsByTagName
        // searches descendants in document order and leaves out the element itself, so a root
        // whose name matches is never returned.
        if (n instanceof Document) {
            n = ((Document) n).getDocumentElement();
        }
        return asList(((Element) n).getElementsByTagName(name));
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getFirstElementByTagName(java.lang.Object, java.lang.String)
     */
    public Object getFirstElementByTagName(Object n, String name) {
        // Builds the full list of matches first, then takes its first entry.
        return CollectionsUtil.getFirst(getElementsByTagName(n, name));
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getRootElement(java.lang.Object)
     */
    public Object getRootElement(Object n) {
        // Unlike getOwnerDocument, this accepts only a Document.
        return ((Document) n).getDocumentElement();
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#parseDocument(java.io.InputStream)
     */
    public Object parseDocument(InputStream is) {
        try {
            // Failures are rethrown unchecked; the throw that follows exists only so no path can
            // end without a return.
            return DOMHelper.parseDocument(is, null);
        }
        catch (Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#parseDocument(java.lang.String)
     */
    public Object parseDocument(String xml) {
        try {
            // Same error handling as the stream variant, with the XML read from the string.
            return DOMHelper.parseDocument(new StringReader(xml));
        }
        catch (Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#removeAttribute(java.lang.Object, java.lang.String)
     */
    public void removeAttribute(Object e, String name) {
        ((Element) e).removeAttribute(name);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#createChild(java.lang.Object, java.lang.String)
     */
    public Object createChild(Object e, String tagName) {
        // Created through the parent's owner document so it can be attached; per DOM,
        // getOwnerDocument is null for a Document node, so the parent must be an element or
        // another node inside a document.
        Element c = ((Node) e).getOwnerDocument().createElement(tagName);
        ((Node) e).appendChild(c);
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#createTextChild(java.lang.Object, java.lang.String)
     */
    public Object createTextChild(Object e, String text) {
        Node c = ((Node) e).getOwnerDocument().createTextNode(text);
        ((Node) e).appendChild(c);
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#findPrefixForNamespace(java.lang.Object, java.lang.String)
     */
    public String findPrefixForNamespace(Object e, String namespace) {
        // Looks at document level: the argument must be a Document, whatever its name says.
        return DOMHelper.findPrefixForNamespace((Document) e, namespace);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#getOwnerDocument(java.lang.Object)
     */
    public Object getOwnerDocument(Object e) {
        return e instanceof Document ? e : ((Node) e).getOwnerDocument();
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#createInsertBefore(java.lang.Object, java.lang.String, java.lang.Object)
     */
    public Object createInsertBefore(Object parent, String tagName, Object beforeRef) {
        // Per DOM, a null beforeRef appends at the end, just as createChild does.
        Element c = ((Node) parent).getOwnerDocument().createElement(tagName);
        ((Node) parent).insertBefore(c, (Node) beforeRef);
        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#insertBefore(java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public void insertBefore(Object parent, Object c, Object beforeRef) {
        ((Node) parent).insertBefore((Node) c, (Node) beforeRef);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#removeChild(java.lang.Object, java.lang.Object)
     */
    public void removeChild(Object parent, Object c) {
        ((Node) parent).removeChild((Node) c);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#setAttribute(java.lang.Object, java.lang.String, java.lang.String)
     */
    public void setAttribute(Object n, String attr, String value) {
        ((Element) n).setAttribute(attr, value);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#setContainedText(java.lang.Object, java.lang.String, boolean)
     */
    public void setContainedText(Object e, String text, boolean cdata) {
        // Only direct text and CDATA children are removed; child elements stay, and the new node
        // goes after them, so <a>x<b/>y</a> set to z becomes <a><b/>z</a>.
        NodeList children = ((Node) e).getChildNodes();
        // backwards, since the node list is live and shrinks on removal
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            int type = child.getNodeType();
            if (type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE) {
                ((Node) e).removeChild(child);
            }
        }
        Document doc = ((Node) e).getOwnerDocument();
        // The cdata flag picks a CDATA section instead of a plain text node.
        Node n = cdata ? doc.createCDATASection(text) : doc.createTextNode(text);
        ((Node) e).appendChild(n);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#writeDocument(java.lang.Object, java.io.OutputStream, java.lang.String)
     */
    public void writeDocument(Object o, OutputStream out, String enc) {
        if (enc == null) {
            // No encoding requested means UTF-8, the interface's default.
            enc = ENCODING_UTF8;
        }
        try {
            // Only whole Documents are written here; nodeToString handles a single node.
            DOMHelper.writeNode((Document) o, out, enc);
        }
        catch (Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#nodeToString(java.lang.Object)
     */
    public String nodeToString(Object e) {
        return DOMHelper.nodeToString((Node) e);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#hasAttribute(java.lang.Object, java.lang.String)
     */
    public boolean hasAttribute(Object o, String namespaceAwareName) {
        // The name is passed unchanged to DOM hasAttribute, which matches the qualified name,
        // prefix included.
        return ((Element) o).hasAttribute(namespaceAwareName);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#cloneDeep(java.lang.Object, java.lang.Object)
     */
    public Object cloneDeep(Object e, Object newParent) {
        // cloneNode(true) copies the whole subtree but keeps it in the source document, so per DOM
        // newParent must belong to that same document; importDOMNode handles nodes from other
        // documents.
        Node n = ((Node) e).cloneNode(true);
        ((Node) newParent).appendChild(n);
        return n;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#cloneDeepInsertBefore(java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public Object cloneDeepInsertBefore(Object e, Object newParent, Object beforeRef) {
        // Same copy rule as cloneDeep, placed before beforeRef, or at the end when beforeRef is
        // null.
        Node n = ((Node) e).cloneNode(true);
        ((Node) newParent).insertBefore(n, (Node) beforeRef);
        return n;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#removeAllChildren(java.lang.Object)
     */
    public void removeAllChildren(Object e) {
        // The snapshot from asList is needed because removing nodes shrinks the live child list.
        removeNodes(asList(((Node) e).getChildNodes()));
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#removeNodes(java.util.List)
     */
    public void removeNodes(List nodes) {
        DOMHelper.removeNodes(nodes);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#importDOMNode(java.lang.Object, org.w3c.dom.Node)
     */
    public Object importDOMNode(Object parent, Node nodeToImport) {
        // importNode makes a deep copy of the node in the parent's document and leaves
        // nodeToImport and its own document untouched.
        Node imported = ((Node) parent).getOwnerDocument().importNode(nodeToImport, true);
        ((Node) parent).appendChild(imported);
        return imported;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#importDOMNodeInsertBefore(java.lang.Object, org.w3c.dom.Node, java.lang.Object)
     */
    public Object importDOMNodeInsertBefore(Object parent, Node nodeToImport, Object beforeRef) {
        // Same as importDOMNode, but inserted before beforeRef.
        Node imported = ((Node) parent).getOwnerDocument().importNode(nodeToImport, true);
        ((Node) parent).insertBefore(imported, (Node) beforeRef);
        return imported;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#exportAsDOMNode(org.w3c.dom.Node, java.lang.Object)
     */
    public Node exportAsDOMNode(Node parent, Object nodeToExport) {
        // Resolved through getOwnerDocument, so parent may itself be a Document, which
        // importDOMNode does not allow because the owner document of a Document is null.
        Document doc = (Document) getOwnerDocument(parent);
        Node imported = doc.importNode((Node) nodeToExport, true);
        parent.appendChild(imported);
        return imported;
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#skipElement(java.lang.Object)
     */
    public void skipElement(Object elem) {
        DOMHelper.skipElement((Element) elem);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#equalsDocuments(java.lang.Object, java.lang.Object)
     */
    public boolean equalsDocuments(Object doc1, Object doc2) {
        // DOMHelper does the comparison; both arguments are cast to Document.
        return DOMHelper.equalDocuments((Document) doc1, (Document) doc2);
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.usdp.persistence.document.impl.INodeDelegate#reinit(java.lang.Object)
     */
    public void reinit(Object document) {
        // noop
    }
    
    
}
