/*
 * Small stand-in for the modified NanoXML parser, written for this project: the element class. Names are
 * taken verbatim, interned through the dictionary, and attributes keep their order.
 */
package net.n3.nanoxml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Element or text node of a parsed document. The root of a parsed document also keeps its prolog.
 */
public class XMLElement implements IXMLElement {
    private final String name;
    private final int nameIx;
    private final IXMLDictionary dict;
    private XMLElement parent;
    private String content;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<IXMLElement> children = new ArrayList<>();
    /** The text ahead of the root element (XML declaration, processing instructions), or null. */
    String prolog;

    XMLElement(String name, IXMLDictionary dict) {
        this.name = name;
        this.dict = dict;
        this.nameIx = dict.add(name);
    }

    /** The dictionary of the parser this element comes from. */
    public IXMLDictionary getDict() {
        return dict;
    }

    /**
     * True iff this element is named {@code name}. {@code cache} holds the dictionary index of the name; a slot
     * holding {@code Integer.MIN_VALUE} is filled on the first call.
     */
    public boolean isFullNameEqual(String name, int[] cache) {
        if (cache[0] == Integer.MIN_VALUE) {
            cache[0] = dict.add(name);
        }
        return nameIx >= 0 && cache[0] == nameIx;
    }

    @Override
    public IXMLElement createElement(String fullName) {
        return new XMLElement(fullName, dict);
    }

    @Override
    public IXMLElement getParent() {
        return parent;
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public boolean isTextNode() {
        return name == null;
    }

    @Override
    public void addChild(IXMLElement child) {
        insertChild(child, children.size());
    }

    @Override
    public void insertChild(IXMLElement child, int index) {
        ((XMLElement) child).parent = this;
        children.add(index, child);
    }

    @Override
    public void removeChild(IXMLElement child) {
        if (children.remove(child) && ((XMLElement) child).parent == this) {
            ((XMLElement) child).parent = null;
        }
    }

    @Override
    public int indexOfChild(IXMLElement child) {
        return children.indexOf(child);
    }

    @Override
    public List<IXMLElement> getChildren() {
        return new ArrayList<>(children);
    }

    @Override
    public IXMLElement getRoot() {
        XMLElement e = this;
        while (e.parent != null) {
            e = e.parent;
        }
        return e;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getAttribute(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    @Override
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    @Override
    public Properties getAttributes() {
        Properties p = new Properties();
        p.putAll(attributes);
        return p;
    }

    @Override
    public IXMLElement clone(boolean deep) {
        XMLElement c = new XMLElement(name, dict);
        c.content = content;
        c.prolog = prolog;
        c.attributes.putAll(attributes);
        if (deep) {
            for (IXMLElement child : children) {
                c.addChild(child.clone(true));
            }
        }
        return c;
    }
}
