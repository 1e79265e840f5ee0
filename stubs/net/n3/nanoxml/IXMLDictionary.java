/*
 * Small stand-in for the modified NanoXML parser, written for this project: the dictionary through which
 * element names are interned.
 */
package net.n3.nanoxml;

/**
 * Words (element names) kept once and addressed by index.
 */
public interface IXMLDictionary {

    /** Adds the word if it is absent and returns its index; -1 for null. */
    int add(String word);
}
