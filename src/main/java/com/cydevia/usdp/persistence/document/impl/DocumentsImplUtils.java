/*
 * Converts the field values of objects kept in document storage to and from flat strings, and
 * provides helpers for checking ids and naming local ids. Links, approvals, categories, assignees,
 * hyperlinks, planning constraints and custom fields are written as entries joined by ", " and
 * read back by splitting on ',' or ';'. Pieces are trimmed and blank pieces skipped in most
 * parsers; entries that fail to parse or resolve are usually logged and dropped. References are
 * turned into SubterraURIs, and back, through the reference resolver of the storage's persistence
 * engine, with '/' and '$' swapped on the way. Missing created/updated dates are filled from
 * revision metadata, which is looked up at most once per call and kept in an optional shared
 * cache.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ILocatedDataObject;
import com.cydevia.subterra.base.data.object.IVersionedDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.DateFieldsCacheContext;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;
import com.cydevia.usdp.persistence.StringId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Document persistence implementation utility class.
 *
 */
public class DocumentsImplUtils {
	/**
	 * Message to display when illegal internal Subterra error occurs.
	 */
	public static final String INTERNAL_ERROR_MESSAGE = "INTERNAL ERROR";

	/**
	 * UUID prefix for Work Item ID.
	 */
	public static final String UUID_PREFIX = "UUID";

	/**
	 * Logger.
	 */
	private static final Logger log = Logger.getLogger(DocumentsImplUtils.class);
	
	/**
	 * Two-slot fallback returned by getRevMetaData when no revision metadata is found. Slot 0 is
	 * read as the creation revision and slot 1 as the last update; both are null, so callers fall
	 * back to the current date. The one instance is shared by all callers, who only read it.
	 */
	private static final Object[] EMPTY = new Object[2];

	/**
	 * Checks if the given ID is valid.
	 * @param id
	 * @return <code>true</code> if the ID is valid, otherwise <code>false</code>
	 */
	public static boolean isValidId(String id) {
		// A null id is invalid.
		if (id == null) {
			return false;
		}
		
		// Accept temporary ids starting with UUID prefix
		if (id.startsWith(UUID_PREFIX)) {
			return true;
		}
		
		String numId;
		String prefix = null;
		
		// Splits at the last dash, so "MY-PROJ-42" gives prefix "MY-PROJ" and number part "42". An
		// id with no dash is treated entirely as the number part, and prefix stays null.
		int lastDash = id.lastIndexOf("-");
		if (lastDash >= 0) {
			prefix = id.substring(0, lastDash);
			numId = id.substring(lastDash + 1);
		} else {
			numId = id;
		}
		
		if (numId.startsWith("-")) {
			return false;
		}
		
		if (numId.endsWith("-")) {
			return false;
		}

		//Accept StringID for workitem object number
		try {
			// The number part must parse as an int, or else be non-empty and accepted by StringId.
			// "ABC-" yields an empty number part and is rejected. A number too large for int also
			// fails to parse and falls through to the StringId test.
			Integer.parseInt(numId);
		} catch (NumberFormatException e) {
			if (!(numId.length() > 0 && StringId.isStringId(numId))) {
				return false;
			}
		}
		
		// A prefix must be non-blank and consist only of letters, digits, '_', '-' and '.'. For
		// example, "-5" gives an empty prefix and is rejected, "a b-1" fails on the space, and
		// "my.proj-1" passes.
		if (prefix != null) {
			if (prefix.trim().length() == 0) {
				return false;
			}
			
			if (prefix.indexOf(" ") != -1) {
				return false;
			}
			
			if (prefix .matches(".*[^A-Za-z0-9_\\-\\.].*")) {
				return false; 
			}
		}
		
		return true;
	}
	
	/**
	 * The custom key needs to be consolidated - some characters are not supported in Subterra.
	 * @param key
	 * @return
	 */
	public static String consolideCustomKey(String key) {
		if (key == null) {
			return null;
		}
		
		// Space, colon and both parentheses each become '_', one for one, so the length is
		// unchanged: "Due (date)" becomes "Due__date_". A null key returns null.
		StringBuffer newKey = new StringBuffer();
		for (int i = 0 ; i < key.length(); ++i) {
			char ch = key.charAt(i);
			switch (ch) {
			case ' ':
			case ':':
			case '(':
			case ')':
				ch = '_';
				break;
			}
			
			newKey.append(ch);
		}
		
		return newKey.toString();
	}

	/**
	 * Deserializes object reference.
	 * @param extLink
	 * @param referenceResolver
	 * @return
	 */
	public static SubterraURI deserializeReference(String extLink, SubterraURI protoId, IContextId contextId, IReferenceResolver referenceResolver) {
		// Empty input, as judged by ObjectUtils.emptyString, yields null, and callers treat that
		// as "no reference".
		if (ObjectUtils.emptyString(extLink)) {
			return null;
		}

		try {
			// Both kinds of slash become '$' before resolving, which mirrors
			// convertSubterraURIToExternalLink turning '$' back into '/'. For example, "proj/WI-1"
			// is resolved as "proj$WI-1".
			return referenceResolver.deserializeReference(extLink.replace('/', '$').replace('\\', '$'), protoId, contextId);
		} catch (ParseException e) {
			// Log and discard reference
			log.error("Cannot deserialize refrence: reference=" + extLink + ", contextId=" + contextId, e);
			// A reference that cannot be parsed is logged and returned as null, so the parse
			// methods that call this drop the entry instead of failing.
			return null;
		}
	}

