/*
 * Small stand-in for the modified NanoXML parser, written for this project: the element interface, with
 * only the members the project calls.
 */
package net.n3.nanoxml;

import java.util.List;
import java.util.Properties;

/**
 * An element, or a text node (an element without a name whose content is the text).
 */
public interface IXMLElement {

    /** Creates an element with the same dictionary, not yet attached; a null name gives a text node. */
    IXMLElement createElement(String fullName);

    IXMLElement getParent();

    /** The qualified name as written ({@code w:p}), or null for a text node. */
    String getFullName();

    boolean isTextNode();

    /** Appends the child and makes this element its parent. */
    void addChild(IXMLElement child);

    /** Inserts the child at the index and makes this element its parent; the child is not taken from an old parent. */
    void insertChild(IXMLElement child, int index);

    void removeChild(IXMLElement child);

    /** Index of the child, or -1. */
    int indexOfChild(IXMLElement child);

    /** A copy of the child list, so callers may remove children while walking it. */
    List<IXMLElement> getChildren();

    /** The top-most ancestor, or this element. */
    IXMLElement getRoot();

    String getContent();

    void setContent(String content);

    String getAttribute(String name, String defaultValue);

    void setAttribute(String name, String value);

    void removeAttribute(String name);

    boolean hasAttribute(String name);

    /** A copy of the attributes keyed by qualified name, {@code xmlns} declarations included. */
    Properties getAttributes();

    /** A copy without a parent and with the same dictionary; with deep, the children are copied too. */
    IXMLElement clone(boolean deep);
}
