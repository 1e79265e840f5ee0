/*
 * Holds two compiled XSLT stylesheets loaded from the classpath on first use, and applies a
 * stylesheet to a DOM node to produce a new Document. getInstance returns one shared instance.
 * getFromWordStyle and getToWordStyle load both templates lazily through checkTemplates. apply
 * runs each transformation with a fresh Transformer, wraps it in PictureTool thread processing and
 * parses the output again.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.icl.saxon.TransformerFactoryImpl;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSLTHelper
{
	private static XSLTHelper instance = null;
	private Templates fromWordStyle;
	private Templates toWordStyle;
	/**
	 * Volatile so that the unsynchronized first check sees the templates once another thread has
	 * set this flag after assigning both.
	 */
	private volatile boolean templatesRead = false;
	
	private XSLTHelper()
    {
    }
	
	private void checkTemplates()
	{
	    // can switch to true for debugging to reread the style sheets on every call
	    final boolean reread = false;
		if (!templatesRead || reread)
		{
			synchronized (this)
			{
				if (!templatesRead || reread)
				{
					try
                    {
						fromWordStyle = readStyleSheet("com/cydevia/usdp/persistence/document/impl/fromword.xsl");
						toWordStyle = readStyleSheet("com/cydevia/usdp/persistence/document/impl/toword.xsl");
						// Set last, so a failure loading either sheet leaves the flag false and
						// the next call retries both.
						templatesRead = true;
                    }
                    catch (TransformerConfigurationException e)
                    {
                        throw new RuntimeException(e);
                    }
					catch (IOException e)
	                {
	                    throw new RuntimeException(e);
	                }
				}
			}
		}
	}
	
	public static XSLTHelper getInstance() throws IOException, TransformerConfigurationException
	{
		if (instance == null)
		{
			instance = new XSLTHelper();
		}
		return instance;
	}
		
	private Templates readStyleSheet(String styleResourceName) throws IOException, TransformerConfigurationException
	{
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		URL styleURL = XSLTHelper.class.getClassLoader().getResource(styleResourceName);
		InputStream styleStream = styleURL.openStream();
		try
		{
			InputSource is = new InputSource(styleStream);
			Source styleSource = new SAXSource(factory.getStyleParser(), is);
			// The templates are compiled at this point, so the stream can be closed in finally
			// afterwards.
			return factory.newTemplates(styleSource);
		}
		finally
		{
			styleStream.close();
		}
	}
	
	public Templates getFromWordStyle()
	{
		checkTemplates();
		return fromWordStyle;
	}

	public Templates getToWordStyle()
	{
		checkTemplates();
		return toWordStyle;
	}
	
	public Document apply(Templates style, Node source, URIResolver uriResolver) throws TransformerException, IOException, SAXException, ParserConfigurationException
	{
		// A new Transformer is made for each call, because Templates can be shared across threads
		// while a Transformer cannot.
		Transformer transformer = style.newTransformer();
		if (uriResolver != null)
		{
			transformer.setURIResolver(uriResolver);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PictureTool.startThreadProcessing(uriResolver);
		try
	    {
			transformer.transform(new DOMSource(source), new StreamResult(baos));
	    }
	    finally
	    {
	    	// In finally, so finishThreadProcessing always follows startThreadProcessing, even
	    	// when the transform throws.
	    	PictureTool.finishThreadProcessing();
	    }
		byte[] bytes = baos.toByteArray();
		// The output is serialized to bytes and parsed again to produce a standalone Document.
		return DOMHelper.parseDocument(new ByteArrayInputStream(bytes), null); 
	}

}
