/*
 * Hides a document tree model behind untyped Objects, so callers can parse, query, edit and write
 * documents without depending on one XML library. A node passed to an implementation must come
 * from that same implementation, because each one casts to its own node types. Factory picks the
 * implementation from a system property.
 */
package com.cydevia.usdp.persistence.document.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public interface INodeDelegate {

    /**
     * DOMNodeDelegate uses this encoding when writeDocument is given null.
     */
    String ENCODING_UTF8 = "UTF-8";

    Object parseDocument(InputStream is);
    
    Object parseDocument(String xml);

    Object getRootElement(Object doc);
    
    Object getOwnerDocument(Object node);

    Object getParent(Object e);

    String getTagName(Object e);

    List getElementsByTagName(Object n, String name);
    
    Object getFirstElementByTagName(Object n, String name);

    Object getContainedElement(Object e, String tagName);

    List getContainedElements(Object e, String tagName);

    String getContainedText(Object n, boolean convertHTML);

    void setContainedText(Object e, String text, boolean cdata);

    Map<String, String> getAttributes(Object e);

    String getAttribute(Object e, String name);

    String getAttributeValue(Object e, String name, String defaultValue);

    void setAttribute(Object n, String attr, String value);

    void removeAttribute(Object e, String name);

    List getChildren(Object e);

    boolean isElementNode(Object n);

    Object createChild(Object parent, String tagName);

    Object createTextChild(Object parent, String text);

    Object createInsertBefore(Object parent, String tagName, Object beforeRef);
    
    void insertBefore(Object parent, Object c, Object beforeRef);

    void removeChild(Object parent, Object c);
    
    void writeDocument(Object o, OutputStream out, String enc);
    
    String findPrefixForNamespace(Object e, String namespaceUri);

    String nodeToString(Object e);

    boolean hasAttribute(Object o, String namespaceAwareName);

    Object getNextSiblingElement(Object e);

    Object cloneDeep(Object e, Object newParent);
    
    Object cloneDeepInsertBefore(Object e, Object newParent, Object beforeRef);

    void removeNodes(List nodes);

    void removeAllChildren(Object e);
    
    /**
     * nodeToImport is a DOM node whatever the implementation, and it is copied under parent;
     * exportAsDOMNode copies in the other direction.
     */
    Object importDOMNode(Object parent, Node nodeToImport);
    
    Object importDOMNodeInsertBefore(Object parent, Node nodeToImport, Object beforeRef);

    Node exportAsDOMNode(Node parent, Object nodeToExport);

    void skipElement(Object elem);

    boolean equalsDocuments(Object doc1, Object doc2);
    
    /**
     * DOMNodeDelegate does nothing here.
     */
    void reinit(Object document);
    
    public static class Factory {
        
        public static INodeDelegate get()  {
            // Read on every call with "true" as the default; Boolean.valueOf is true only for
            // "true" in any case, so an unset property gives NanoXMLNodeDelegate.INSTANCE, while
            // "false" or any other text gives DOMNodeDelegate.INSTANCE.
            String s = System.getProperty("com.cydevia.usdp.persistence.document.usenanoxml", "true");
            return Boolean.valueOf(s).booleanValue() ? NanoXMLNodeDelegate.INSTANCE : DOMNodeDelegate.INSTANCE;
        }

    }

}
