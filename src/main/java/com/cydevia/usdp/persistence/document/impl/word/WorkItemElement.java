/*
 * Wraps one "workitem" element of a Word XML tree and reads and writes its fields, custom fields,
 * comments and work records, doing all tree access through the INodeDelegate it holds. The static
 * finders wrap each "workitem" element they find and match them by the trimmed text of their "id"
 * child. Instance methods find a field as the first element of a given tag under the workitem.
 * Plain values come from a recursive text walk and formatted values from an XSLT transform to
 * HTML. Writes go through WordHelper, or build new paragraph subtrees in a "customFields" or
 * "comments" section that is created on first use.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.WorkRecords;
import com.cydevia.usdp.persistence.document.impl.XSLTHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkItemElement {
	private static final String W_INSTRTEXT = "w:instrText";
	private static final String W_FLDDATA = "w:fldData";
	private static final String W_TYPE_ATTRIBUTE_KEY = "w:type";
	private static final String WORD_COMMENT_ANNOTATION_TYPE = "Word.Comment";
	private static final String AML_ANNOTATION_ELEMENT = "aml:annotation";
	/**
	 * Logs under WordDocument's category, so messages from this class appear there.
	 */
	private static final Logger log = Logger.getLogger(WordDocument.class);
	/**
	 * Every read, search and edit of the tree goes through this delegate; the element objects are
	 * opaque to this class.
	 */
	private final INodeDelegate node;
	private final String locationPath;
	private Object workitem;
	
	/**
	 * Wraps each workitem in the order the delegate returns them and returns the first whose id
	 * equals the given one. It returns null after a warning when none matches, and also when
	 * anything throws: a null id, for example, fails inside the loop and ends in the catch.
	 */
	public static WorkItemElement getWorkItem(INodeDelegate node, String id, Object doc, String locationPath) {
		try {
			List /*<Element>*/ workitems = node.getElementsByTagName(doc, "workitem");
			for (int i=0; i < workitems.size(); i++) {
				Object workitemObject = workitems.get(i);
				WorkItemElement workItem  = new WorkItemElement(node, workitemObject, locationPath);
				if (id.equals(workItem.getId())) {
					return workItem;
				} 
			} 
			log.warn("workitem element not found:"+id);
			return null;
		} catch (Exception e) {
			log.warn("workitem element not found:"+id, e);
		}
		
		return null;
	}
	
	/**
	 * The map keeps document order. Workitems whose id fails isValidId are left out. With ids A,
	 * B, A the map holds A mapped to the third element, still in first position, and B; A is also
	 * added to duplicateIds, which must be mutable whenever duplicates can occur.
	 */
	public static Map/*<String, WorkItemElement>*/ getWorkitemElements(INodeDelegate node, Object doc, String locationPath, Set/*<String>*/ duplicateIds) {
		List /*<Object>*/ workitemEls = node.getElementsByTagName(doc, "workitem");
		Map workitemElements = new LinkedHashMap();
		for (int i=0; i < workitemEls.size(); i++) {
			Object workitemEl = workitemEls.get(i); 
			WorkItemElement workItem = new WorkItemElement(node, workitemEl, locationPath);
			String wid = workItem.getId();
			
			if (DocumentsImplUtils.isValidId(wid) ) {
				if (workitemElements.put(wid, workItem) != null) {
					duplicateIds.add(wid);
				}
			}
			
		}
		return workitemElements;
	}
	
	public WorkItemElement(INodeDelegate node, Object workitem, String locationPath) {
		this.node = node;
		this.workitem = workitem;
		this.locationPath = locationPath;
	}
	
	/**
	 * getValue has already trimmed the text, so an id of only spaces becomes "" here and is
	 * returned as null.
	 */
	public String getId() {
		String value = getValue("id");
		if (value != null && value.length() == 0) {
			value = null;
		}
		return value;
	}

	
	public Object getWorkitemElement() {
		return workitem;
	}

	/**
	 * Returns the first element the delegate finds under the workitem for this tag, or null; later
	 * elements of the same tag are never seen by the getters and setters.
	 */
	public Object getElement(String key) {
		List elements = node.getElementsByTagName(workitem, key);
		if (elements.size() > 0) {
			return elements.get(0);
		}
		return null;
	}
	
	/**
	 * Returns null when the element is missing and "" when it exists but holds no text; the text
	 * is trimmed, unlike getCustomValue.
	 */
	public String getValue(String key) {
		Object element = getElement(key);
		if (element != null) {
			String str = getPlainText(element);
			if (str != null) {
				str = str.trim();
			}
			if (log.isDebugEnabled()) {
				log.debug("getValue : "+key+" = "+str);
			}
			return str;
		} 
		if (log.isDebugEnabled()) {
			log.debug("getValue(key): Object not found for key:"+key);
		}
		return null;
	}

	/**
	 * An unnamed "custom" element gets the key "custom_N", where N counts only unnamed elements,
	 * in order. For example, unnamed, named "x", unnamed gives custom_1, x, custom_2. getCustomIds
	 * uses the same numbering, so both must change together; a name is matched in the consolidated
	 * form that getCustomIds hands on.
	 */
	public Object getCustomElement(String key) {

		Iterator iterator =  node.getElementsByTagName(workitem, "custom").iterator();
		int i = 0;
		while (iterator.hasNext()) {
			Object element = iterator.next();
			
			String cName = node.getAttribute(element, "name");
			if (cName == null) {
				// The counter advances only for unnamed elements, so named ones do not shift the
				// custom_N numbers.
				cName = "custom_"+ (++i);
			}
			
			if (key.equals(DocumentsImplUtils.consolideCustomKey(cName))) {
				return element;
			} 
		}
		return null;
	}

	
	/**
	 * The text is returned untrimmed, so setCustomValue compares against the raw text.
	 */
	public String getCustomValue(String key) {
		Object element = getCustomElement(key);
		if (element != null) {
			String str = getPlainText(element);
			if (log.isDebugEnabled()) {
				log.debug("getCustomValue : "+key+" = "+str);
			}
			return str;
		}

		if (log.isDebugEnabled()) {
			log.debug("getCustomValue(String key): Object not found for key:"+key);
		}
		return null;
	}

	/**
	 * Converts the custom element to HTML through the XSLT path; the trouble flag is dropped and
	 * any checked exception is rethrown as a RuntimeException.
	 */
	public Text getCustomValueMultiline(String key) {
		Object element = getCustomElement(key);
		if (element != null) {
			FormatedText formatted;
			try {
				formatted = getFormatedText(element);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Text result = Text.html(formatted.getText());
			if (log.isDebugEnabled()) {
				log.debug("getCustomValueMultiline : "+key+" = "+result.getContent());
			}
			return result;
		}

		if (log.isDebugEnabled()) {
			log.debug("getCustomValueMultiline(String key): Object not found for key:"+key);
		}
		return null;
	}
	
	
	/**
	 * A null value is never treated as unchanged, so it always reaches the write step. If the
	 * element is missing, createField is used, which does nothing for a null or blank value. The
	 * old value is trimmed, so setting "a " over "a" still writes.
	 */
	public void setValue(String key, String value){
		if (log.isDebugEnabled()) {
			log.debug("setValue:" + key + " to:" + value);
		}
		String oldValue = getValue(key);
		if (value != null && value.equals(oldValue)) {
			if (log.isDebugEnabled()) {
				log.debug("-- value unchanged");
			}

			return;
		}

		Object element = getElement(key);
		if (element == null) {
			createField(key, value);
			return;
		} 
		
		WordHelper.setSimpleText(node, element, value);

	}
	
	/**
	 * Compares against the untrimmed custom text. A missing element with an empty value is a
	 * no-op; otherwise a missing element is created first. formatted chooses between the formatted
	 * writer, which gets the resolver, and the plain writer.
	 */
	public void setCustomValue(String key, String value, URIResolver uriResolver, boolean formatted){
		if (log.isDebugEnabled()) {
			log.debug("setCustomValue:" + key + " to:" + value+" formatted:"+formatted);
		}
		String oldValue = getCustomValue(key);
		if (value != null && value.equals(oldValue)) {
			if (log.isDebugEnabled()) {
				log.debug("-- value unchanged");
			}

			return;
		}

		Object element = getCustomElement(key);
		if (element == null) {
			if (ObjectUtils.emptyString(value)) {
				return;
			}
			// The new element's name is the key as given, while getCustomElement compares the
			// consolidated name, so a later lookup finds it only when the key is already in
			// consolidated form.
			element = createCustomField(key);
		}
		if (formatted) {
			WordHelper.setFormattedText(node, element, value, uriResolver);
		} else {
			WordHelper.setSimpleText(node, element, value);
		}
	
	}
	
	/**
	 * Word comment annotations, field data and field instruction text are skipped with their nested
	 * content, so comments and field codes stay out of the plain value. Each child's nested text is
	 * appended before the child's own text.
	 */
	public String getPlainText(Object element) {
		StringBuffer stringBuffer = new StringBuffer();
		List /*<Object>*/ nodeList = node.getContainedElements(element, null);
		
		for (int i=0; i < nodeList.size(); i++) {
			Object elem = nodeList.get(i);
			
			String name = node.getTagName(elem);
			// An aml:annotation is skipped only when its w:type is Word.Comment; annotations of
			// other types, such as bookmarks, are still walked.
			if (!(name.equals(AML_ANNOTATION_ELEMENT) && WORD_COMMENT_ANNOTATION_TYPE.equals(node.getAttribute(elem, W_TYPE_ATTRIBUTE_KEY))) && !name.equals(W_FLDDATA) && !name.equals(W_INSTRTEXT)) {
				// Recurses once per nesting level, so very deep markup means deep recursion.
				stringBuffer.append(getPlainText(elem));
				stringBuffer.append(getContainedText(node, elem));
			}

		}
		
		return stringBuffer.toString();
	}
	
	public static String getContainedText(INodeDelegate node, Object elem) {
		return node.getContainedText(elem, false);
	}

	/**
	 * Any failure to read the old value is swallowed and counts as no old value, so the write then
	 * always happens. The old text is built with a null revision, so the incoming value is also
	 * compared after its image URLs lose their revision. A missing element only logs a warning;
	 * unlike setValue, no field is created.
	 */
	public void setFormatedValue(String key, String value) {
		MeasureTime measureTime = new MeasureTime();

		FormatedText oldtext = null;
		try {
			oldtext = getFormatedValue(key);
		}
		catch (Exception e) {
		}
		String oldValue = null; 
		if (oldtext != null) {
			oldValue = oldtext.getText();
		}
		
		if (value != null && oldValue != null) {
			if (value.equals(oldValue)) {
				return;
			}
			String valueWithoutRevision = WordDocument.removeRevisionFromImgURL(value);
			if (valueWithoutRevision.equals(oldValue)) {
				return;
			}
			
		}

		Object element = getElement(key);

		if (element == null) {
			if (log.isWarnEnabled()) {
				log.warn("cannot save field:" + key + ". Object not found!");
			}
			return;
		}
		
		WordHelper.setFormattedText(node, element, value);

		if (log.isDebugEnabled()) {
			log.debug(" -- setFormatedValue TOOK " + measureTime);
		}
	}
	
	/**
	 * Unlike setFormatedValue, there is no unchanged check: the description is rewritten on every
	 * call, using the resolver.
	 */
	public void setFormatedDescription(String value, URIResolver uriResolver) {
		MeasureTime measureTime = new MeasureTime();

		Object element = getElement("description");
		if (element == null) {
			if (log.isWarnEnabled()) {
				log.warn("cannot save field:description. Object not found!");
			}
			return;
		} 
		WordHelper.setFormattedText(node, element, value, uriResolver);

		if (log.isDebugEnabled()) {
			log.debug(" -- setFormatedValue TOOK " + measureTime);
		}

	}
	  


	public FormatedText getFormatedValue(String key) throws Exception {
		return getFormatedValue(key, null);
	}
	
	public FormatedText getFormatedValue(String key, String revision) throws Exception {
		Object element = getElement(key);
		if (element != null) {
			return getFormatedText(element, revision);
		}
		return null; 
	}

	public FormatedText getFormatedText(Object element) throws Exception {
		return getFormatedText(element, null);
	}
	
	/**
	 * Exports the element into a fresh DOM document and copies every prefixed namespace
	 * declaration from it and its ancestors onto the exported root, so prefixed names still
	 * resolve outside the original tree. It then applies the Word-to-HTML style sheet, serialises
	 * the result's top-level children and normalises the markup with string replacements.
	 */
	public FormatedText getFormatedText(Object element, String revision) throws Exception {
		Document document = DOMHelper.createDocument();
		Element imported = (Element)this.node.exportAsDOMNode(document, element);
		
		// The element's declarations go in first and each ancestor's then overwrite them, so for a
		// prefix declared at several levels the outermost value is the one copied.
		Map namespaces = readNamespaces(element);
		Iterator iter = namespaces.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String name = (String)entry.getKey();
			String value = (String)entry.getValue();
			imported.setAttribute(name, value);
		}
		
		XSLTHelper xslt = XSLTHelper.getInstance();
		Document transformed = xslt.apply(xslt.getFromWordStyle(), document, null);
		
		//contents
	    StringBuffer buffer = new StringBuffer();
	
	    boolean trouble = false;
	    Element root = transformed.getDocumentElement();
	    NodeList nodeList = root.getChildNodes();
	    int len = nodeList.getLength();
	    for (int i = 0; i < len; i++)
	    {
	      Node child = nodeList.item(i);
	      // Only a "trouble" element that is the last child is read as the flag; one anywhere else
	      // is serialised as content.
	      if (i+1 == len && child.getNodeName().equals("trouble"))
	      {
	        if (((Element)child).getAttribute("trouble").equals("true"))
	          trouble = true;
	      }
	      else
	      {
	        String nodeStr = DOMHelper.nodeToString(child);
	        buffer.append(nodeStr);
	      }
	    }
	    
	    String result = buffer.toString();

	    // Repeats because one pass can create a new match: "</ul></ul><ul><ul>" becomes
	    // "</ul><ul>", which the next pass removes, joining adjacent lists.
	    while (result.indexOf("</ul><ul>") != -1){
	    	result = result.replaceAll("</ul><ul>","");
	    }

	    // Real line breaks become "<br />" first, so the "<br/>" left afterwards comes only from
	    // paragraph marks. For "x<p/><p/>" that gives "x<br/><br/>", and the trailing pair is then
	    // cut, leaving "x".
	    result = result.replaceAll("<br/>","<br />");
	    result = result.replaceAll("<p */>","<br/>");
	    // Each tab becomes four non-breaking spaces and each space element becomes one, and any
	    // plain spaces right after them are dropped. The patterns match only empty tags without
	    // attributes.
	    result = result.replaceAll("<tab */> *","&nbsp;&nbsp;&nbsp;&nbsp;").replaceAll("<space */> *","&nbsp;");
	    // Only one trailing pair is removed; "<br/><br/><br/><br/>" at the end keeps its first
	    // two.
	    if (result.endsWith("<br/><br/>")) {
	    	result = result.substring(0, result.length() - "<br/><br/>".length());
	    }
		    
	    try { 
	    	String url = WordDocument.createImgUrlPrefix(locationPath,  revision );
		    result = result.replaceAll("wordml://", url);
		} catch (UnsupportedEncodingException e1) {
			// The encoding error from building the URL prefix is rethrown unchecked, so callers
			// see a RuntimeException.
			throw new RuntimeException(e1.getLocalizedMessage(), e1);
		}
		
	    return new FormatedText(result, trouble);
	}
	
	/**
	 * Holds the HTML produced by getFormatedText together with the trouble flag read from the
	 * transform's last child.
	 */
	public static class FormatedText {
		private String text;
		private boolean trouble;
		
		public FormatedText(String text, boolean trouble) {
			this.text = text;
			this.trouble = trouble;
		}
		
		
		public String getText() {
			return text;
		}
		
		public boolean hasTrouble() {
			return trouble;
		}
	}
	
	private Map readNamespaces(Object element) {
		Map namespaces = new HashMap();
		addNamespaces(element, namespaces);
		Object parent;
		// Walks up until the delegate reports no parent, collecting declarations at every level.
		while ((parent = this.node.getParent(element)) != null) {
			element = parent;
			addNamespaces(element, namespaces);
		}
		return namespaces;
	}
	private void addNamespaces(Object element, Map namespaces) {
		Map/*<String, String>*/ attributes = node.getAttributes(element);
		Iterator it = attributes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry/*<String, String>*/ entry = (Map.Entry/*<String, String>*/) it.next();
			String name = (String)entry.getKey();
			// Only prefixed declarations are copied; a default "xmlns" attribute does not match
			// this test.
			if (name.startsWith("xmlns:")) {
				namespaces.put(name, entry.getValue());
			}
		}
	}

	/**
	 * Appends a new section on every call; createOrGetCustomFieldsSection is the path that avoids
	 * duplicates.
	 */
	public Object createCustomFieldsSection() {
		return node.createChild(workitem, "customFields");
	}

	public Object getCustomFieldsSection() {
		return getElement("customFields");
	}
	
	public Object createOrGetCustomFieldsSection() {
		Object customFields = getCustomFieldsSection();
		if (customFields == null) {
			customFields = createCustomFieldsSection();
		}
		return customFields;
	}
	
	public Object createCommentsSection() {
		return node.createChild(workitem, "comments");
	}
	
	public Object createOrGetCommentsSection() {
		Object commentsEl = getElement("comments");
		if (commentsEl == null) {
			commentsEl = createCommentsSection();
		}
		return commentsEl;
	}
	
	public boolean hasCommentsSection() {
		if (getElement("comments") != null) {
			return true;
		}
		return false;
	}

	
	/**
	 * A null or blank comment creates nothing and returns null. Otherwise a header paragraph
	 * ("Comment added by", the author or "N/A", and " on " plus the date when one is given) goes
	 * directly into the comments section. A "comment" element follows it, holding a paragraph with
	 * a line break, and the comment is then written into that element as formatted text.
	 */
	public String createComment(String comment, String author,  String date) {
		if (comment == null || comment.trim().length() == 0) {
			return null;
		}
		Object comments = createOrGetCommentsSection();
		
		//p
		//  pPr
		//    spacing(w:before)=100
		//  run
		//    rpr
		//      b
		//  run
		//    rpr = rpr with b, i
		//    t = author or "N/A"
		
		Object p1 = node.createChild(comments, "w:p");
		Object pPr1  = node.createChild(p1, "w:pPr");
		Object spacing = node.createChild(pPr1, "w:spacing");
		node.setAttribute(spacing, "w:before", "100");
		WordHelper.addDefaultRunProperties(node, pPr1);
		Object r1 = node.createChild(p1, "w:r");
		Object rPr1 = WordHelper.addDefaultRunProperties(node, r1);
		node.createChild(rPr1, "w:b");
		Object t1 = node.createChild(r1, "w:t");
		node.setContainedText(t1, "Comment added by ", false);
		
		Object r2 = node.createChild(p1, "w:r");
		Object rPr2 = WordHelper.addDefaultRunProperties(node, r2);
		node.createChild(rPr2, "w:b");
		node.createChild(rPr2, "w:i");
		Object t2 = node.createChild(r2, "w:t");
		String authorLabel = (author != null && author.trim().length() > 0) ? author :"N/A" ;
		node.setContainedText(t2, authorLabel, false);
		
		if (date != null && date.length() > 0) {
			Object r3 = node.createChild(p1, "w:r");
			Object rPr3 = WordHelper.addDefaultRunProperties(node, r3);
			node.createChild(rPr3, "w:b");
			Object t3 = node.createChild(r3, "w:t");
			String dateLabel = " on "+date;
			node.setContainedText(t3, dateLabel, false);
		}
		
		//comment=cid
		//w:p
		//  pPr => rPr with rFonts, font, sz
		Object commentEl = node.createChild(comments, "comment");
		Object p2 = node.createChild(commentEl, "w:p");
		Object pPr2 = node.createChild(p2, "w:pPr");
		WordHelper.addDefaultRunProperties(node, pPr2);
		//w:r
		//  rpr with rFonts, font, sz
		//  br
		//  text=""
		Object r4 = node.createChild(p2, "w:r");
		WordHelper.addDefaultRunProperties(node, r4);
		Object br = node.createChild(r4, "w:br");
		node.setAttribute(br, "w:type", "text-wrapping");
		node.setAttribute(br, "w:clear", "all");
		node.createChild(r4, "w:t");
		
		WordHelper.setFormattedText(node, commentEl, comment);
		if (log.isDebugEnabled()) {
			log.debug(comment);
		}
		// The author and created attributes are set only when present, so getComment may read no
		// author for such a comment.
		if (author != null && author.trim().length() > 0) {
			node.setAttribute(commentEl, "author", author);
		}
		if (date != null && date.length() > 0) {
			node.setAttribute(commentEl, "created", date);
		}
		
		// The id is the new count of comment elements; with two existing comments it is "3".
		// getComment uses it as a 1-based index, so removing a comment would shift the ids of
		// later ones.
		return String.valueOf(node.getElementsByTagName(comments,"comment").size() );
}
	
	
	/**
	 * The key serves as both the element name and the visible label.
	 */
	public Object createCustomField(String key) {
		Object customFieldsEl = createOrGetCustomFieldsSection();
		
		return createCustomField(node, customFieldsEl, key, key);
	}
	
	/**
	 * Appends a paragraph whose marks and runs use Arial at size 16; w:sz counts half-points, so
	 * this is 8 pt. The first run holds a line break and the bold text "label: ". It is followed
	 * by a "custom" element named key, which holds an empty run and text for the caller to fill.
	 * That custom element is returned.
	 */
	public static Object createCustomField(INodeDelegate node, Object customFieldsEl, String key, String label) {
		//p => pPr => rPr => rFonts, wx:font, sz, sz-cs
		Object p = node.createChild(customFieldsEl, "w:p");
		Object pPr = node.createChild(p, "w:pPr");
		Object rPr = node.createChild(pPr, "w:rPr");
		Object rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		Object font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		Object sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		Object szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		
		// r => br, then the bold label
		Object r = node.createChild(p, "w:r");
		rPr = node.createChild(r, "w:rPr");
		Object br = node.createChild(r,"w:br");
		node.setAttribute(br, "w:type","text-wrapping");
		node.setAttribute(br,"w:clear","all");
		
		rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		node.createChild(rPr,"w:b");
		szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		Object t = node.createChild(r, "w:t");
		node.setContainedText(t, label+ ": ", false );
		
		// This element is the one getCustomElement and getCustomIds find later by its name
		// attribute.
		Object customEl = node.createChild(p, "custom");
		r = node.createChild(customEl, "w:r");
		rPr = node.createChild(r, "w:rPr");
		rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		t = node.createChild(r, "w:t");
		
		node.setAttribute(customEl, "name", key);
		return customEl;
	}
	
	/**
	 * A null or blank value creates nothing and returns null. Otherwise it builds the same
	 * paragraph layout as createCustomField, but the value element's tag is the key itself and it
	 * is filled with the value at once. For example, ("priority", "High") gives a bold "priority:
	 * " label and a <priority> element holding "High", which getElement("priority") then finds.
	 */
	public Object createField(String key, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("There is no place for the field, create in custom field section:" + key);
		}
		Object customFields = createOrGetCustomFieldsSection();
		Object p = node.createChild(customFields, "w:p");
		Object pPr = node.createChild(p, "w:pPr");
		Object rPr = node.createChild(pPr, "w:rPr");
		Object rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		Object font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		Object sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		Object szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		
		// r => br, then the bold label
		Object r = node.createChild(p, "w:r");
		rPr = node.createChild(r, "w:rPr");
		Object br = node.createChild(r,"w:br");
		node.setAttribute(br, "w:type","text-wrapping");
		node.setAttribute(br,"w:clear","all");
		
		rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		node.createChild(rPr,"w:b");
		szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		Object t = node.createChild(r, "w:t");
		node.setContainedText(t, key+ ": ", false );
		
		// The key is used as a tag name here, so it must be a name the delegate accepts for an
		// element.
		Object fieldEl = node.createChild(p, key);
		r = node.createChild(fieldEl, "w:r");
		rPr = node.createChild(r, "w:rPr");
		rFonts = node.createChild(rPr,"w:rFonts");
		node.setAttribute(rFonts,"w:ascii","Arial");
		node.setAttribute(rFonts,"w:h-ansi","Arial");
		node.setAttribute(rFonts,"w:cs","Arial");
		font = node.createChild(rPr,"wx:font");
		node.setAttribute(font,"wx:val","Arial");
		sz = node.createChild(rPr,"w:sz");
		node.setAttribute(sz,"w:val","16");
		szcs = node.createChild(rPr,"w:sz-cs");
		node.setAttribute(szcs,"w:val","16");
		t = node.createChild(r, "w:t");
		node.setContainedText(t, value, false);
		
		return fieldEl;
	}
	
	/**
	 * Creates the comments section as a side effect if it is missing. The numbered ids "1" to n
	 * come first, then "native_" plus the aml:id of each Word comment annotation. Two comments and
	 * one annotation with aml:id 7 give "1", "2", "native_7".
	 */
	public Collection/*<String>*/ getCommentIds() {
		Object commentsEl = createOrGetCommentsSection(); 
		int commentsCount = node.getElementsByTagName(commentsEl, "comment").size();
		Collection ids = new ArrayList();
		for (int i=1; i <= commentsCount; i++) {
			ids.add(String.valueOf(i));
		}
		
		List /*<Object>*/ nodeList = node.getElementsByTagName(workitem, AML_ANNOTATION_ELEMENT);
		for (int i=0; i < nodeList.size(); i++) {
			Object elem = nodeList.get(i);
			
			if (WORD_COMMENT_ANNOTATION_TYPE.equals(node.getAttribute(elem, W_TYPE_ATTRIBUTE_KEY))) {
				ids.add("native_"+node.getAttribute(elem, "aml:id"));
			}
		}

	
		return ids;
	}

	public Map/*<String,Object>*/ getComment(String cid) {
		return getComment(cid, null);
	}
	
	/**
	 * The map holds "text", as HTML from getFormatedText, and "author". The comments section is
	 * created even on the native path. A native id returns null when no Word comment annotation
	 * has that aml:id.
	 */
	public Map/*<String,Object>*/ getComment(String cid, String revision) {
		Object commentsEl = createOrGetCommentsSection(); 
		Map comment = new HashMap();
		
		if (cid.startsWith("native_")) {//read native word comment
			cid = cid.substring("native_".length());
			StringBuffer text = new StringBuffer();

			List /*<Object>*/ nodeList = node.getElementsByTagName(workitem, AML_ANNOTATION_ELEMENT);
			Object commentEl = null;
			for (int i=0; i < nodeList.size(); i++) {
				Object elem = nodeList.get(i);
				
				if (WORD_COMMENT_ANNOTATION_TYPE.equals(node.getAttribute(elem, W_TYPE_ATTRIBUTE_KEY))) {
					String id = node.getAttribute(elem, "aml:id");
					if (id.equals(cid)) {
						commentEl = elem;
						break;
					}
				}
			}
			if (commentEl == null) {
				return null; 
			}
			
			try {
				FormatedText formatedText = getFormatedText(commentEl, revision);
				if (formatedText != null) {
					text.append(formatedText.getText());
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}			
			comment.put("text", text.toString());
			comment.put("author", node.getAttribute(commentEl, "aml:author"));
			return comment;
		} else {
			List commentEls = node.getElementsByTagName(commentsEl, "comment");
			// A non-numeric id throws NumberFormatException; 0 or a number above the comment count
			// makes the list lookup throw.
			int commentNumber = Integer.valueOf(cid).intValue();
			
			Object commentEl = commentEls.get(commentNumber-1);
			
			StringBuffer text = new StringBuffer();
			
			try {
				FormatedText formatedText = getFormatedText(commentEl, revision);
				if (formatedText != null) {
					text.append(formatedText.getText());
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}			
			
			comment.put("text", text.toString());
			comment.put("author", node.getAttribute(commentEl, "author"));
		}
		return comment;
	}
	
	  
	/**
	 * Must number unnamed elements exactly as getCustomElement does, so each id returned here
	 * resolves back to the same element.
	 */
	public String[] getCustomIds() {
		Collection customIds = new LinkedList();

		Iterator iterator =  node.getElementsByTagName(workitem, "custom").iterator();
		int i = 0;
		while (iterator.hasNext()) {
				Object element = iterator.next();
				
				String cName = node.getAttribute(element, "name");
				if (cName == null) {
					cName = "custom_"+ (++i);
				}
				
				customIds.add(DocumentsImplUtils.consolideCustomKey(cName));
		}
		
		return (String[])customIds.toArray(new String[customIds.size()]);
	}
	
	/**
	 * Bookmark-end annotations are collected first and removed in one call after the scan, so the
	 * list is not changed while it is being walked.
	 */
	public void clearBookmarkEnds() {
		List /*<Object>*/ toDelete = new ArrayList();
		List /*<Object>*/ annotations = node.getElementsByTagName(getWorkitemElement(), "aml:annotation");
		for (int i=0; i < annotations.size(); i++) {
			Object annotation = annotations.get(i);
			String type = node.getAttribute(annotation, "w:type");
			if (type != null && type.equals("Word.Bookmark.End")) {
				toDelete.add(annotation);
			}
		}
		node.removeNodes(toDelete);
		
	}
	
	/**
	 * Empties the comments section but leaves one empty paragraph in it. It then removes every
	 * aml:annotation under the workitem, of any type, not only Word comments.
	 */
	public void clearCommentsInJustCreated() {
		Object element = getWorkitemElement();
		Object commentsEl = node.getContainedElement(element, "comments");
		if (commentsEl != null) {
			node.removeAllChildren(commentsEl);
			node.createChild(commentsEl, "w:p");
		}
		node.removeNodes(node.getElementsByTagName(element, AML_ANNOTATION_ELEMENT));
	}

	/**
	 * Each picture is assumed to sit inside a run inside a paragraph; when its grandparent is a
	 * w:p, the whole paragraph is removed, including any other text it holds.
	 */
	public void clearImagesInJustCreated() {
		Object element = getWorkitemElement();
		List /*<Object>*/ pictNodes = node.getElementsByTagName(element, "w:pict");
		for (Iterator iter = pictNodes.iterator(); iter.hasNext();) {
			Object pict = iter.next();
			Object parentP = node.getParent(node.getParent(pict));
			if ("w:p".equals(node.getTagName(parentP))) {
				node.removeNodes(Collections.singletonList(parentP));
			}
		}
	}
	/**
	 * Work records are kept as the serialized plain text of the "workRecords" field. It is parsed,
	 * the record removed and the text written back. It returns false, writing nothing, when the id
	 * is not found.
	 */
	public boolean removeWorkRecord(String id) {
		String workRecordsStr = getValue("workRecords");
		WorkRecords workRecords = new WorkRecords(workRecordsStr);
		if (workRecords.removeWorkRecord(id) != null) {
			Object element = getElement("workRecords");
			WordHelper.setSimpleText(node, element, workRecords.asString());
			return true;
		}
		return false;
	}
	
	/**
	 * When the field is missing it is created through createField, which creates nothing if the
	 * serialized text is blank. The returned id is the one addWorkRecord assigned.
	 */
	public String createWorkRecord(String userId, String date, String timeSpent, String typeId, String comment) {
		String workRecordsStr = getValue("workRecords");
		WorkRecords workRecords = new WorkRecords(workRecordsStr);
		String workRecord = workRecords.createWorkRecordString(userId, date, timeSpent, typeId, comment);
		String id = workRecords.addWorkRecord(workRecord);
		Object element = getElement("workRecords");
		if (element == null) {
			createField("workRecords", workRecords.asString());
		} else {
			WordHelper.setSimpleText(node, element, workRecords.asString());
		}
		return id;
	}

	/**
	 * Parses the whole field on each call and returns the record as a map, or null when the id is
	 * absent.
	 */
	public Map/*<String, Object>*/ getWorkRecord(String id, String revision) {
		String workRecordsStr = getValue("workRecords");
		WorkRecords workRecords = new WorkRecords(workRecordsStr);
		String workRecord = workRecords.getWorkRecord(id);
		if (workRecord != null) {
			return WorkRecords.workRecordToMap(workRecord);
		}
		return null;
	}
	
	public Collection getWorkRecordIds() {
		String workRecordsStr = getValue("workRecords");
		return new WorkRecords(workRecordsStr).getIds();
	}
	
	/**
	 * Goes through setValue, so a field that is already empty is left untouched.
	 */
	public void clearWorkRecordsInJustCreated() {
		if (getElement("workRecords") != null) {
			setValue("workRecords", "");
		}
		
	}

}