	/**
	 * Converts string representation to SubterraURI object, using Document storage reference resolver.
	 * @param extLink
	 */
	public static SubterraURI convertExternalLinkToSubterraURI(String extLink, SubterraURI protoId, IDocumentStorage storage) {
		// Uses the storage's own context and its engine's reference resolver, with protoId telling
		// the resolver which kind of object to expect.
		return deserializeReference(extLink, protoId, storage.getContextId(), storage.getDocumentPersistenceModule().getPersistenceEngine().getReferenceResolver());
	}

	/**
	 * Converts SubterraURI object to string representation, using Document storage reference resolver.
	 * @param uri
	 * @param storage
	 * @return
	 */
	public static String convertSubterraURIToExternalLink(SubterraURI uri, IDocumentStorage storage, SubterraURI objectUri) {
		// A null URI is written as an empty string, which saveCategories and saveAssignees would
		// append as an empty entry.
		if (uri == null) {
			return "";
		}
		
		try {
			IPersistenceEngine engine = storage.getDocumentPersistenceModule().getPersistenceEngine();
			IContextId contextId = storage.getContextId();
			// In the global context, the reference is serialized relative to the context of the
			// owning object, looked up from objectUri. In that case objectUri must resolve to an
			// object id.
			if (storage.getContextId().equals(ContextId.getGlobalContextId())) {
				IObjectId objectId = engine.getObjectResolver().getObjectIdForSubterraURI(objectUri);
				contextId = objectId.getContextId();
			}
			
			String ret = engine.getReferenceResolver().serializeReference(uri, contextId);
			ret = ret.replace('$', '/');
			return ret;
		} catch (ParseException e) {
			// The parse failure is rethrown unchecked. saveLinkedWorkItems and saveApprovals catch
			// it per entry and skip that entry; saveCategories and saveAssignees let it propagate.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns <code>true</code>if the local id name is temporary (not a save id).
	 * Temporary ids are the ones which don't contain a "-", e.g. test_1, test
	 * @param name
	 * @return
	 */
	public static boolean isTemporaryLocalIdName(String name) {
		// A temporary name is any name without a dash, such as "test" or "test_1"; "WI-1" is a
		// saved id. A null name throws.
		return !name.contains("-");
	}
	
	/**
	 * Converts temporary local id name to full local id name (with absolute location). Nothing happens for save ids
	 * @param name
	 * @param absoluteLocation
	 * @return
	 */
	public static String makeLocalIdName(String name, ILocation absoluteLocation) {
		String ret = name;
		if (isTemporaryLocalIdName(name)) {
			// Path characters that would clash with the name syntax become '~'. Because '_' is
			// replaced, the first '_' in the result always marks where the name starts. Because
			// '-' is replaced, the result still counts as temporary. For example, path "a/b_c"
			// with name "x" gives "a~b~c_x".
			String locFilename = absoluteLocation.getLocationPath();
			// Special chars
			locFilename = locFilename.replace('/', '~');
			locFilename = locFilename.replace('_', '~');
			locFilename = locFilename.replace('-', '~');
			locFilename = locFilename.replace('\'', '~');
			locFilename = locFilename.replace('"', '~');
			
			ret = locFilename + "_" + name;
		}
		
		return ret;
	}

	/**
	 * Converts the name of temporary local id to original name.
	 * Can be e.g. used for looking up the temporary id in UI
	 * @param localId
	 * @return
	 */
	public static String getNonTemporaryNameFromLocalIdName(ILocalId localId) {
		return getNonTemporaryNameFromLocalIdObjectName(localId.getObjectName());
	}

	/**
	 * @see DocumentsImplUtils#getNonTemporaryNameFromLocalIdName(ILocalId)
	 * @param name
	 * @return
	 */
	public static String getNonTemporaryNameFromLocalIdObjectName(String name) {
		// Reverses makeObjectNameFromLocalIdName: it drops the leading "*" and everything up to
		// and including the first '_'. For example, "*a~b~c_x" gives "x". Names without "*" are
		// returned unchanged.
		if (name.startsWith("*")) {
			name = name.substring(1);
			int ind = name.indexOf("_");
			if (ind != -1) {
				name = name.substring(ind+1);
			}
		}
		
		return name;
	}
	
	/**
	 * Converts temporary local id name to full object name
	 * @param name
	 * @param absoluteLocation
	 * @return
	 */
	public static String makeObjectNameFromLocalIdName(String name, ILocation absoluteLocation) {
		String ret = name;
		if (isTemporaryLocalIdName(name)) {
			// A temporary name without '_' gets the location prefix added. A name that already has
			// '_' is taken as already prefixed, for example output of makeLocalIdName. Every
			// temporary name is then marked with "*": "x" and "a~b_x" both end as "*a~b_x" when
			// the path is "a/b", while "WI-1" is left as is.
			if (name.indexOf('_') == -1) {
				ret = makeLocalIdName(name, absoluteLocation);
			}
			ret = "*" + ret;
		}
		
		return ret;
	}
	
	/**
	 * Creates local id
	 * @param protoName
	 * @param name
	 * @param absoluteLocation
	 * @return
	 */
	public static ILocalId makeLocalId(String protoName, String name, ILocation absoluteLocation) {
		// The object name is built from name and location, so a temporary name is expanded and
		// starred before the LocalId is created.
		return LocalId.getLocalId(protoName, makeObjectNameFromLocalIdName(name, absoluteLocation));
	}
	
	/**
	 * Creates local id
	 * @param protoName
	 * @param container
	 * @param name
	 * @param absoluteLocation
	 * @return
	 */
	public static ILocalId makeLocalId(String protoName, ILocalId container, String name, ILocation absoluteLocation) {
		// With a container, the name is passed through as given; absoluteLocation plays no part in
		// the result.
		return LocalId.getLocalIdWithContainer(protoName, container, name);
	}
	
	/**
	 * Converts object id to object local id name
	 * @param objId
	 * @return
	 */
	public static String getLocalIdNameFromObjectId(IObjectId objId) {
		return getLocalIdNameFromLocalId(objId.getLocalId());
	}
	
	/**
	 * Gets local id name. For temporary ids the leading "*" is removed
	 * @param localId
	 * @return
	 */
	public static String getLocalIdNameFromLocalId(ILocalId localId) {
		// Only the "*" marker is removed, and the location prefix is kept.
		// getNonTemporaryNameFromLocalIdObjectName strips both.
		String name = localId.getObjectName();
		if (name.startsWith("*")) {
			name = name.substring(1);
		}
		
		return name;
	}

	/**
	 * Creates string representation of Work Item linked fields.
	 * @param links
	 * @param storage 
	 * @return
	 */
	public static String saveLinkedWorkItems(Collection links, IDocumentStorage storage, SubterraURI objectUri) {
		// Each element is a Map with "workItem" (a SubterraURI), plus optional "revision", "role"
		// and "suspect". It is written as role:id#revision, with a trailing '?' when suspect. For
		// example, role "parent", id "WI-1", revision "42" and suspect true give
		// "parent:WI-1#42?".
		if (links == null || links.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = links.iterator();
		while (iterator.hasNext()){
			try {
				Map link = (Map) iterator.next();
				SubterraURI linkURI = (SubterraURI) link.get("workItem");
				String linkStr = convertSubterraURIToExternalLink(linkURI, storage, objectUri);
				// Remove prefix for temporary ids
				linkStr = getNonTemporaryNameFromLocalIdObjectName(linkStr);
				
				// Add revisions
				String revision = (String) link.get("revision");
				if (revision != null && revision.trim().length() > 0) {
					linkStr = linkStr + "#" + revision;
				}
				
				String linkRole = (String) link.get("role");
				if (linkRole != null) {
					linkStr = linkRole + ":" + linkStr;
				}
				
				Boolean suspect = (Boolean) link.get("suspect");
				if (suspect != null && suspect) {
					linkStr = linkStr + "?";
				}
				
				// The separator is set only after an entry has been appended, so an entry that
				// throws leaves no stray ", ".
				string.append(separator);
				string.append(linkStr);
				separator = ", ";
			} catch (Exception e) {
				log.error("Failed to store work item link", e);
			}	
		}
		
		return string.toString();
	}

	/**
	 * Creates externally linked Work Items collection from string representation.
	 * @param externalLinkIds
	 * @return
	 */
	public static Collection parseExternallyLinkedWorkItems(String externalLinkIds) {
		Collection result = new LinkedList();
		if (ObjectUtils.emptyString(externalLinkIds)){
			return result;
		}
		// Default role is "relates_to". Text before the first colon becomes the role unless the
		// entry itself starts with "http:" or "https:", so a role prefix in front of an https
		// address is split off. Pieces whose remainder is not a valid URI are logged and skipped.
		String[] linksArray = externalLinkIds.split(",|;");
		for(String element : linksArray) {
			String externalLinkStr = element.trim();
			if (externalLinkStr.length() == 0) {
				continue;	
			}
			
			String externalLinkId = externalLinkStr;
			String externalLinkRole = "relates_to";
            if (!externalLinkStr.startsWith("http:") && !externalLinkStr.startsWith("https:") && externalLinkStr.contains(":")){
            	int idx = externalLinkStr.indexOf(":");
            	externalLinkRole = externalLinkStr.substring(0,idx);
            	externalLinkId = externalLinkStr.substring(idx+1, externalLinkStr.length());
            }
            
            try {
				Map externalLink = new HashMap();
				externalLink.put("workItemURI", new URI(externalLinkId));
				externalLink.put("role", externalLinkRole.trim());
				result.add(externalLink);
            } catch (URISyntaxException e) {
				log.error("Unable to parse externally linked Work Item URI", e);
				continue;
			}	    	
		}	
		
		return result;
	}
	
	/**
	 * Creates linked Work Items collection from string representation.
	 * @param links
	 * @param absoluteLocation
	 * @param storage
	 * @return
	 */
	public static Collection parseLinkedWorkItems(String links, ILocation absoluteLocation, IDocumentStorage storage) {
		Collection result = new LinkedList();
		
		// Parses the raw syntax first, then turns each id string into a WorkItem reference.
		// Entries with an empty id, or one that cannot be resolved, are dropped.
		List<Map> rawLinks = parseLinkedWorkItemsRaw(links);
		
		for (Map rawLink : rawLinks) {
			String linkId = (String) rawLink.get("workItem");
			if (ObjectUtils.emptyString(linkId)) {
				continue;
			}
			
			linkId = linkId.trim();
			
			// Create SubterraURI object id from it
			linkId = makeLocalIdName(linkId, absoluteLocation);
			linkId = makeObjectNameFromLocalIdName(linkId, absoluteLocation);

			// The engine, resolver and prototype provider are looked up again for each link; none
			// of them depends on the link.
			IPersistenceEngine persistenceEngine = storage.getDocumentPersistenceModule().getPersistenceEngine();
			
			IReferenceResolver referenceResolver = persistenceEngine.getReferenceResolver();
			IDataPrototypeProvider dataPrototypeProvider = persistenceEngine.getDataPrototypeProvider();
				
			IContextId contextId = storage.getContextId();
				
			// Resolve SubterraURI from id
			
			SubterraURI linkURI = deserializeReference(linkId,
				dataPrototypeProvider.getDataPrototype("WorkItem").getId(),
				contextId,
				referenceResolver);
			
			if (linkURI != null) {
				// The id string is replaced by the resolved URI in the same map, so role, suspect
				// and revision are kept.
				rawLink.put("workItem", linkURI);
				result.add(rawLink);
			}
		}
		
		return result;
	}

	/**
	 * Creates linked Work Items collection from string representation. Keeps link ids
	 * @param links
	 * @return
	 */
	public static List<Map> parseLinkedWorkItemsRaw(String links) {
		List result = new LinkedList();
		if (ObjectUtils.emptyString(links)){
			return result;
		}
		// Each entry follows role:id#revision with an optional '!' or '?' suspect marker. Tracing
		// "parent:WI-1#42?": the role becomes "parent" and the rest "WI-1#42?"; the marker is
		// stripped, setting suspect; '#' then splits revision "42" from id "WI-1". With no colon
		// the role is "relates_to", and with no '#' the revision is null.
		String[] linksArray = links.split(",|;");
		
		for(String element : linksArray) {
			String linkStr = element.trim();
			if (linkStr.length() == 0) {
				continue;	
			}
			
			String linkId = linkStr;
			String linkRole = "relates_to";
			boolean suspect = false;
            // Any colon splits at its first occurrence. The id itself is not trimmed here;
            // parseLinkedWorkItems trims it later.
            if (linkStr.contains(":")) {
            	int idx = linkStr.indexOf(":");
            	linkRole = linkStr.substring(0,idx);
            	linkId = linkStr.substring(idx+1, linkStr.length());
            }

            // Suspect
            if (linkId.endsWith("!")) {
            	linkId = linkId.substring(0, linkId.length()-1);
            	suspect = true;
            }
        
            // Suspect, alternative marker
			if (linkId.endsWith("?")) {
				linkId = linkId.substring(0, linkId.length()-1);
				suspect = true;
			}

			String revision = null;
			if (linkId.contains("#")) {
				int idx = linkId.indexOf("#");
				revision = linkId.substring(idx+1, linkId.length());
				linkId = linkId.substring(0, idx);
			}

            Map link = new HashMap();
            link.put("workItem", linkId);
            link.put("role", linkRole.trim());
            link.put("suspect", suspect);
            link.put("revision", revision);
            result.add(link);
		}
		
		return result;
	}

	/**
	 * Creates string representation of Externally Linked Work Items.
	 * @param links
	 * @return
	 */
	public static String saveExternallyLinkedWorkItems(Collection links) {
		if (links == null || links.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = links.iterator();
		while (iterator.hasNext()) {
			// Each element must hold a URI under "workItemURI"; the role, when present, is written
			// as "role:" before it, matching what parseExternallyLinkedWorkItems reads back.
			Map externalLink = (Map) iterator.next();
			URI externalLinkURI = (URI) externalLink.get("workItemURI");
			String linkStr = externalLinkURI.toString();
			
			String externalLinkRole = (String) externalLink.get("role");
			if (externalLinkRole != null) {
				linkStr = externalLinkRole + ":" + linkStr;
			}
			
			string.append(separator);
			string.append(linkStr);
			separator = ", ";
		}
		
		return string.toString();
	}

	/**
	 * Creates a string representation of approvals.
	 * @param approvals
	 * @param storage 
	 * @return
	 */
	public static String saveApprovals(Collection approvals, IDocumentStorage storage, SubterraURI objectUri) {
		if (approvals == null || approvals.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = approvals.iterator();
		while (iterator.hasNext()){
			try {
				Map approvalStruct = (Map) iterator.next();
				SubterraURI userURI = (SubterraURI) approvalStruct.get("user");
				String approvalStr = convertSubterraURIToExternalLink(userURI, storage, objectUri);
				
				// "approved" is written as ":yes" and "disapproved" as ":no". Any other status,
				// including a null one, writes the user id alone, which parseApprovals reads back
				// as waiting.
				String status = (String) approvalStruct.get("status");
				if (status != null) {
					if (status.equals("approved")) {
						approvalStr = approvalStr + ":yes";
					} else if (status.equals("disapproved")) {
						approvalStr = approvalStr + ":no";
					} else {
						// waiting, do not add :
					}
				}
				
				string.append(separator);
				string.append(approvalStr);
				separator = ", ";
			} catch (Exception e) {
				log.error("Failed to store approval", e);
			}	
		}
		
		return string.toString();
	}

	/**
	 * Creates approvals collection from string representation.
	 * @param approvals
	 * @param storage
	 * @return
	 */
	public static Collection parseApprovals(String approvals, IDocumentStorage storage) {
		Collection result = new LinkedList();
		if (approvals == null || approvals.trim().length()==0) {
			return result;
		}
		
		String[] approvalsArray = approvals.split(",|;");
		for(String element : approvalsArray) {
			String approvalStr = element.trim();
			if (approvalStr.length() == 0) {
				continue;	
			}
			
			String userId = approvalStr;
			String status = "waiting";
            // Without a colon the status stays "waiting". After a colon, "yes" in any case means
            // approved and any other answer means disapproved. "jdoe:" splits to one part and
            // stays waiting. ":" alone splits to no parts and is skipped.
            if (approvalStr.indexOf(":") != -1){
            	String[] parts = approvalStr.split(":");
            	if (parts.length==0) {
            		continue;
            	}
            	
            	userId = parts[0];
            	if (parts.length > 1) {
					String answer = parts[1].trim();
					if (answer.equalsIgnoreCase("yes")) {
						status = "approved";
					} else {
						status = "disapproved";
					}
            	}
            }
        
            
			IPersistenceEngine persistenceEngine = storage.getDocumentPersistenceModule().getPersistenceEngine();
			
			IReferenceResolver referenceResolver = persistenceEngine.getReferenceResolver();
			IDataPrototypeProvider dataPrototypeProvider = persistenceEngine.getDataPrototypeProvider();
				
			IContextId contextId = storage.getContextId();
					
			// Resolve SubterraURI from id
			SubterraURI userURI = deserializeReference(userId,
				dataPrototypeProvider.getDataPrototype("User").getId(),
						contextId,
				referenceResolver);

			if (userURI != null) {
				Map approval = new HashMap();
				approval.put("user", userURI);
				approval.put("status", status);
				result.add(approval);
			}
		}
		
		return result;
	}
	
	/**
	 * Constraint kind assumed when an entry has no "kind:" prefix.
	 */
	private static final String CONSTRAINT_START_ON = "start";
	
	/**
	 * Creates a string representation of planning constraints.
	 * @param constraints
	 * @param ser
	 * @return
	 */
	public static String savePlanningConstraints(Collection constraints, IPrimitiveValueSerializer ser) {
		if (constraints == null || constraints.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = constraints.iterator();
		while (iterator.hasNext()){
			try {
				Map constraint = (Map) iterator.next();
				// Entries without a date are skipped. The date is written with the serializer, and
				// the kind is put in front of it as "kind:".
				Date date = (Date) constraint.get("date");
				if (date == null) {
					continue;
				}
				
				String conStr = ser.serializeValue(date);
				String con = (String) constraint.get("constraint");
				if (con != null) {
					conStr = con + ":" + conStr;
				}
				
				string.append(separator);
				string.append(conStr);
				separator = ", ";
			} catch (Exception e) {
				log.error("Failed to store planning constraint", e);
			}	
		}
		
		return string.toString();
	}

	public static Collection parsePlanningConstraints(String constraints, IDocumentStorage storage) {
		Collection result = new LinkedList();
		if (constraints == null || constraints.trim().length()==0) {
			return result;
		}
		
		String[] constraintsArray = constraints.split(",|;");
		for(String element : constraintsArray) {
			String conStr = element.trim();
			if (conStr.length() == 0) {
				continue;	
			}
			
			String dateStr = conStr;
			String con = CONSTRAINT_START_ON;
            // Splits at the first colon into a trimmed kind and a date string. Any entry whose
            // date the serializer cannot parse is logged and left out.
            int colonIdx = conStr.indexOf(":");
            if (colonIdx != -1){
        		con = conStr.substring(0, colonIdx).trim();
        		dateStr = conStr.substring(colonIdx +1).trim();
            }
        
            IPersistenceEngine persistenceEngine = storage.getDocumentPersistenceModule().getPersistenceEngine();
			try {
				IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
				Date date = (Date) ser.deserializeValue(dateStr, Date.class);
				Map constraint = new HashMap();
				constraint.put("constraint", con);
				constraint.put("date", date);
				result.add(constraint);
			} catch (ParseException e) {
				log.warn("Cannot parse Planning Constraint date: " + dateStr);
			}
			
		}
		
		return result;
	}

	/**
	 * Returns string representation of custom field value.
	 * @param value
	 * @param ser
	 * @return
	 */
	public static String saveCustomField(Object value, IPrimitiveValueSerializer ser) {
		if (value == null) {
			return "";
		}
		
		// Collection elements are joined using their toString form, with null elements skipped.
		// Any other value goes through the serializer, and an empty collection gives "".
		if (value instanceof Collection) {
			Collection colValue = (Collection) value;
			if (colValue.isEmpty()) {
				return "";
			}

			StringBuffer string = new StringBuffer();
			String separator = "";
			Iterator iterator = colValue.iterator();
			while (iterator.hasNext()){
				try {
					Object one = iterator.next();
					if (one == null) {
						continue;
					}
					
					string.append(separator);
					string.append(one);
					separator = ", ";
				} catch (RuntimeException e) {

				}
			}
							
			return string.toString();
		}
		
		return ser.serializeValue(value);			
	}

	public static Object deserialize(String valueStr, Class valueClass, IPrimitiveValueSerializer ser) {
		// Blank input yields null. Otherwise the trimmed text is parsed as valueClass, and a parse
		// failure is logged and also yields null.
		if (valueStr == null || valueStr.trim().length() == 0) {
			return null;
		}
		
		try {
			return ser.deserializeValue(valueStr.trim(), valueClass);
		} catch (ParseException e) {
			log.warn("Cannot parse value: value=" + valueStr + ", type=" + valueClass.getName());
			return null;
		}
	}

	/**
	 * Null is written as an empty string, which deserialize reads back as null.
	 */
	public static String serialize(Object value, IPrimitiveValueSerializer ser) {
		if (value == null) {
			return "";
		}
		
		return ser.serializeValue(value);
	}

	/**
	 * Returns string representation of categories.
	 * @param categories
	 * @param storage
	 * @param objectUri
	 * @return
	 */
	public static String saveCategories(Collection categories, IDocumentStorage storage, SubterraURI objectUri) {
		if (categories == null || categories.isEmpty()) {
			return "";
		}
		
		StringBuffer ret = new StringBuffer();
		// A null separator marks the first element, so ", " is written only before the second and
		// later ones. A failing conversion throws out of the whole method.
		String separator = null;
		Iterator iterator = categories.iterator();
		while (iterator.hasNext()) {
			SubterraURI cat = (SubterraURI)iterator.next();
			if (separator == null) {
				separator = ", ";
			} else {
				ret.append(separator);
			}
			
			ret.append(convertSubterraURIToExternalLink(cat, storage, objectUri));
		}
		
		return ret.toString();
	}

	/**
	 * Returns string representation of assignees.
	 * @param assignees
	 * @param storage
	 * @param objectUri
	 * @return
	 */
	public static String saveAssignees(Collection assignees, IDocumentStorage storage, SubterraURI objectUri) {
		if (assignees == null || assignees.isEmpty()) {
			return "";
		}
		
		StringBuffer result = new StringBuffer();
		String separator = null;
		Iterator iterator = assignees.iterator();
		while (iterator.hasNext()) {
			SubterraURI assignee = (SubterraURI) iterator.next();
			if (separator == null) {
				separator = ", ";
			} else {
				result.append(separator);
			}
			
			result.append(convertSubterraURIToExternalLink(assignee, storage, objectUri));
		}
		
		return result.toString();
	}
	
	/**
	 * Returns string representation of hyperlinks field.
	 * @param hyperlinks
	 * @return
	 */
	public static String saveHyperlinks(Collection hyperlinks) {
		if (hyperlinks == null || hyperlinks.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = hyperlinks.iterator();
		while (iterator.hasNext()) {
			Map link = (Map) iterator.next();
			String uri = (String) link.get("uri");
			if (uri == null) {
				continue;
			}
			
			String linkRole = (String) link.get("role");
			if (linkRole != null) {
				uri =  linkRole + ":" + uri;
			}
			
			string.append(separator);
			string.append(uri);
			separator = ", ";
		}
		
		return string.toString();
	}

	/**
	 * Scheme names that parseHyperlinks never takes as a role, even when no "//" follows the
	 * colon. The set is filled once when the class loads.
	 */
	private static Collection protocols = new HashSet();
	
	static {
		protocols.add("http");
		protocols.add("ftp");
		protocols.add("file");
		protocols.add("svn");
		protocols.add("mailto");
	}
	
	/**
	 * Creates hyperlink collection from string representation.
	 * @param hyperlinks
	 * @param storage
	 * @return
	 */
	public static Collection parseHyperlinks(String hyperlinks, IDocumentStorage storage) {
		Collection result = new LinkedList();
		if (hyperlinks == null || hyperlinks.trim().length() == 0) {
			return result;
		}

		String[] hyperlinksArray = hyperlinks.split(",|;");
		for(String element : hyperlinksArray) {
			String hyperlinkURI = element.trim();
			if (hyperlinkURI.length() == 0) {
				continue;
			}
			// Only the first colon is considered. The text before it is a role unless the rest
			// starts with "//" or the text is a known scheme. So "note:abc" gives role "note" and
			// uri "abc", "mailto:x" stays a plain uri, and "doc:" in front of an http address
			// gives role "doc" with the full address as uri.
			int idx = hyperlinkURI.indexOf(":");
			String hyperlinkRole = null;

			if (idx != -1){
				String role = hyperlinkURI.substring(0,idx).trim();
				String rest = hyperlinkURI.substring(idx + 1).trim();
				boolean isrole = true;

				if (rest.startsWith("//")) {
					// http://, ftp://...
					// This is the url, not role
					isrole = false;
				} else if (protocols.contains(role)) {
					// http:, ftp:..., not role
					isrole = false;
				}

				if (isrole) {
					hyperlinkRole = role;
					hyperlinkURI = rest;
				}
			}

			if (hyperlinkRole != null) {
				hyperlinkRole = hyperlinkRole.trim();
			}

			Map hyperlink = new HashMap();
			hyperlink.put("uri", hyperlinkURI);
			hyperlink.put("role", hyperlinkRole);
			// A hyperlink with no role is stored with a null "role", and saveHyperlinks then
			// writes the uri alone.
			result.add(hyperlink);
		}

		return result;
	}

	public static Object parseCustomField(String strValue, ICustomField customField,
			IDocumentStorage storage) {
		// Only enumeration values are read. Multi fields must have a list type of enum items;
		// single fields are kept as strings when they are enums, or deserialized by primitive type
		// name. Reference and struct fields are logged and give null.
		if (ObjectUtils.emptyString(strValue)) {
			return null;
		}
		
		IType itype = customField.getType();
		// Resolve field type
		Object value = null;
		if (customField.isMulti()) {
					
			IType itemType = ((IListType)itype).getItemType();
			if (itemType instanceof IEnumType) {
				value = new ArrayList();
				// Remove brackets from the value
				strValue = strValue.replaceAll("\\[", "");
				strValue = strValue.replaceAll("\\]", "");
				
				String[] ids = strValue.split(",|;");
				for (String id : ids) {
					((Collection)value).add(id.trim());
				}
				
			} else {
				log.error("Multi custom field of other than enumeration type is not supported, custom field: '" + customField.getId() + "': value=" + strValue
						+ ", contextId=" + storage.getContextId());
				return null;
			}
		} else {
			if (itype instanceof IEnumType) {
				// A single enum value is stored as given, without trimming.
				value = strValue;
			} else if (itype instanceof IReferenceType) {
				log.error("Reference custom field is not supported, custom field: '" + customField.getId() + "': value=" + strValue
						+ ", contextId=" + storage.getContextId());
				return null;
			} else if (itype instanceof IStructType) {
				// Not supported at the moment
				log.error("IStructType custom field is not supported, custom field: '" + customField.getId() + "': value=" + strValue
						+ ", contextId=" + storage.getContextId());
				return null;
			} else {
				// Should be primitive type, try to deserialize value
				try {
					IPrimitiveValueSerializer ser = storage.getDocumentPersistenceModule().getPersistenceEngine().getPrimitiveValueSerializer();
					// Any type not matched above is assumed to be an IPrimitiveType, and its type
					// name selects the parser.
					value = ser.deserializeValue(strValue, ((IPrimitiveType)itype).getTypeName());
				} catch (ParseException e) {
					log.error("Failed to deserialize custom field: '"  + customField.getId() + "': value=" + strValue
							+ ", contextId=" + storage.getContextId());
					return null;
				}
			}
		}

		return value;
	}

	/**
	 * Returns string representation of linked revisions field.
	 * @param revisions
	 * @return
	 */
	public static String saveLinkedRevisions(Collection revisions) {
		if (revisions == null || revisions.isEmpty()) {
			return "";
		}
		
		StringBuffer string = new StringBuffer();
		String separator = "";
		Iterator iterator = revisions.iterator();
		while (iterator.hasNext()) {
			Map link = (Map) iterator.next();
			// Only the "revision" of each entry is written; entries without one are skipped, and
			// any "message" is not saved.
			String revision = (String) link.get("revision");
			if (revision == null) {
				continue;
			}
			
			string.append(separator);
			string.append(revision);
			separator = ", ";
		}
		
		return string.toString();
	}
	
	private static final String FIELD_CREATED = "created";
	private static final String FIELD_UPDATED = "updated";
	private static final String FIELD_UPDATEDBY = "updatedBy";

	/**
	 * Creates linked Revision collection from string representation
	 * @param linkedRevisions
	 * @return
	 */
	public static Collection parseLinkedRevisions(String linkedRevisions) {
		Collection result = new LinkedList();
		if (ObjectUtils.emptyString(linkedRevisions)){
			return result;
		}
		
		// Each piece becomes an entry with an empty message. Unlike the other parsers, blank
		// pieces are kept, so "1,,2" yields a middle entry with revision "".
		String[] array = linkedRevisions.split(",|;");
		for(String element : array) {
			String revisionStr = element.trim();
            Map revision = new HashMap();
            revision.put("revision", revisionStr);
            revision.put("message", "");
            result.add(revision);
        }
	    return result;
    }
	
	/**
	 * Creates category collection from string representation.
	 * @param categories
	 * @param categoryProtoId
	 * @param storage
	 * @return
	 */
	public static Collection parseCategories(String categories, SubterraURI categoryProtoId, IDocumentStorage storage) {
		Collection catURIs = new LinkedList();
		if (!ObjectUtils.emptyString(categories)){
			String[] categoryIdsArray = categories.trim().split(",|;");
			for(String element : categoryIdsArray) {
				String categoryId = element.trim();
				if (categoryId.length() == 0) {
					continue;	
				}
		
				// Each id is resolved against the given prototype, and unresolvable ids are
				// dropped.
				SubterraURI categoryURI = convertExternalLinkToSubterraURI(categoryId, categoryProtoId, storage);
				if (categoryURI != null) {
					catURIs.add(categoryURI);
				}
			}
		}
		return catURIs;
	}

	/**
	 * Creates assignee collection from string representation.
	 * @param assignees
	 * @param assigneeProtoId
	 * @param storage
	 * @return
	 */
	public static Collection parseAssignees(String assignees, SubterraURI assigneeProtoId, IDocumentStorage storage) {
		Collection assigneesURIs = new LinkedList();
		if (!ObjectUtils.emptyString(assignees)){
			String[] idsArray = assignees.trim().split(",|;");
			for(String element : idsArray) {
				String assigneeId = element.trim();
				if (assigneeId.length() == 0) {
					continue;	
				}
			
				// Same handling as parseCategories: each trimmed id is resolved against
				// assigneeProtoId, and unresolvable ones are dropped.
				SubterraURI assigneeURI = convertExternalLinkToSubterraURI(assigneeId, assigneeProtoId, storage);
				if (assigneeURI != null) {
					assigneesURIs.add(assigneeURI);
				}
			}
		}
		return assigneesURIs;
	}
	
	public static void fillDocumentFields(IDataObject obj, ILocation location, boolean hasUnpromoted) {
		// The revision is held on the versioned extension, while the located extension gets the
		// location with its revision removed.
		IVersionedDataObject verObj = DataObjectUtils.getVersionedDataObjectExtension(obj, null);
		verObj.setRevision(location.getRevision());
		ILocatedDataObject locObj = DataObjectUtils.getLocatedDataObjectExtension(obj);
		locObj.setLocation(location.removeRevision());
	}

	public static void fillDateFields(IDataObject obj, ILocalId localId, boolean resetCreated, boolean resetUpdated, IDocumentStorage storage) {
		// Clearing a date here makes the fill below recompute it from revision metadata, or from
		// the current time.
		if (resetCreated) {
			obj.setValue(FIELD_CREATED, null);
		}
		
		if (resetUpdated) {
			obj.setValue(FIELD_UPDATED, null);
		}
		
		DocumentsImplUtils.fillDateFields(obj, localId, storage);
	}
	
	public static void fillDateFields(IDataObject obj, ILocalId localId, IDocumentStorage storage) {
		// Fills only the dates; updatedBy is left as it is.
		fillDateFields(obj, localId, storage, false);
	}	
	
	public static void fillDateFields(IDataObject obj, ILocalId localId, IDocumentStorage storage, boolean updatedByAsWell) {
		// Missing dates are taken from revision meta data, or set to now
		Object[] revMetaData = null;
		
		if (obj.getValue(FIELD_CREATED) == null) {
			revMetaData = getRevMetaData(revMetaData, localId, storage);
			// Slot 0 holds metadata of the creation revision; without it, the current time is
			// used.
			if (revMetaData[0] != null) {
				obj.setValue(FIELD_CREATED, ((IRevisionMetaData) revMetaData[0]).getDate());
			} else {
				obj.setValue(FIELD_CREATED, new Date());
			}
		}
		
		if (obj.getValue(FIELD_UPDATED) == null) {
			revMetaData = getRevMetaData(revMetaData, localId, storage);
			// Slot 1 holds metadata of the latest revision, and supplies both the updated date and
			// the author.
			if (revMetaData[1] != null) {
				obj.setValue(FIELD_UPDATED, ((IRevisionMetaData) revMetaData[1]).getDate());
			} else {
				obj.setValue(FIELD_UPDATED, new Date());
			}
		}
		
		if (updatedByAsWell && obj.getValue(FIELD_UPDATEDBY) == null) {
			revMetaData = getRevMetaData(revMetaData, localId, storage);
			if (revMetaData[1] != null) {
				String user = ((IRevisionMetaData) revMetaData[1]).getAuthor();
				if (user != null) {
					IObjectResolver resolver = storage.getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
					ILocalId userId = LocalId.getLocalId("User", user);
					String cluster = storage.getContextId().getClusterName();
					// The author is resolved as a User in the global context of the storage's
					// cluster, or the default global context when no cluster name is set. A null
					// author leaves updatedBy unset.
					IContextId globalId = (cluster != null ? ContextId.getGlobalContextId(cluster) : ContextId.getGlobalContextId());
					SubterraURI userUri = resolver.getSubterraURIForObjectId(globalId, userId);
					obj.setValue(FIELD_UPDATEDBY, userUri);
				}
			}
		}			
	}

	private static Object[] getRevMetaData(Object[] revMetaData, ILocalId localId, IDocumentStorage storage) {
		if (revMetaData == null) {
			// Looks in the cache from DateFieldsCacheContext, keyed by local id, which may be
			// absent.
			SimpleCache cache = DateFieldsCacheContext.getCache();
			if (cache != null) {
				revMetaData = (Object[]) cache.get(localId);
			}
			
			if (revMetaData == null) {
				// Storage is asked only for saved ids, or temporary ones whose object name starts
				// with "*~". A location path beginning with '/' produces that prefix in
				// makeLocalIdName. The property value must be an array with at least two slots.
				if (!localId.isTemporary() || localId.getObjectName().startsWith("*~")) {
					revMetaData = storage.getPrimaryObjectProperty(localId, "revision-meta-data");
				}
				
				// Only results that were found are cached; misses are looked up again next time.
				if (cache != null && revMetaData != null) {
					cache.put(localId, revMetaData);
				}
				
				if (revMetaData == null) {
					// The shared all-null fallback lets callers index slots 0 and 1 without a null
					// check.
					revMetaData = EMPTY;
				}
			}
		}
		
		return revMetaData;
	}

	/**
	 * Returns the trimmed enum value.
	 * If enum value is empty returns null.
	 * @param strVal
	 * @return
	 */
	public static String parseEnum(String strVal) {
		// Blank or null input gives null; otherwise the value is trimmed.
		return (!ObjectUtils.emptyString(strVal)) ? strVal.trim() : null;
	}
	
	public static DurationTime parseDuration(String strVal, String key, SubterraURI projectURI, IPrimitiveValueSerializer ser) {
		if (!ObjectUtils.emptyString(strVal)) {
			try {
				// Parsing goes through the serializer alone; a failure is logged and gives null,
				// as does empty input.
				return (DurationTime) ser.deserializeValue(strVal, DurationTime.class);
			} catch (ParseException e) {
				log.warn("Cannot parse duration: " + strVal);
				return null;
			}
		} 
		
		return null;
	}
	
	public static String convertDuration(DurationTime duration, Integer dayHours, IPrimitiveValueSerializer ser) {
		if (duration != null) {
			if (dayHours != null) {
				// dayHours times 3600000 gives the length of a working day in milliseconds, so 8
				// gives 28800000. The result is scaled by 100 so the BigDecimal of scale 2 holds
				// the same value with two decimals. Dividing by 3600000, the milliseconds in an
				// hour, then turns 5400000 into 1.50.
				long length = duration.getLength(dayHours.longValue() * 60 * 60 * 1000) * 100;
		        BigDecimal decLength = new BigDecimal(new BigInteger(length + ""), 2);
		        // Rounding is half-even. The quotient keeps decLength's scale of 2, so
		        // hours are always written with two decimals.
		        BigDecimal result = decLength.divide(new BigDecimal("3600000"),BigDecimal.ROUND_HALF_EVEN);
		        return result.toString();
			} else {
				// Without a day length, the serializer's own duration format is used.
				return ser.serializeValue(duration);
			}
			
		} 
		
		return "";
	}
	
	public static String save(Collection<String> strings) {
		StringBuilder buff = new StringBuilder();
		for (String s : strings) {
			// The separator depends on text already written rather than on position, so an empty
			// first string adds no separator: ["", "a"] gives "a". An empty collection gives "".
			if (buff.length() > 0) {
				buff.append(", ");
			}
			buff.append(s);
		}
		return buff.toString();
	}
}
