/*
 * Small stand-in for the modified NanoXML parser, written for this project: the parse error.
 */
package net.n3.nanoxml;

/**
 * A document could not be read or is not well-formed.
 */
public class XMLException extends Exception {

    public XMLException(Exception cause) {
        super(cause);
    }
}
