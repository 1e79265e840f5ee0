/*
 * Turns a wiki data object into a small XML document: a wiki-page root with author, title,
 * created, type and content children, in that order. serializeWikiDataObject creates the Document,
 * stores it in the doc field and then calls the create helpers, which use that field. So each
 * serialization must start there, and one instance should not run two serializations at the same
 * time. The XMLStructuredDocument renders references and primitive values.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * util for serialization usdp wiki page to XWiki document
 * 
 */
public class XWikiSerializator
{

    public static final String WIKI_PAGE = "wiki-page";
    public static final String CONTENT = "content";
    public static final String CREATED = "created";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    /**
     * Shared with XWikiDeserializator, which parses created with it; the thread-safe wrapper lets
     * all threads use this one instance.
     */
    public static final DateFormat formater = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMddHHmmss"));
    private static final Logger log = Logger.getLogger(XWikiSerializator.class);
    private final XMLStructuredDocument xmlDocument;
    private Document doc;
    
    public XWikiSerializator(XMLStructuredDocument xmlDocument)
    {
        this.xmlDocument = xmlDocument;
    }
    
    public Document serializeWikiDataObject(IDataObject dataObject) throws ParserConfigurationException
    {
        doc = DOMHelper.createDocument();
        
        Element rootElement = doc.createElement(WIKI_PAGE);
        doc.appendChild(rootElement);
        
        // author is cast to SubterraURI and always written, unlike title and type, which are
        // skipped when null.
        DOMHelper.createChildElementWithTextValue(rootElement, AUTHOR, xmlDocument.serializeReference((SubterraURI) dataObject.getValue("author")));
        createTitleField(dataObject, rootElement);
        createCreatedField(dataObject, rootElement);
        createTypeField(dataObject, rootElement);
        createContentField(dataObject, rootElement);
        
        return doc;
    }

    private void createTypeField(@NotNull IDataObject dataObject, @NotNull Element rootElement)
    {
        Object type = dataObject.getValue("type");
        if (type != null)
            DOMHelper.createChildElementWithTextValue(rootElement, TYPE, xmlDocument.serializePrimitiveValue(type));
    }

    private void createTitleField(@NotNull IDataObject dataObject, @NotNull Element rootElement)
    {
        Object title = dataObject.getValue("title");
        if (title != null)
            DOMHelper.createChildElementWithTextValue(rootElement, TITLE, xmlDocument.serializePrimitiveValue(title));
    }

    private void createCreatedField(@NotNull IDataObject dataObject, @NotNull Element rootElement)
    {
        Object date = dataObject.getValue("created");
        // A missing date is logged and written as an empty created element, so the element is
        // always present.
        String created = date == null ? null : formater.format(date);
        if (created == null)
        {
            log.error("Problem with creation date in document: date is null");
            created = "";
        }
        
        DOMHelper.createChildElementWithTextValue(rootElement, CREATED, created);
    }

    private void createContentField(@NotNull IDataObject dataObject, @NotNull Element rootElement)
    {
        Text text = (Text)dataObject.getValue("homePageContent");
        String newcontent = text == null ? null : text.getContent();
        
        // Chars 0 to 31 are not allowed in XML 1.0, even inside CDATA, except tab, line feed and
        // carriage return. For example, a BEL (char 7) between a and b becomes a space, giving "a
        // b".
        if (newcontent != null)
        {
            // replace control characters except tab, line feed and carriage return
            for (char c = 0; c < ' '; c++)
            {
                if (c == '\t' || c == '\n' || c == '\r') continue;
                newcontent = newcontent.replace(c, ' ');
            }
        }
        else
        {
            log.error("Problem with document content: content is null.");
            newcontent = "";
        }
        
        // The content goes in a CDATA section so that markup in the wiki text is kept as written
        // instead of being escaped.
        Node content = doc.createCDATASection(newcontent);
        Element createdElement = DOMHelper.createChildElement(rootElement, CONTENT);
        createdElement.appendChild(content);
    }
}
