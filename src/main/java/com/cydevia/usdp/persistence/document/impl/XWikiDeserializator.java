/*
 * Builds a data object from a wiki-page XML document, the reverse of XWikiSerializator. It reads
 * the author, created, type, title and content children of the root and stores them in the fields
 * author, created, type, title and homePageContent. setFieldValue converts each value. It parses
 * the created date with the serializer's shared format and hands every other field to the
 * XMLStructuredDocument, using that field's entry from the types map.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * util for deserialization of usdp wiki page from XWiki document
 * 
 */
public class XWikiDeserializator
{
    private static final Logger log = Logger.getLogger(XWikiDeserializator.class);
    
    private final XMLStructuredDocument xmlDocument;
    private final IDataPrototype prototype;
    /**
     * Keyed by field name; setFieldValue casts each looked-up value to
     * DataObjectUtils.TypeWithPrototype.
     */
    private final Map types;
    
    public XWikiDeserializator(XMLStructuredDocument xmlDocument, IDataPrototype prototype, Map types)
    {
        this.xmlDocument = xmlDocument;
        this.prototype = prototype;
        this.types = types;
    }
    
    public IDataObject deserializeWikiFromXMLDocment(@NotNull Document doc)
    {
        IDataObject dataObj = DataObjectUtils.createDataObject(prototype.getId());
        Element root = doc.getDocumentElement();
        
        setFieldValue(dataObj, DOMHelper.getContainedElement(root, XWikiSerializator.AUTHOR), XWikiSerializator.AUTHOR);
        setFieldValue(dataObj, DOMHelper.getContainedElement(root, XWikiSerializator.CREATED), XWikiSerializator.CREATED);
        // Type and title are set only when their element exists, while author, created and content
        // are always set.
        initType(dataObj, root);
        initTitle(dataObj, root);
        setFieldValue(dataObj, DOMHelper.getContainedElement(root, XWikiSerializator.CONTENT), "homePageContent");
        
        return dataObj;
    }

    private void initTitle(@NotNull IDataObject dataObj, @NotNull Element root)
    {
        Element title = DOMHelper.getContainedElement(root, XWikiSerializator.TITLE);
        if (title != null)
            setFieldValue(dataObj, title, "title");
    }

    private void initType(@NotNull IDataObject dataObj, @NotNull Element root)
    {
        Element type = DOMHelper.getContainedElement(root, XWikiSerializator.TYPE);
        if (type != null)
            setFieldValue(dataObj, type, "type");
    }
    
    private void setFieldValue(IDataObject dataObj, Element fieldElem, String fieldName)
    {
        DataObjectUtils.TypeWithPrototype type = (DataObjectUtils.TypeWithPrototype) types.get(fieldName);
        Object value = null;
        if (XWikiSerializator.CREATED.equals(fieldName))
        {
            try
            {
                // Expects the yyyyMMddHHmmss text written by XWikiSerializator; if parsing fails,
                // the error is logged and the field is set to null.
                value = XWikiSerializator.formater.parse(DOMHelper.getContainedText(fieldElem));
            }
            catch (ParseException e)
            {
                log.error(e.getMessage(), e);
            }
        }
        else
        {
            value = xmlDocument.transformToValue(fieldName, fieldElem, type.getPrototype());
        }
        dataObj.setValue(fieldName, value);
    }
}
