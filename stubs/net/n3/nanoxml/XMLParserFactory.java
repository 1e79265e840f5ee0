/*
 * Small stand-in for the modified NanoXML parser, written for this project: the parser factory. Parsing is
 * done by the JDK's own SAX parser (not the one a jar on the class path registers) with namespace processing off.
 */
package net.n3.nanoxml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates parsers whose elements carry the given dictionary.
 */
public class XMLParserFactory {

    public static IXMLParser createDefaultXMLParser(IXMLDictionary dictionary) {
        return new Parser(dictionary);
    }

    /**
     * Names and attributes are taken verbatim ({@code xmlns:*} included), all text (also whitespace-only)
     * becomes nameless children, and the text ahead of the root is kept as the root's prolog.
     */
    private static class Parser extends DefaultHandler implements IXMLParser {
        private final IXMLDictionary dict;
        private final StringBuilder text = new StringBuilder();
        private StdXMLReader reader;
        private XMLElement root;
        private XMLElement current;

        Parser(IXMLDictionary dict) {
            this.dict = dict;
        }

        @Override
        public void setReader(StdXMLReader reader) {
            this.reader = reader;
        }

        @Override
        public Object parse() throws XMLException {
            try {
                StringWriter sw = new StringWriter();
                reader.reader.transferTo(sw);
                String xml = sw.toString();
                SAXParserFactory.newDefaultInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), this);
                root.prolog = xml.substring(0, prologEnd(xml));
                return root;
            } catch (Exception ex) {
                throw new XMLException(ex);
            }
        }

        /** End of the declaration, processing instructions, comments and doctype ahead of the root. */
        private static int prologEnd(String xml) {
            int p = 0;
            while (true) {
                while (Character.isWhitespace(xml.charAt(p))) {
                    p++;
                }
                if (xml.startsWith("<?", p)) {
                    p = xml.indexOf("?>", p) + 2;
                } else if (xml.startsWith("<!--", p)) {
                    p = xml.indexOf("-->", p) + 3;
                } else if (xml.startsWith("<!", p)) {
                    p = xml.indexOf('>', p) + 1;
                } else {
                    return p;
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            flushText();
            XMLElement e = new XMLElement(qName, dict);
            for (int i = 0; i < atts.getLength(); i++) {
                e.setAttribute(atts.getQName(i), atts.getValue(i));
            }
            if (current == null) {
                root = e;
            } else {
                current.addChild(e);
            }
            current = e;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            flushText();
            current = (XMLElement) current.getParent();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (current != null) {
                text.append(ch, start, length);
            }
        }

        private void flushText() {
            if (text.length() > 0) {
                IXMLElement t = current.createElement(null);
                t.setContent(text.toString());
                current.addChild(t);
                text.setLength(0);
            }
        }
    }
}
