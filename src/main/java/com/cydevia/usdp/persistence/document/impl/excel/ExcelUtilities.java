/*
 * Reads and writes spreadsheet workbook XML through an INodeDelegate, which performs every tree
 * operation, and fills cells with plain, typed, indented or rich-text values. Writing serializes
 * the tree, then turns each <BR/> marker into the &#10; line-feed reference. Reading reverses this
 * before parsing, so text in memory uses <BR/> for line breaks. Typed setters put the value in an
 * ss:Data child and point the cell at a derived style, which is copied from the cell's previous
 * style and given a NumberFormat. Rich text goes in through HtmlTransformer and comes back out as
 * HTML from a recursive walk of the cell's elements.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.xml.XMLSchemaTypeHelper;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.html.HtmlTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExcelUtilities {

	/**
	 * Upper bound on the characters in one cell's text; checkSizeForCell rejects longer values
	 * before any change is made to the tree.
	 */
	private static final int MAX_CELL_SIZE = 32767;
	private static final String NAMESPACE_URI_EXCEL_2003_XML = "http://schemas.microsoft.com/office/excel/2003/xml";
	private static final String NAMESPACE_URI_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Suffix that setDuration appends to a cell's style ID; the derived style it names carries a
	 * two-decimal number format.
	 */
	private static final String STYLE_NUMBER_2 = "sPolarionNumber2";
	/**
	 * Suffixes used by setDateTime, setDateOnly and setTimeOnly, each paired with one of the
	 * NUMBER_FORMAT_TYPE names below, which becomes the derived style's ss:Format.
	 */
	private static final String STYLE_DATE_TIME = "sCydeviaDateTime";
	private static final String STYLE_DATE_ONLY = "sCydeviaDateOnly";
	private static final String STYLE_TIME_ONLY = "sCydeviaTimeOnly";
	private static final String NUMBER_FORMAT_TYPE_GENERAL_DATE = "General Date";
	private static final String NUMBER_FORMAT_TYPE_SHORT_DATE = "Short Date";
	private static final String NUMBER_FORMAT_TYPE_SHORT_TIME = "Short Time";
	/**
	 * Style ID that setFormatedContent gives to a cell without a style; the style is created on
	 * demand with text wrapping on.
	 */
	private static final String TEXT_STYLE = "sCydeviaText";
	
	/**
	 * Serializes into memory, rewrites line-break markers and returns the whole result as bytes in
	 * the same charset; a null charset means UTF-8. Any failure, including an unknown charset
	 * name, is rethrown as a RuntimeException.
	 */
	public static InputStream writeDocument(Object excelDocument, String charset, INodeDelegate node) {
		if (charset == null) { charset = "UTF-8"; }

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			node.writeDocument(excelDocument, baos, charset);
			String str = new String(baos.toByteArray(), charset);
			// A <BR/>, <BR /> or <br/> followed by CRLF collapses to one <BR/>, so the CRLF
			// written after the tag is dropped and not doubled by the line feed added next; the
			// lowercase form also becomes uppercase here.
			str = str.replaceAll("<BR */>\r\n", "<BR/>");
			str = str.replaceAll("<br */>\r\n", "<BR/>");
			// Every remaining <BR/>, whether or not a CRLF followed it, becomes the &#10;
			// reference; readDocument turns it back.
			str = str.replaceAll("<BR/>", "&#10;" );
			return new ByteArrayInputStream(str.getBytes(charset));
		} catch (Exception e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}
	
	/**
	 * Buffers the full document in memory first, then copies it to out; an IOException from the
	 * copy becomes a RuntimeException.
	 */
	public static void writeDocument(Object excelDocument, String charset, OutputStream out, INodeDelegate node) {
		InputStream in = writeDocument(excelDocument, charset, node);
		try {
			StreamUtils.copy(in, out);
		} catch (IOException e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		} 
	}

	/**
	 * Decodes the bytes as UTF-8, whatever charset was used to write them, and turns each &#10;
	 * into <BR/> before the delegate parses the text, so line breaks reach the tree as BR markers.
	 */
	public static Object readDocument(InputStream inputStream, INodeDelegate node) {
		try {
			byte[] bytes = StreamUtils.suckStreamThenClose(inputStream);
			String str = new String(bytes, "UTF-8");
			str = str.replaceAll("&#10;", "<BR/>");
			return node.parseDocument(str);
		} catch (Exception e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}
	
	/**
	 * Clears element, then writes text through createSafeTextNode; a null text leaves element
	 * empty.
	 */
	public static void setElementText(Object element, String text, INodeDelegate node) {
		node.removeAllChildren(element);
		createSafeTextNode(element, text, node);
	}
	
	/**
	 * Sets the text contained in the given element.
	 * If newline characters or tab characters are found then carriage returns
	 * are removed and the text is written as a CDATA section so the characters
	 * are preserved.
	 */
	public static void createSafeTextNode(Object parent, String valueStr, INodeDelegate node) {
		if (valueStr == null) {
			return;
		}
		
		boolean cdata = false;
		// indexOf returns -1 when a character is absent, so the sum is -3 only if none of CR, LF
		// or tab occurs; for "a\nb" it is -1+1-1 = -1, which selects CDATA.
		if (valueStr.indexOf(0x0D)+valueStr.indexOf(0x0A)+valueStr.indexOf(0x09) > -3) {
			valueStr = valueStr.replaceAll("\r", "");
			cdata = true;
		}
		node.setContainedText(parent, valueStr, cdata);
	}

	/**
	 * Shorthand that stores the value with ss:Type String.
	 */
	public static void setSimpleContent(Object cellEl, String strValue, INodeDelegate node) {
		setSimpleContent(cellEl, strValue, "String", node);
	}

	/**
	 * Stores the value as a Number, then points the cell at a style derived from its current one
	 * that formats numbers with two decimals.
	 */
	public static void setDuration(Object cellEl, String strValue, INodeDelegate node) {
		setSimpleContent(cellEl, strValue, "Number", node);
		
		String origStyleId = node.getAttributeValue(cellEl, "ss:StyleID", null);
		// The suffix check keeps the style from being appended twice. For example, "s21" becomes
		// "s21sCydeviaNumber2", and a later call leaves it unchanged.
		if (origStyleId == null || !origStyleId.endsWith(STYLE_NUMBER_2)) {
			String styleId = (origStyleId!=null)?(origStyleId+STYLE_NUMBER_2):STYLE_NUMBER_2;
			node.setAttribute(cellEl, "ss:StyleID", styleId);
			// Another cell with the same base style may already have created the derived style;
			// only when it is missing is it built, copying the base style so its other settings
			// are kept.
			Object styleEl = findStyleNode(node.getOwnerDocument(cellEl), styleId, node);
			if (styleEl == null) {
				styleEl = createStyleNode(node.getOwnerDocument(cellEl), styleId, origStyleId, node);
				Object numberFormatEl = node.getContainedElement(styleEl, "NumberFormat");
				// A copied base style may already hold a NumberFormat; it is reused and its format
				// overwritten.
				if (numberFormatEl == null) {
					numberFormatEl = node.createChild(styleEl, "NumberFormat");
				}
				node.setAttribute(numberFormatEl, "ss:Format", "0.00");
			}
		}
	}

	/**
	 * Stores a full date and time with the General Date format.
	 */
	public static void setDateTime(Object cellEl, Date date, INodeDelegate node) {
		setDate(cellEl, date, NUMBER_FORMAT_TYPE_GENERAL_DATE, STYLE_DATE_TIME, node);
	}

	public static void setDateOnly(Object cellEl, DateOnly dateOnly, INodeDelegate node) {
		// A null DateOnly is passed on as a null Date, which removes the cell's value while the
		// style is still applied.
		Date date = dateOnly!=null?dateOnly.getDate():null;
		setDate(cellEl, date, NUMBER_FORMAT_TYPE_SHORT_DATE, STYLE_DATE_ONLY, node);
	}

	public static void setTimeOnly(Object cellEl, TimeOnly timeOnly, INodeDelegate node) {
		Date date = timeOnly!=null?timeOnly.getDate():null;
		setDate(cellEl, date, NUMBER_FORMAT_TYPE_SHORT_TIME, STYLE_TIME_ONLY, node);
	}
	
	/**
	 * Formats date with XMLSchemaTypeHelper.DATE_TIME_FORMAT into a DateTime cell, then derives
	 * the style with styleName as the suffix and numberFormat as ss:Format; the style is applied
	 * even when date is null.
	 */
	public static void setDate(Object cellEl, Date date, String numberFormat, String styleName, INodeDelegate node) {
		String strValue = null;
		if (date != null) {
			strValue = XMLSchemaTypeHelper.DATE_TIME_FORMAT.format(date);
		}
		setSimpleContent(cellEl, strValue, "DateTime" , node);
		
		String origStyleId = node.getAttributeValue(cellEl, "ss:StyleID", null);
		// The same derivation as in setDuration, but keyed by styleName. For example, "s21"
		// becomes "s21sCydeviaDateOnly".
		if (origStyleId == null || !origStyleId.endsWith(styleName)) {
			String styleId = (origStyleId!=null)?(origStyleId+styleName):styleName;
			node.setAttribute(cellEl, "ss:StyleID", styleId);
			Object styleEl = findStyleNode(node.getOwnerDocument(cellEl), styleId, node);
			if (styleEl == null) {
				styleEl = createStyleNode(node.getOwnerDocument(cellEl), styleId, origStyleId, node);
				Object numberFormatEl = node.getContainedElement(styleEl, "NumberFormat");
				if (numberFormatEl == null) {
					numberFormatEl = node.createChild(styleEl, "NumberFormat");
				}
				node.setAttribute(numberFormatEl, "ss:Format", numberFormat);
			}
		}
	}

	/**
	 * Adds a Style with ID newStyleId to the first Styles element, so a document without one fails
	 * at get(0). When baseStyleId names an existing style, a deep copy of it is used so its fonts,
	 * alignment and other settings carry over; otherwise the new style starts empty. The caller
	 * then adds or updates its NumberFormat.
	 */
	@SuppressWarnings("unchecked")
	private static Object createStyleNode(Object doc, String newStyleId, String baseStyleId, INodeDelegate node) {
		List stylesNodes = node.getElementsByTagName(doc, "Styles");
		Object stylesEl = stylesNodes.get(0);
		
		Object styleEl = null;
		if (baseStyleId != null) {
			Object baseStyleEl = findStyleNode(doc, baseStyleId, node);
			if (baseStyleEl != null) {
				styleEl = node.cloneDeep(baseStyleEl, stylesEl);
			}
		}
		if (styleEl == null) {
			styleEl = node.createChild(stylesEl, "Style");
		}
		// Overwrites the ss:ID copied from the base style, so the copy does not repeat the base
		// ID.
		node.setAttribute(styleEl, "ss:ID", newStyleId);
		return styleEl;
	}

	/**
	 * Scans every Styles element in document order and returns the first Style whose ss:ID equals
	 * styleId, or null; styleId must not be null.
	 */
	@SuppressWarnings("unchecked")
	private static Object findStyleNode(Object excelDocument, String styleId, INodeDelegate node) {
		List stylesNodes = node.getElementsByTagName(excelDocument, "Styles");	
		for (int i = 0; i < stylesNodes.size(); i++) {
			Object stylesNode = stylesNodes.get(i);
			List styleNodes = node.getElementsByTagName(stylesNode, "Style");
			for (int j = 0; j < styleNodes.size(); j++) {
				Object styleNode = styleNodes.get(j);
				if (styleId.equals(node.getAttribute(styleNode, "ss:ID"))) {
					return styleNode;
				}
			}
		}
		return null;
	}

	/**
	 * Writes strValue into the cell's ss:Data child, with ss:Type set only when setType is
	 * non-null. An unprefixed Data child is always removed first, and a null strValue also removes
	 * ss:Data, leaving the cell with no value. Text that is too long throws
	 * ExcelLimitExceededException before anything changes.
	 */
	public static void setSimpleContent(Object cellEl, String strValue, String setType, INodeDelegate node) {
		checkSizeForCell(strValue);
		
		node.getOwnerDocument(cellEl);
		
		Object dataEl = node.getContainedElement(cellEl, "Data");
		if (dataEl != null) {
			node.removeChild(cellEl, dataEl);
		}
		
		dataEl = node.getContainedElement(cellEl, "ss:Data");
		if (strValue == null) {
			if (dataEl != null) {
				node.removeChild(cellEl, dataEl);
			}
		} else {
			if (dataEl == null) {
				dataEl = node.createChild(cellEl, "ss:Data");
			}
			if (setType != null) {
				node.setAttribute(dataEl, "ss:Type", setType);
			}
			// Gives the data element the HTML 4.0 default namespace, the same value
			// setFormatedContent writes.
			node.setAttribute(dataEl, "xmlns",  "http://www.w3.org/TR/REC-html40");
			setElementText(dataEl, strValue, node);
		}
	}
	
	/**
	 * Prefixes three spaces per level, so level 2 with "Task" stores six spaces and then "Task". A
	 * level of zero or less, or a null value, is stored unchanged.
	 */
	public static void setIndentedContent(Object cellEl, String strValue, int level, INodeDelegate node) {
		if (level > 0 && strValue != null) {
			StringBuffer buff = new StringBuffer();
			for (int i=0; i<level; i++) {
				buff.append("   ");
			}
			strValue = buff.append(strValue).toString();
		}
		setSimpleContent(cellEl, strValue, "String", node);
	}

	/**
	 * Stores HTML as rich text in the cell, leaving the tree untouched when the HTML rebuilt from
	 * the cell already equals strValue. A cell without a style ID gets TEXT_STYLE; its Style, with
	 * wrap text on, is created the first time it is needed and, as in createStyleNode, needs a
	 * Styles element.
	 */
	public static void setFormatedContent(Object cellEl, String strValue, INodeDelegate node) {
		checkSizeForCell(strValue);
		// The cell itself is walked here; excel2html descends through its data element to the same
		// text.
		String old = getFormattedContent(cellEl, node);
		if (old != null && old.equals(strValue)) {
			return;
		}
		
		Object excelDocument = node.getOwnerDocument(cellEl);
		
		String styleID = node.getAttribute(cellEl, "ss:StyleID");
		if (styleID == null || styleID.length() == 0) {
			styleID = TEXT_STYLE;
			Object styleNode = findStyleNode(excelDocument, styleID, node);
			if (styleNode == null) {
				List stylesNodes = node.getElementsByTagName(excelDocument, "Styles");
				Object styles = stylesNodes.get(0);
				
				Object textStyle = node.createChild(styles, "Style");
				node.setAttribute(textStyle, "ss:ID", TEXT_STYLE);

				Object textAlignment = node.createChild(textStyle, "Alignment");
				node.setAttribute(textAlignment, "ss:WrapText", "1");
			}
			node.setAttribute(cellEl, "ss:StyleID", styleID);
		}

		// Net effect: an existing ss:Data is kept; otherwise any unprefixed Data is removed and a
		// fresh ss:Data is created in its place.
		Object dataEl = node.getContainedElement(cellEl, "ss:Data");
		boolean notssdata = false;
		if (dataEl == null) {
			notssdata = true;
			dataEl = node.getContainedElement(cellEl, "Data");
		}
		if (dataEl == null) {
			dataEl = node.createChild(cellEl, "ss:Data");
		}
		if (notssdata) {
			node.removeChild(cellEl, dataEl);
			dataEl = node.createChild(cellEl, "ss:Data");
		}

		node.setAttribute(dataEl, "ss:Type", "String");
		node.setAttribute(dataEl, "xmlns",  "http://www.w3.org/TR/REC-html40");
		// Old content is cleared so the builder appends into an empty element.
		node.removeAllChildren(dataEl);
		HtmlTransformer.transformHtml(new ExcelFormattedTextBuilder(dataEl, node), strValue);
	}
	
    /**
     * Rebuilds HTML from the subtree, trims it, decodes the three entities that excel2html escaped
     * and drops one trailing <BR/>; a null element gives null. Example: a B element holding "a<b"
     * yields "<b>a<b</b>".
     */
    public static String getFormattedContent(Object dataEl, INodeDelegate node) {
    	if (dataEl == null) {
    		return null;
    	}
    	
    	StringBuilder buffer = new StringBuilder();
    	excel2html(dataEl, buffer, node);
    	
    	String html = buffer.toString().trim();
    	html = html.replaceAll("&gt;", ">");
    	html = html.replaceAll("&lt;", "<");
    	// &amp; is decoded last so that "&amp;lt;" yields the literal "&lt;" rather than "<".
    	html = html.replaceAll("&amp;", "&");
    	// Only one trailing break is removed, so "x<BR/><BR/>" becomes "x<BR/>".
    	if (html.endsWith("<BR/>")) {
    		html = html.substring(0, html.length() - "<BR/>".length());
    	}
    	return html;
    }
    
    @SuppressWarnings("unchecked")
	private static void excel2html(Object element, StringBuilder html, INodeDelegate node) {
    	if (node.getChildren(element).isEmpty()) {
            String plain = node.getContainedText(element, false);
            html.append(escapeForHTMLTextNode(plain));
    	} else {
	    	for (Object child : node.getChildren(element)) {
		    	if (node.isElementNode(child)) {
		    		String name = node.getTagName(child);
		    		if (name.equals("B") || name.equals("html:B")) {
		    			html.append("<b>");
		    			excel2html(child, html, node);
		    			html.append("</b>");
		    		} else if (name.equals("I") || name.equals("html:I")) {
		    			html.append("<i>");
		    			excel2html(child, html, node);
		    			html.append("</i>");
		    		} else if (name.equals("U") || name.equals("html:U")) {
		    			html.append("<u>");
		    			excel2html(child, html, node);
		    			html.append("</u>");
		    		} else if (name.equals("Font") || name.equals("html:Font")) {
		    			// Each prefixed attribute wins over its unprefixed form; an empty value
		    			// falls back to the unprefixed name.
		    			String color = getAttribute(child, node, "html:Color", "Color");
		    			String face = getAttribute(child, node, "html:Face", "Face");
		    			if (color != null || face != null) {
		    				html.append("<font");
		    				if (color != null) { html.append(" color=\"" + escapeForHTMLAttribute(color) + "\""); }
		    				if (face != null) { html.append(" face=\"" + escapeForHTMLAttribute(face) + "\""); }
		    				html.append(">");
		    				excel2html(child, html, node);
		    				html.append("</font>");
		    			} else {
		    				excel2html(child, html, node);
		    			}
		    		} else if (name.equals("BR") || name.equals("html:BR")) {
		    			html.append("<BR/>");
		    		} else {
		    			excel2html(child, html, node);
		    		}
		    	} else {
		            String plain = node.getContainedText(child, false);
		            html.append(escapeForHTMLTextNode(plain));
		    	}
	    	}
    	}
    }
    
    /**
     * Escapes only <, > and &; null becomes an empty string.
     */
    private static String escapeForHTMLTextNode(String s) {
    	if (s == null) { return ""; }
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch(c) {
	    		case '<':
	    			sb.append("&lt;"); break;
	    		case '>':
	    			sb.append("&gt;"); break;
	    		case '&':
	    			sb.append("&amp;"); break;
	    		default:
	    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Also escapes double and single quotes, because the result is placed inside a double-quoted
     * attribute value.
     */
    private static String escapeForHTMLAttribute(String s) {
    	if (s == null) { return ""; }
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch(c) {
	    		case '<':
	    			sb.append("&lt;"); break;
	    		case '>':
	    			sb.append("&gt;"); break;
	    		case '&':
	    			sb.append("&amp;"); break;
	    		case '"':
	    			sb.append("&quot;"); break;
	    		case '\'':
	    			sb.append("&#39;"); break;
	    		default:
	    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Returns the first value, trying names in order, that ObjectUtils.emptyString does not
     * reject, or null if there is none.
     */
    private static String getAttribute(Object element, INodeDelegate node, String ... names) {
    	for (String name : names) {
    		String value = node.getAttribute(element, name);
    		if (!ObjectUtils.emptyString(value)) {
    			return value;
    		}
    	}
    	return null;
    }
    
    /**
     * Deletes <BR/> and <BR /> markers with any number of spaces before the slash; the match is
     * case-sensitive, so <br/> stays.
     */
    public static String removeLineBreaks(String in) {
    	if (in == null) { return null; }
    	return in.replaceAll("<BR */>", "");
    }
    
    /**
     * Removes one XML map. With exactly one MapInfo, that MapInfo is removed whatever tagName is;
     * with none, nothing happens; with several, only the first whose schema declares an element
     * named tagName is removed.
     */
    @SuppressWarnings("unchecked")
    public static void removeXmlMapping(Object doc, String tagName, INodeDelegate node) {
    	// The workbook declares the Excel 2003 XML namespace; its MapInfo elements hold the XML maps.
    	String prefixX2 = node.findPrefixForNamespace(doc, NAMESPACE_URI_EXCEL_2003_XML);
    	Object root = node.getRootElement(doc);

    	List mapInfoEls = node.getContainedElements(root, prefixX2+":MapInfo");
    	if (mapInfoEls.size() == 1) {
    		node.removeNodes(mapInfoEls);
    		
    	} else {
    		// Each MapInfo contains an xsd:Schema whose xsd:element entries name the mapped elements;
    		// remove the first MapInfo that maps the given tag name.
        	String prefixXSD = node.findPrefixForNamespace(doc, NAMESPACE_URI_XML_SCHEMA);
        	
	    	for (Object mapInfoEl : mapInfoEls) {
	    		Object schemaEl = node.getContainedElement(mapInfoEl, prefixXSD+":Schema");
	    		if (schemaEl != null) {
	    			List elementEls = node.getElementsByTagName(schemaEl, prefixXSD+":element");
	    			for (Object element : elementEls) {
	    				if (tagName.equals(node.getAttribute(element, "name"))) {
	    					node.removeNodes(Collections.singletonList(mapInfoEl));
	    					return;
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Null passes; only text longer than MAX_CELL_SIZE characters throws, so a value of exactly
     * that length is accepted.
     */
    private static void checkSizeForCell(String text) {
    	if (text != null && text.length() > MAX_CELL_SIZE) {
    		throw ExcelLimitExceededException.createCellSizeException(text);
    	}
    }
}
