/*
 * Adapts NanoXML IXMLElement trees to the INodeDelegate interface, so callers can pass parsed
 * documents around as plain Objects that each method casts back to IXMLElement. A parsed document
 * is itself its root element. Text is held as nameless child elements created with a null name,
 * which is how isElementNode tells text from elements. The public parse methods attach a
 * dictionary from getDictionary, and DOM nodes cross over by serializing to a string and parsing
 * on the other side. Checked exceptions from parsing and writing are handed to
 * ThrowableUtils.rethrowAsUnchecked with a RuntimeException wrapper.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.core.util.collection.buffered.ObjectHashList;
import com.cydevia.core.util.collection.buffered.ObjectList;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.n3.nanoxml.IXMLDictionary;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NanoXMLNodeDelegate implements INodeDelegate {
    private static final Logger log = Logger.getLogger(NanoXMLNodeDelegate.class);

    /**
     * Only instance, since the constructor is private; its one mutable field is the weak reference
     * to the shared dictionary.
     */
    public static final NanoXMLNodeDelegate INSTANCE = new NanoXMLNodeDelegate();
    
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * equals "true" ignoring case, so changing the property later has no effect.
     */
    private static final boolean USE_COMMON_DICT = Boolean.getBoolean("com.cydevia.nanoxml.usecommondict");

    /**
     * Puts child just before sibling under parent, or appends it when sibling is null. A non-null
     * sibling that is not a child of parent throws IllegalArgumentException and leaves parent
     * unchanged.
     */
    private static void insertBefore(Object parent, IXMLElement child, Object sibling) {
        if (sibling != null) {
            int ix = ((IXMLElement)parent).indexOfChild((IXMLElement)sibling);
            if (ix >= 0) {
                ((IXMLElement)parent).insertChild(child, ix);
            } else {
                throw new IllegalArgumentException("Sibling not found among parent's children, sibling: "+sibling); 
            }
        } else { 
            ((IXMLElement)parent).addChild(child);
        }
    }
    
    /**
     * Word dictionary handed to NanoXML: add maps a word to an index in a buffered hash list,
     * reusing the index of a word already present, and get maps an index back to its word. Both
     * methods lock the instance, since with the common-dictionary setting one instance serves many
     * parses.
     */
    public static class XMLDict implements IXMLDictionary {
        private final ObjectHashList dict = new ObjectHashList(new ObjectList(0, 0, null, null, IObjectSerializer.LONG_STRING), 0, null, null);
        /**
         * When true, an IndexOutOfBoundsException from the list is rethrown at once instead of
         * being dumped and repaired.
         */
        private final boolean testing;
        
        public XMLDict() {
            this(false);
        }
        
        public XMLDict(boolean testing) {
            this.testing = testing;
        }

        /**
         * Negative indexes, such as the -1 that add returns for a null word, map back to null.
         */
        public synchronized String get(int index) {
            return index >= 0 ? (String) dict.get(index) : null;
        }

        public synchronized int add(String word) {
            if (word == null) {
                return -1;
            }
            try {
                return dict.addIfNotPresent(word, null);
            } catch (IndexOutOfBoundsException ex) {
                if (testing) {
                    throw ex;
                } else {
                    dumpDict(word);
                    // try to simply fix it
                    dict.check();
                    // Retried only once after check(); a second IndexOutOfBoundsException
                    // propagates to the caller.
                    return dict.addIfNotPresent(word, null);
                }
            }
        }
        
        /**
         * Overwrites "nanoxmldict" in the directory named by the com.cydevia.data property, or
         * the working directory if unset. Write errors are only logged, so the caller still
         * retries the add.
         */
        private void dumpDict(String word) {
            File nanoxmldict = new File(new File(System.getProperty("com.cydevia.data", ".")), "nanoxmldict");
            String path; 
            try { 
                path = nanoxmldict.getCanonicalPath();
            } catch (IOException e) { 
                path = nanoxmldict.getAbsolutePath();
            }
            log.error("Dumping NanoXML dictionary to " + path);
            OutputStream out = null;
            try {
                out = new FileOutputStream(nanoxmldict);
                byte[] bytes = IObjectSerializer.LONG_STRING.serialize(word);
                // The word's serialized length goes first as four bytes, low byte first, because
                // write(int) keeps only the lowest 8 bits; a length of 300 is written as 44, 1, 0,
                // 0. The word bytes and then the list's own data follow.
                out.write(bytes.length);
                out.write(bytes.length >>> 8);
                out.write(bytes.length >>> 16);
                out.write(bytes.length >>> 24);
                out.write(bytes);
                dict.dumpData(out);
            } catch (IOException ioe) {
                log.error("Cannot save nanoxmldict", ioe);
            } finally {
                StreamUtils.safeClose(out);
            }
        }
    }

    // Shared dictionary, held weakly, used only when USE_COMMON_DICT is set.
    private WeakReference<IXMLDictionary> dictRef = null;

    private NanoXMLNodeDelegate() {
    }
    
    /**
     * Without the shared setting every call returns a new XMLDict. With it, the weakly held
     * instance is reused while anything else still references it; once it has been collected, a
     * new one is made and remembered.
     */
    private IXMLDictionary getDictionary() {
        IXMLDictionary dict;
        if(USE_COMMON_DICT) {
            dict = dictRef != null ? dictRef.get() : null; 
            if(dict == null) {
                dict = new XMLDict();
                dictRef = new WeakReference<>(dict);
            }
        } else {
            dict = new XMLDict();
        }
        return dict;
    }

    /**
     * Deep-copies node with all its descendants and appends the copy as newParent's last child;
     * node itself stays where it was.
     */
    @Override
    public Object cloneDeep(Object node, Object newParent) {
        IXMLElement cloned = ((IXMLElement)node).clone(true);
        ((IXMLElement)newParent).addChild(cloned);
        return cloned;
    }

    @Override
    public Object cloneDeepInsertBefore(Object node, Object newParent, Object sibling) {
        IXMLElement cloned = ((IXMLElement)node).clone(true);
        insertBefore(newParent, cloned, sibling);
        return cloned;
    }

    /**
     * Makes the element with the parent's createElement and appends it as the last child.
     */
    @Override
    public Object createChild(Object parent, String childName) {
        IXMLElement child = ((IXMLElement)parent).createElement(childName);
        ((IXMLElement)parent).addChild(child);
        return child;
    }

    @Override
    public Object createInsertBefore(Object parent, String childName, Object sibling) {
        IXMLElement child = ((IXMLElement)parent).createElement(childName);
        insertBefore(parent, child, sibling);
        return child;
    }

    @Override
    public void insertBefore(Object parent, Object element, Object sibling) {
        insertBefore(parent, (IXMLElement)element, sibling);
    }

    @Override
    public String findPrefixForNamespace(Object document, String namespaceURI) {
        return NanoHelper.findPrefixForNamespace((IXMLElement)document, namespaceURI);
    }

    @Override
    public String getTagName(Object element) {
        return ((IXMLElement)element).getFullName();
    }

    @Override
    public Map<String, String> getAttributes(Object element) {
        // NanoXML's raw map is cast through Map to Map<String, String> unchecked; its entries are
        // not checked here.
        return (Map<String, String>)(Map)((IXMLElement)element).getAttributes();
    }

    @Override
    public String getAttribute(Object element, String attrName) {
        // A missing attribute reads as an empty string, so callers that must tell absent from
        // empty need hasAttribute or getAttributeValue.
        return ((IXMLElement)element).getAttribute(attrName, "");
    }

    @Override
    public String getAttributeValue(Object element, String attrName, String defaultValue) {
        return ((IXMLElement)element).getAttribute(attrName, defaultValue);
    }

    @Override
    public List getChildren(Object element) {
        return ((IXMLElement)element).getChildren();
    }

    /**
     * Text children are made with a null name in createTextChild, so a null full name marks a text
     * node and anything with a name counts as an element.
     */
    @Override
    public boolean isElementNode(Object node) {
        if(getTagName(node) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object getContainedElement(Object element, String tagName) {
        return NanoHelper.getContainedElement((IXMLElement)element, tagName);
    }

    @Override
    public List getContainedElements(Object element, String tagName) {
        return NanoHelper.getContainedElements((IXMLElement)element, tagName);
    }

    @Override
    public String getContainedText(Object element, boolean useNodeToString) {
        return NanoHelper.getContainedText((IXMLElement)element, useNodeToString);
    }

    @Override
    public List getElementsByTagName(Object element, String tagName) {
        return NanoHelper.getElementsByTagName((IXMLElement)element, tagName);
    }

    @Override
    public Object getFirstElementByTagName(Object element, String tagName) {
        return NanoHelper.getFirstElementByTagName((IXMLElement)element, tagName);
    }

    @Override
    public Object getNextSiblingElement(Object element) {
        return NanoHelper.getNextSibling((IXMLElement)element);
    }

    /**
     * NanoXML has no separate document object; the root of the element's tree serves as the
     * document, which is also why getRootElement returns its argument.
     */
    @Override
    public Object getOwnerDocument(Object element) {
        return ((IXMLElement)element).getRoot();
    }

    @Override
    public Object getParent(Object child) {
        return ((IXMLElement)child).getParent();
    }

    @Override
    public Object getRootElement(Object document) {
        return document;
    }

    @Override
    public boolean hasAttribute(Object element, String attrName) {
        return ((IXMLElement)element).hasAttribute(attrName);
    }

    @Override
    public Object importDOMNode(Object parent, Node node) {
        return importDOMNodeInsertBefore(parent, node, null);
    }

    /**
     * The DOM node is serialized first. Text and CDATA nodes become a new text child appended
     * after the parent's current text, which is kept, so sibling does not apply to them. Any other
     * node type is parsed into a new subtree and placed before sibling.
     */
    @Override
    public Object importDOMNodeInsertBefore(Object parent, Node node, Object sibling) {
        String s = DOMHelper.nodeToString(node);
        switch(node.getNodeType()) {
            case Node.TEXT_NODE:
                return setContainedText(parent, s, false, false);
            case Node.CDATA_SECTION_NODE:
                return setContainedText(parent, s, true, false);
            default:
                // Parsed with the parent's own dictionary, so the new subtree uses the same
                // dictionary as the tree it joins; this requires parent to be an XMLElement.
                IXMLElement child = (IXMLElement)parseDocument(s, ((XMLElement)parent).getDict());
                insertBefore(parent, child, sibling);
                return child;
        }
    }

    /**
     * The element is written to a string and parsed into a temporary DOM Document. Its root is
     * then copied with importNode into the document that owns parent, because DOM will not append
     * a node owned by another document. parent may itself be a Document.
     */
    @Override
    public Node exportAsDOMNode(Node parent, Object element) {
        StringWriter sw = new StringWriter();
        Document doc;
        try {
            NanoHelper.writeDocument((IXMLElement)element, sw);
            doc = DOMHelper.parseDocument(sw.toString());
        } catch(Exception ex) {
            // The throw after rethrowAsUnchecked only lets the catch block end without a return
            // value.
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
        Document target = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        Node imported = target.importNode(doc.getDocumentElement(), true);
        parent.appendChild(imported);
        return imported;
    }

    @Override
    public String nodeToString(Object element) {
        return NanoHelper.nodeToString((IXMLElement)element);
    }

    /**
     * Each stream parse gets its dictionary from getDictionary, so without the shared setting that
     * dictionary belongs to this document alone.
     */
    @Override
    public Object parseDocument(InputStream is) {
        try {
            return NanoHelper.parseDocument(is, null, getDictionary());
        } catch(Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    @Override
    public Object parseDocument(String xml) {
        return parseDocument(xml, getDictionary());
    }

    /**
     * Used by the public string parse and by importDOMNodeInsertBefore, which passes the parent's
     * dictionary instead of a new one.
     */
    private Object parseDocument(String xml, IXMLDictionary dict) {
        try {
            return NanoHelper.parseDocument(xml, dict);
        } catch(Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    @Override
    public void reinit(Object node) {
    }

    @Override
    public void removeAllChildren(Object parent) {
        // The children are copied into a new list so removeNodes does not walk the parent's live
        // child list; setContent(null) then clears any text held directly on the parent.
        NanoHelper.removeNodes(new ArrayList(((IXMLElement)parent).getChildren()));
        ((IXMLElement)parent).setContent(null);
    }

    @Override
    public void removeAttribute(Object element, String attrName) {
        ((IXMLElement)element).removeAttribute(attrName);
    }

    @Override
    public void removeChild(Object parent, Object child) {
        ((IXMLElement)parent).removeChild((IXMLElement)child);
    }

    @Override
    public void removeNodes(List nodes) {
        NanoHelper.removeNodes(nodes);
    }

    @Override
    public void setAttribute(Object element, String attrName, String attrValue) {
        // A null value removes the attribute rather than storing null.
        if(attrValue == null) {
            removeAttribute(element, attrName);
        } else {
            ((IXMLElement)element).setAttribute(attrName, attrValue);
        }
    }

    @Override
    public void setContainedText(Object element, String text, boolean cdata) {
        setContainedText(element, text, cdata, true);
    }

    /**
     * Returns the new text child. With cdata set, the text is wrapped in CDATA markers and stored
     * as ordinary content.
     */
    private IXMLElement setContainedText(Object element, String text, boolean cdata, boolean removeCurrentText) {
        if(cdata) {
            text = "<![CDATA[" + text + "]]>";
        }
        // Text held directly on the element is taken off first, so afterwards all of its text
        // lives in child text nodes.
        String content = ((IXMLElement)element).getContent();
        ((IXMLElement)element).setContent(null);
        if(removeCurrentText) {
            // the element may hold several text children, all of them are removed
            List children = ((IXMLElement)element).getChildren();
            int s = children.size();
            // Walks backwards so removing a child does not shift the indexes still to be visited;
            // the content saved above is dropped in this branch.
            for(int i = s - 1; i >= 0; i--) {
                IXMLElement child = (IXMLElement)children.get(i);
                if(child.isTextNode()) {
                    ((IXMLElement)element).removeChild(child);
                }
            }
        } else {
            // The old direct content becomes a text child ahead of the new one, so an element
            // holding "a" that receives "b" ends with text children "a" then "b".
            if(content != null) {
                createTextChild(element, content);
            }
        }
        return(IXMLElement)createTextChild(element, text);
    }

    /**
     * The text node is a nameless element created with a null name. It is appended after all
     * current children and holds the text as its content.
     */
    @Override
    public Object createTextChild(Object element, String text) {
        IXMLElement textChild = ((IXMLElement)element).createElement(null);
        ((IXMLElement)element).addChild(textChild);
        textChild.setContent(text);
        return textChild;
    }

    @Override
    public void writeDocument(Object document, OutputStream out, String charset) {
        try {
            NanoHelper.writeDocument((IXMLElement)document, out, charset);
        } catch(Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }

    @Override
    public void skipElement(Object element) {
        NanoHelper.skipElement((IXMLElement)element);
    }

    @Override
    public boolean equalsDocuments(Object doc1, Object doc2) {
        return NanoHelper.equalsElements((IXMLElement)doc1, (IXMLElement)doc2);
    }
}
