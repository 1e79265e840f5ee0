package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.SAXException;

public class XHTMLHelper
{
	/**
	 * Finding any one of these fragments anywhere in the string is enough to treat it as HTML.
	 */
	private static String[] htmlFragments = { "</", "/>", "<br", "<BR" };
	
	/**
	 * Heuristically checks the string if it contains HTML.
	 * @param html
	 * @return true if the string does not contain HTML.
	 */
	public static boolean isPlainText(String html)
    {
        // Each missing fragment adds -1 and each found one adds 0 or more. So the sum equals -4
        // (four fragments) only when none is present, and any hit raises it to at least -3.
        int idx = 0;
        for (String htmlFragment : htmlFragments)
        	idx += html.indexOf(htmlFragment);
        if (idx == -1 * htmlFragments.length)
        	return true; 
        else
        	return false;
    }

	/**
	 * Applies some heuristics to find out what kind of string is given, escapes the string correctly if possible.
	 * @param htmlFragment
	 * @param embedP
	 * @return the fragment wrapped into a html document
	 */
	public static String getHTMLDocument(String htmlFragment, boolean embedP)
    {
    	// Plain text is HTML-escaped and always wrapped in a paragraph; markup is inserted
    	// unescaped.
    	String htmlDocStr = null;
    	if (isPlainText(htmlFragment))
    	{
    		// text is not html
    		htmlDocStr = new StringBuilder().append("<html><body><p>").append(EscapeChars.forHTMLTag(htmlFragment)).append("</p></body></html>").toString();
    	}
    	else
    	{
    		// embedP only matters for markup.
    		if (embedP)
    			htmlDocStr = new StringBuilder().append("<html><body><p>").append(htmlFragment).append("</p></body></html>").toString();
    		else
				htmlDocStr = new StringBuilder().append("<html><body>").append(htmlFragment).append("</body></html>").toString();
    					
			// slight html corrections
			htmlDocStr = htmlDocStr.replaceAll("<BR *>", "<br/>");
			// Turns bare "<br>" and "<BR >" into the self-closed form so the result can parse as
			// XML. A br tag with attributes is left unchanged.
			htmlDocStr = htmlDocStr.replaceAll("<br *>", "<br/>");
    	}
    	return htmlDocStr;
    }	
	
    /**
     * Parse the html text into a DOM Document. If forceTidy is true, the html is cleaned and parsed by Tidy.
     * Otherwise DOMHelper is used, falling back to Tidy if the html is not valid XML.
     * @param htmlDocStr - String containing html document
     * @param forceTidy - forces HTML to be parsed by Tidy
     * @return the DOM of the html
     */
    public static Document parseHTML(String htmlDocStr, boolean forceTidy)
    {
    	Document htmlDoc;
    	try
        {
    		// The forced path strips namespace prefixes with HtmlCleaner first, then lets Tidy
    		// build the DOM from UTF-8 bytes.
    		if (forceTidy)
    		{
    			String primaryClean = cleanUndeclaredNamespaces(htmlDocStr);
    			Tidy tidy = new Tidy();
    			tidy.setInputEncoding("UTF-8");
    			tidy.setOutputEncoding("UTF-8");
    			// Tidy's messages go to an in-memory buffer that is then dropped; only the
    			// returned DOM is kept.
    			tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
    			try
    			{
    				htmlDoc = tidy.parseDOM(new ByteArrayInputStream(primaryClean.getBytes("UTF-8")), new ByteArrayOutputStream());
    			}
    			catch (UnsupportedEncodingException ex)
    			{
    				throw new RuntimeException(ex);
    			}
    		}
    		else
    		{
    			// A strict XML parse; a SAXException from here falls through to the Tidy fallback
    			// below.
    			htmlDoc = DOMHelper.parseDocument(new StringReader(htmlDocStr));
    		}
        }
        catch (IOException ex)
        {
            // shouldn't happen
            throw new RuntimeException(ex);
        }
        catch (ParserConfigurationException e)
        {
        	// shouldn't happen
        	throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
        	// invalid XHTML - parse via Tidy
			Tidy tidy = new Tidy();
			tidy.setInputEncoding("UTF-8");
			tidy.setOutputEncoding("UTF-8");
			// Input that is not well-formed XML is reparsed by Tidy from the original text,
			// without the namespace cleanup.
			tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
			try
			{
				htmlDoc = tidy.parseDOM(new ByteArrayInputStream(htmlDocStr.getBytes("UTF-8")), new ByteArrayOutputStream());
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new RuntimeException(ex);
			}
        }
    	return htmlDoc;
    }
    
    /**
	 * Removes namespace definition that are not declared to allow HTML5 data-*
	 * attributes
	 * 
	 * @param malformedHtml
	 *            HTML which contains undeclared namespaces.
	 * @return HTML stripped of the namespaces.
	 * @throws IOException
	 */
	public static String cleanUndeclaredNamespaces(String malformedHtml)
			throws IOException {
		// Unknown tags are removed rather than kept, so their content may be lost.
		CleanerProperties props = new CleanerProperties();
		// IMPORTANT: HTML5 contains data-* attributes and they have working
		// namespaces in their prefixes
		props.setNamespacesAware(false);
		// unknown tags are dropped
		props.setOmitUnknownTags(true);
		// known tags are those of HTML 4, which has <font>
		props.setHtmlVersion(4);
		// entities in the text are kept as written, not escaped again
		props.setAdvancedXmlEscape(true);
		return new SimpleXmlSerializer(props).getAsString(new HtmlCleaner(props).clean(malformedHtml));
	}
}
