/*
 * Small stand-in for the modified NanoXML parser, written for this project: the document source.
 */
package net.n3.nanoxml;

import java.io.Reader;

/**
 * Holds the reader a parser reads the document from.
 */
public class StdXMLReader {
    final Reader reader;

    public StdXMLReader(Reader reader) {
        this.reader = reader;
    }
}
