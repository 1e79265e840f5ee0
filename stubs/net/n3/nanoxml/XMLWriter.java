/*
 * Small stand-in for the modified NanoXML parser, written for this project: the writer.
 */
package net.n3.nanoxml;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes an element as XML: names and attributes as kept, empty elements as {@code <x />}, text escaped.
 * A root with a prolog gets it written first. Text wrapped as {@code <![CDATA[...]]>} is written as it is.
 */
public class XMLWriter {
    private final Writer writer;

    public XMLWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(IXMLElement xml) throws IOException {
        XMLElement e = (XMLElement) xml;
        if (e.getParent() == null && e.prolog != null) {
            writer.write(e.prolog);
        }
        writeElement(e);
        writer.flush();
    }

    private void writeElement(XMLElement e) throws IOException {
        if (e.isTextNode()) {
            writeText(e.getContent());
            return;
        }
        writer.write('<');
        writer.write(e.getFullName());
        for (Map.Entry<String, String> a : e.attributes.entrySet()) {
            writer.write(' ');
            writer.write(a.getKey());
            writer.write("=\"");
            writeEscaped(a.getValue(), true);
            writer.write('"');
        }
        if (e.getContent() == null && e.children.isEmpty()) {
            writer.write(" />");
            return;
        }
        writer.write('>');
        writeText(e.getContent());
        for (IXMLElement child : e.children) {
            writeElement((XMLElement) child);
        }
        writer.write("</");
        writer.write(e.getFullName());
        writer.write('>');
    }

    private void writeText(String s) throws IOException {
        if (s == null) {
            return;
        }
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            writer.write(s);
        } else {
            writeEscaped(s, false);
        }
    }

    private void writeEscaped(String s, boolean attr) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': writer.write("&amp;"); break;
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '"': writer.write(attr ? "&quot;" : "\""); break;
                case '\n': writer.write(attr ? "&#xA;" : "\n"); break;
                case '\r': writer.write(attr ? "&#xD;" : "\r"); break;
                case '\t': writer.write(attr ? "&#x9;" : "\t"); break;
                default: writer.write(c);
            }
        }
    }
}
