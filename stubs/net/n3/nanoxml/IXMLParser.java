/*
 * Small stand-in for the modified NanoXML parser, written for this project: the parser interface.
 */
package net.n3.nanoxml;

/**
 * Parses a document into a tree of {@link XMLElement}s.
 */
public interface IXMLParser {

    void setReader(StdXMLReader reader);

    /** Returns the root element. */
    Object parse() throws XMLException;
}
