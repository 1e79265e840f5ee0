/*
 * Stores a single data object of one fixed prototype as an XML document, and converts between the
 * in-memory object and a DOM tree of field, list, struct and item elements. Raw content arrives as
 * an input stream source and is parsed lazily. ensureObjectIdIsLoaded derives just the local id
 * when it can, while ensureObjectIsLoaded parses the whole tree under parsingMutex and then drops
 * the source. The fields inputStreamSource, containedObj and containedObjId are the shared state;
 * the methods that replace, add, remove or re-id the object clear the raw source and mark the
 * document modified. getContent writes a filled clone back through serializeDataObject, and
 * deserializeFromXMLDocument reads the control field first so custom field definitions can depend
 * on its value.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.spi.cache.ExpectInvalidContentContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ILocatedDataObject;
import com.cydevia.subterra.base.data.object.IVersionedDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.data.object.TypeMaper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;
import com.cydevia.subterra.index.ext.DataObjectIndexContext;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply id derivation, reference filling and the hooks that run after addition, before
 * serialization and after deserialization.
 */
public abstract class AbstractXMLStructuredDocument extends AbstractStructuredDocument {

	private static final Logger log = Logger.getLogger(AbstractXMLStructuredDocument.class);
	
	/**
	 * Key to configuration where 'model.revision' for current model is defined.
	 */
    private static final String CONFIG_KEY_MODEL_REVISION = "model.revision";
	
    /**
     * Whether empty struct items are omitted when serializing a struct.
     */
    private static final boolean OMIT_EMPTY_STRUCT_ITEMS = Boolean.valueOf(
    		System.getProperty("com.cydevia.usdp.persistence.document.impl.AbstractStructuredDocument.omitEmptyStructItems", String.valueOf(true)));
	
	/**
	 * Name of the only prototype this document accepts. canContainPrototype compares against it,
	 * and deserialization always builds an object of this prototype whatever the root element is
	 * called.
	 */
	private final String permittedPrototype;

    /**
     * A null permittedPrototype is rejected here because canContainPrototype calls equals on it
     * and deserialization looks the prototype up by this name.
     */
    public AbstractXMLStructuredDocument(IDocumentStorage docStor, ILocation location, String format, boolean modified, String permittedPrototype) {
        super(docStor, location, format, modified);
        
        if (permittedPrototype == null) {
        	throw new IllegalArgumentException("permittedPrototype is null");
        }
        
        this.permittedPrototype = permittedPrototype;
    }
    
    /**
     * Installs raw content without parsing it. setContent marks the document modified, so the
     * previous flag is saved and restored to keep an initial load from looking like an edit. A
     * null source leaves the document unchanged.
     */
    public void init(IDocument.IInputStreamSource iss) {
        if(iss == null) {
            return;
        }
        
        // Do not change modified status on init.
        boolean oldModified = isModified();
        setContent(iss);
        setModified(oldModified);
    }
    
    /**
     * Like the source-based init, but it also parses right away through ensureObjectIsLoaded.
     * Parse failures are not thrown from here; they only mark the document invalid.
     */
    public void init(InputStream is, boolean stickyRevision) throws IOException {
        if(is == null) {
            return;
        }
        
        // Do not change modified status on init.
        boolean oldModified = isModified();
        // The modified flag is saved around setContent so that loading the stream does not count
        // as a change.
        setContent(is);
        setModified(oldModified);
        
        // Load the document from stream and fill contained references onto this object.
        ensureObjectIsLoaded(stickyRevision);
	}

    /**
     * Fills contained references onto this object.
     * Called from {@link #ensureObjectIsLoaded(boolean)}.
     */
    protected abstract void fillContainedReferences(ILocalId containedObjId, IDataObject containedObj) throws PersistenceException;
    
	protected String getPermittedPrototype() {
    	return permittedPrototype;
    }
    
    /**
     * Pending raw content. Non-null means containedObj and possibly containedObjId are not yet
     * derived from it. It is cleared after a successful parse and whenever the object is replaced
     * from outside.
     */
    private IDocument.IInputStreamSource inputStreamSource = null;
    /**
     * Local id of the contained object, always stored without revision; null means the document is
     * empty or the id has not been derived yet.
     */
    private ILocalId containedObjId = null;
    /**
     * Parsed object. The public getters hand out clones of it, while getContainedObj and
     * getContainedObjNoLoad expose this instance directly to subclasses.
     */
    private IDataObject containedObj = null;
    
    /**
     * Maps one child element of a list to a value; readCollection drops items for which it returns
     * null.
     */
    private static interface ListItemTransformer {
    	Object transform(Element item);
    }
    
    /**
     * Accessor handed to struct serializers. It uses the indexer's shared cached accessor during
     * reindexing or for URIs whose local id carries a revision, and otherwise loads the latest
     * object through the document persistence module.
     */
    protected class MyCachingAccessor implements IObjectAccessor {
    	/**
    	 * Non-caching fallback that fetches one object straight from the persistence module. Any
    	 * failure is rethrown unchecked, and only single-object lookup is supported.
    	 */
    	private final IObjectAccessor myNotCachingAccessor = new IObjectAccessor() {
    		@Override
    		@SuppressWarnings("rawtypes")
    		public IDataObject getObject(SubterraURI uri) {
    			try {
	    			// The module takes a collection of URIs, so the URI is wrapped in a singleton
	    			// and the first result is taken.
	    			return (IDataObject) CollectionsUtil.getFirst(getDocumentStorage().getDocumentPersistenceModule().getObjects(Collections.singleton(uri)));
	    		}
    			catch (Exception uoe) {
    				throw new RuntimeException(uoe);
    			}
    		}
    		@SuppressWarnings("rawtypes")
    		public List getObjects(List uris) {
    			throw new UnsupportedOperationException();
    		}

			public void invalidateObjects(Collection<SubterraURI> uris) {
				throw new UnsupportedOperationException();
			}
    	};

    	private IObjectResolver getResolver() {
    		return getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
    	}
    	
    	// interface IObjectAccessor
    	public List getObjects(List uris) {
    		List ret = new ArrayList(uris.size());
    		for (Iterator iter = uris.iterator(); iter.hasNext();) {
    			SubterraURI uri = (SubterraURI) iter.next();
    			ret.add(getObject(uri));
    		}
    		return ret;
    	}		

    	// interface IObjectAccessor
    	@Override
    	public IDataObject getObject(SubterraURI uri) {
    		
    		// When no shared accessor is present, caching is skipped and the latest object is
    		// always read.
    		IObjectAccessor accessor = AbstractDocumentCreator.actuallyUsedObjectAccessor;
    		if (accessor != null) {
    			// The cache is used only during the reindex phase or when the URI resolves to a
    			// local id with a revision. An unrevisioned URI outside reindexing falls through
    			// to the most recent object.
    			if (isReindex() || getResolver().getObjectIdForSubterraURI(uri).getLocalId().getRevision() != null) {
    				// cached data object
    				return accessor.getObject(uri);
    			}
    		}
    		
			// most recent object
    		return myNotCachingAccessor.getObject(uri);
    	}

		public void invalidateObjects(Collection<SubterraURI> uris) {
			throw new UnsupportedOperationException();
		}
		
    }
    /**
     * The single accessor instance that getObjectAccessor returns for every serialization of this
     * document.
     */
    private final MyCachingAccessor myCachingAccessor = new MyCachingAccessor();

	/**
	 * Returns zero or one id. Deriving the id may parse the whole content when the subclass
	 * derives ids from content.
	 */
	@Override
    public List getContainedObjectIds(boolean isCreate) {
        ensureObjectIdIsLoaded(isCreate);
    	if (containedObjId == null) {
    		return Collections.EMPTY_LIST;
    	}
    	else {
    		return Collections.singletonList(containedObjId);
    	}
    }

	/**
	 * Returns a filled clone, never the stored object. The requested id must match the contained
	 * id once its revision is removed, or UnknownObjectException is raised.
	 */
	@Override
    public IDataObject getContainedObject(ILocalId localId, boolean stickyRevision) throws UnknownObjectException {
        if (localId == null) {
        	throw new IllegalArgumentException("localId is null");
        }

        // Ensure object is loaded.
        ensureObjectIsLoaded(stickyRevision);

        // containedObjId is kept without revision, so the request is normalised the same way
        // before comparing; a revisioned and an unrevisioned id of the same object both match.
        localId = localId.removeRevision();
        if (!localId.equals(getContainedObjId())) {
            throw new UnknownObjectException(localId);
        }
        
        // The clone carries this document's revision and location, and with stickyRevision it also
        // has sticky revisions set and derived fields removed.
        return cloneAndFillContainedObject(stickyRevision);
    }

    public boolean canContainObject(IDataObject obj) {
    	// The decision rests only on the object's prototype name and on whether this document is
    	// still empty.
    	String protoName = getPrototypeNameForDataObject(obj);
    	
    	return canContainPrototype(protoName);
    }
    
    /**
     * A document holds at most one object. It accepts the permitted prototype only while no id is
     * present; for example, after addContainedObject succeeds, a second call with the same
     * prototype returns false.
     */
    public boolean canContainPrototype(String protoName) {
        if (!permittedPrototype.equals(protoName)) {
            return false;
        }

        // The id may still be hidden in unparsed raw content, so it is derived first; otherwise an
        // unparsed but full document would look empty.
        ensureObjectIdIsLoaded(false);
    	if (containedObjId == null) {
    		return true;
    	}
    	else {
    		return false;
    	}        
    }
    
	/**
	 * Replacing the object under the current id is always allowed. A different id must pass
	 * canContainObject, which fails once any object is present. The object is cloned so that later
	 * edits by the caller do not reach this document.
	 */
	@Override
    public boolean setContainedObject(ILocalId localId, IDataObject obj) {
		if (localId == null) {
    		throw new IllegalArgumentException("localId is null");
    	}
    	
    	if (obj == null) {
    		throw new IllegalArgumentException("obj is null");
    	}
    	
    	// The current id is loaded before comparing so that pending raw content counts as an
    	// existing object.
    	ensureObjectIdIsLoaded(false);

        localId = localId.removeRevision();

        if (!localId.equals(containedObjId) && !canContainObject(obj)) {
            throw new IllegalArgumentException("object " + obj + " can't be persisted in this document");
        }
        
        // Without this, ensureObjectIsLoaded would later parse the old raw content and overwrite
        // the object set here.
        inputStreamSource = null; // invalidate any possible raw content
        containedObjId = localId;
        
        try {
            // A failed clone is reported as an unchecked internal error, leaving containedObjId
            // already set to the new id.
            containedObj = DataObjectUtils.cloneDataObject(obj);
        }
        catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR", e);
        }

        // Assign correct DO.id as a key.
        setDataObjectId(containedObj, containedObjId);

        // Contained data object has been modified.
    	setModified(true);
    	
        return true;
    }
    
	/**
	 * Removal succeeds only for the contained id, compared without revision. It empties all three
	 * state fields so that canContainPrototype accepts a new object afterwards.
	 */
	@Override
    public void removeContainedObject(ILocalId localId) throws UnknownObjectException {
    	if (localId == null) {
    		throw new IllegalArgumentException("localId is null");
    	}

    	ensureObjectIdIsLoaded(false);

    	localId = localId.removeRevision();

        if (localId.equals(containedObjId)) {
            // The raw source must go too, or the next load would bring the removed object back
            // from it.
            inputStreamSource = null; // invalidate any possible raw content
            containedObjId = null;
            containedObj = null;

            // Contained data object has been modified.
            setModified(true);
        }
        else {
            throw new UnknownObjectException(localId);
        }
    }
    
    /**
     * Adds the first and only object. The object is cloned, the subclass derives its id from the
     * clone and this location with isCreate false, the id is written into the clone, and
     * finishAddition then runs with the final id and object.
     */
    public ILocalId addContainedObject(IDataObject obj) {
    	if (obj == null) {
    		throw new IllegalArgumentException("obj is null");
    	}

        if (!canContainObject(obj)) {
            throw new IllegalArgumentException("object " + obj + " can't be persisted in this document");
        }

        // Clearing the raw source keeps a later ensureObjectIsLoaded from replacing the new object
        // with parsed content.
        inputStreamSource = null; // invalidate any possible raw content

        try {
            containedObj = DataObjectUtils.cloneDataObject(obj);
        }
        catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
        
        // Derive data object's id
        String protoName = getPrototypeNameForDataObject(containedObj);
        // The prototype name is read from the clone, so the id reflects the object's own
        // prototype, which canContainObject has already matched to the permitted one.
        IObjectId relocatedObjId = deriveDataObjectId(protoName, getLocation(), containedObj, false);
        containedObjId = relocatedObjId.getLocalId();
        
        // Assign correct DO.id as a key.
        setDataObjectId(containedObj, containedObjId);
        
        // Do a finishing addition with the constructed id and the object.
        finishAddition(containedObjId, containedObj);

        // Contained data object has been modified.
    	setModified(true);
    	
    	return containedObjId;
    }
    
    // Do a finishing addition - inheritors get the object and its constructed id.
    protected abstract void finishAddition(ILocalId containedObjId, IDataObject containedObj);
    
    /**
     * Renames the contained object. The old id must match the current one without revision; both
     * ids are normalised before use, and the change is registered and followed by relocate.
     */
    public void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException {
    	if (oldLocalId == null) {
    		throw new IllegalArgumentException("oldLocalId is null");
    	}

    	if (newLocalId == null) {
    		throw new IllegalArgumentException("newLocalId is null");
    	}

    	// Only the id is needed for the match check, so this may avoid a full parse when ids are
    	// not derived from content.
    	ensureObjectIdIsLoaded(false);

    	oldLocalId = oldLocalId.removeRevision();
    	newLocalId = newLocalId.removeRevision();

        if (!oldLocalId.equals(containedObjId)) {
            throw new UnknownObjectException(oldLocalId);
        }

        // Assign correct DO.id as a key.
        ensureObjectIsLoaded(false);
        // ensureObjectIsLoaded above must come first: parsing sets containedObjId from the
        // content, so parsing after this assignment would silently restore the old id.
        containedObjId = newLocalId;
        setDataObjectId(containedObj, containedObjId);

        // Invalidate the raw content.
        inputStreamSource = null;

        // Contained data object has been modified.
    	setModified(true);
    	
        // Register assigning an id externally.
    	registerAssignedId(oldLocalId, newLocalId);
    	
        // Relocate the data object.
        relocate();
    }
    
	/**
	 * Serializes a filled clone rather than the stored object, because serializeToXMLDocument
	 * strips extension fields from whatever it receives. Every failure, including an empty
	 * document whose clone is null, surfaces as a RuntimeException wrapping the cause.
	 */
	@Override
    public InputStream getContent() {
        try {
        	Document doc = serializeToXMLDocument(cloneAndFillContainedObject(false));
            
            // The whole XML is buffered in memory and handed back as a fresh stream, so each call
            // yields an independent stream.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DOMHelper.writeDocument(doc, os);

            return new ByteArrayInputStream(os.toByteArray());
        }
        catch (Exception e) {
            // There has been a unexpected exception - it should never happen.
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

	/**
	 * Only stores the source and forgets the old object and id. Parsing is deferred until
	 * ensureObjectIdIsLoaded or ensureObjectIsLoaded is first called.
	 */
	@Override
    public void setContent(IDocument.IInputStreamSource iss) {
        // set new raw input stream source and reset contained object 
    	// so that the object would be re-parsed only when really needed
        inputStreamSource = iss;
        containedObj = null;
        containedObjId = null;

        // Contained data object has been modified.
    	setModified(true);
    } 
	
    /**
     * Guards id derivation and parsing. The fast paths read the state fields without it, which is
     * why each check is repeated inside the lock.
     */
    private final Object parsingMutex = new Object();
    
    /**
     * Makes containedObjId available with as little parsing as possible. When the subclass derives
     * ids from content the whole object is parsed; otherwise the id comes from prototype name and
     * location alone.
     */
    private void ensureObjectIdIsLoaded(boolean isCreate) {
        // No care in case object is already loaded (either from raw stream or set from outside).
    	// This is the fastest path - it happens most often and must be unsynchronized.
    	if (inputStreamSource == null || containedObjId != null) {
    		return;
    	}
    	
    	synchronized (parsingMutex) {
            // No care in case object is already loaded (either from raw stream or set from outside).
    		// This 'duplicate' check is necessary for synchronization issue.
        	if (inputStreamSource == null || containedObjId != null) {
        		return;
        	}
            
        	// Derive data object's id
        	if (isDerivingObjectIdFromContent(getPermittedPrototype())) {
        		// In this case it is needed to parse the whole object now - the rest of this method is skipped.
        		ensureObjectIsLoaded(false);
        		return;
        	}
        	
            // No parsed object is passed, so the subclass must derive the id from prototype name
            // and location; isCreate comes from getContainedObjectIds and is false from every
            // other caller here.
            IObjectId relocatedObjId = deriveDataObjectId(getPermittedPrototype(), getLocation(), null, isCreate);
            containedObjId = relocatedObjId.getLocalId();
    	}
    }

    /**
     * Implementing class should return true when deserialized object itself is required for deriving object's ID. 
     */
    protected abstract boolean isDerivingObjectIdFromContent(String prototypeName);

	/**
	 * Parses pending raw content once; on success inputStreamSource becomes null and later calls
	 * return at once. Every exception is swallowed and only marks the document invalid. If the
	 * failure happens before the object is built, the source stays set and the next call tries
	 * again; stickyRevision only matters for the call that actually parses.
	 */
	private void ensureObjectIsLoaded(boolean stickyRevision) {
        // nothing to parse
        if (inputStreamSource == null) {
            return;
        }

        // This 'duplicate' check is necessary for synchronization issue.
    	synchronized (parsingMutex) {
            if (inputStreamSource == null) {
                return;
            }
            
    		try {
    			Document parsedContent;
    			// A DOM-backed source already holds a parsed tree, which avoids parsing the bytes
    			// a second time.
    			if (inputStreamSource instanceof DOMInputStreamSource) {
    				parsedContent = ((DOMInputStreamSource) inputStreamSource).getParsedContent();
    			}
    			else {
    				parsedContent = DOMHelper.parseDocument(inputStreamSource.createInputStream(), null);
    			}
                
    			containedObj = deserializeFromXMLDocument(parsedContent, stickyRevision);
    	        // The source is dropped only after deserialization has succeeded, so a failed
    	        // parse can be retried.
    	        inputStreamSource = null; // delete raw source since it is not needed anymore

    	        // Content has been parsed - the document is valid unless the object has no id.
    	        setInvalid(false);

    	        // Get the objectId from the parsed object.
    	        SubterraURI uri = containedObj.getId();
    	        // An object without id makes the document invalid and clears the id, so
    	        // getContainedObject then rejects every requested id.
    	        if (uri == null) {
	    	        setInvalid(true);
	    	        if (log.isDebugEnabled()) {
	    	        	log.debug("Invalid content set for document " + this);
	    	        }
	    	        containedObjId = null;
    	        }
    	        else {
    	        	// The URI is resolved into an object id, and only its local part is kept as
    	        	// this document's key.
    	        	IObjectId objId = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver().getObjectIdForSubterraURI(uri);
        	        containedObjId = objId.getLocalId();
    	        }
    	        
    	        // References are filled only for valid content, so fillContainedReferences never
    	        // receives a null id from this call.
    	        if (!isInvalid()) {
    	            fillContainedReferences(containedObjId, containedObj);
    	        }
    		}
    		catch (Exception e) {
    			// The content could not be parsed - the document is invalid.
    	        setInvalid(true);
    	        
    	        // Do not log when invalid content is expected.
    	        if (!ExpectInvalidContentContext.isIn() && log.isDebugEnabled()) {
    	        	// Inside an ExpectInvalidContentContext even debug logging of the failure is
    	        	// suppressed.
    	        	log.debug("Invalid content set for document " + this, e);
    	        }
    		}
            
    	}
    }
    
    /**
     * Returns a deep copy decorated with this document's revision and its absolute location
     * without revision, with empty fields filled in from the prototype. With stickyRevision the
     * copy also gets sticky revisions for that revision and has derived fields removed. The stored
     * object itself is not modified, and null is returned when nothing is loaded.
     */
    private IDataObject cloneAndFillContainedObject(boolean stickyRevision) {
    	ensureObjectIsLoaded(stickyRevision);
    	
    	if (containedObj == null) {
    		return null;
    	}
    	else {
	    	IDataObject obj;
	        try {
	            obj = DataObjectUtils.cloneDataObject(containedObj);
	        }
	        catch (Exception e) {
	            throw new RuntimeException("INTERNAL ERROR", e);
	        }
	
	        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
	
	        IVersionedDataObject verObj = DataObjectUtils.getVersionedDataObjectExtension(obj, engine.getObjectResolver());
	        // The revision comes from this document's location, not from the object, so the copy
	        // reports the revision it was read at.
	        verObj.setRevision(getLocation().getRevision());
	
	        ILocatedDataObject locObj = DataObjectUtils.getLocatedDataObjectExtension(obj);
	        locObj.setLocation(getAbsoluteLocation().removeRevision());
	        
	        DataObjectUtils.fillEmptyDataObject(obj, engine.getObjectResolver(), engine.getDataPrototypeProvider());
	
	        // Derived fields are removed only from sticky-revision copies, and only when the
	        // engine provides a derived fields provider.
	        if (stickyRevision) {
		        setStickyRevisionsForDataObject(obj, getLocation().getRevision());
		        
		        // remove derived fields
		        IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
		        if (derivedFieldsProvider != null) {
		        	IObjectId objId = engine.getObjectResolver().getObjectIdForSubterraURI(obj.getId());
		        	derivedFieldsProvider.removeDerivedFields(objId, obj);
		        }
	        }
	        
	        return obj;
    	}
    }
    
    /**
     * Exposes the stored instance itself after loading, so subclass changes to it affect this
     * document directly.
     */
    protected IDataObject getContainedObj(boolean stickyRevision) {
    	ensureObjectIsLoaded(stickyRevision);
    	
    	return containedObj;
    }
    
    /**
     * Returns whatever is stored without triggering a parse, so it is null while raw content is
     * still pending.
     */
    protected IDataObject getContainedObjNoLoad() {
    	return containedObj;
    }
    
    protected ILocalId getContainedObjId() {
    	// this in case containedObjId is derived from content and if the content
    	//  is to be parsed, it just won't be parsed twice at all (first time when
    	//  getting containedObjId, then when getting containedObj)
    	ensureObjectIdIsLoaded(false);
    	
    	return containedObjId;
    }

    /**
     * Hook that runs at the end of assignObjectId after the new id is in place; it does nothing
     * here.
     */
    protected void relocate() {
    }
    
    /**
     * Serializes given data object into a DOM document.
     */
    protected Document serializeToXMLDocument(IDataObject dataObject) throws ParserConfigurationException {
        
    	// The object passed in loses its located, versioned and id-extension fields, so callers
    	// pass a copy; getContent passes a fresh clone.
    	if (dataObject == null) {
            throw new IllegalArgumentException("dataObject is null");
        }

        // use this class's classloader as context classloader during serialization
        ClassLoader origCl = Thread.currentThread().getContextClassLoader();
        // The context classloader is switched to this class's loader for the duration and is
        // restored in the finally block even when serialization fails.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
            IDataPrototypeProvider dataPrototypeProvider = engine.getDataPrototypeProvider();
            IObjectResolver resolver = engine.getObjectResolver();
            IConfiguration config = engine.getConfiguration();

            // remove possible extension methods
            DataObjectUtils.removeLocatedDataObjectExtension(dataObject);
            DataObjectUtils.removeVersionedDataObjectExtension(dataObject, engine.getObjectResolver());
            DataObjectUtils.removeDataObjectIdExtendedFields(dataObject);
            
            IDataPrototype prototype = dataPrototypeProvider.getDataPrototype(
                    resolver.getDataPrototypeNameForSubterraURI(dataObject.getPrototype()));
            
            // The subclass hook runs after extensions are stripped and before any element is
            // created, so it sees the bare object.
            prepareForSerialization(prototype, dataObject);
            
            Document doc = DOMHelper.createDocument();
            Element instNode = serializeDataObject(doc, prototype, dataObject);
            
        	// A positive model.revision is written as the version attribute on the root element.
        	// With 0 or no setting the attribute is omitted, and deserializeFromXMLDocument then
        	// reads the version as 0.
        	int formatVersion = config.getInt(CONFIG_KEY_MODEL_REVISION, 0);
        	if (formatVersion > 0) {
                instNode.setAttribute(ATTR_VERSION, String.valueOf(formatVersion));
        	}
            
			if (log.isDebugEnabled()) {
	            log.debug("Data object " + dataObject + " serialized as:\n" + doc);
			}

            return doc;
        }
        finally {
            Thread.currentThread().setContextClassLoader(origCl); // reset back to avoid possible problems
        }
    }
    
    /**
     * Prepares the data object for serialization.
     */
    protected abstract void prepareForSerialization(IDataPrototype prototype, IDataObject dataObject);

    /**
     * Converts a camel-case prototype name to a lowercase, hyphen-separated element name. For
     * example, WorkItem becomes work-item and ABc becomes a-bc. An empty name fails at charAt(0).
     */
    private String getPrototypeElementName(String protoName) {
        StringBuffer sb = new StringBuffer();
        sb.append(Character.toLowerCase(protoName.charAt(0)));
        for (int i = 1; i < protoName.length(); i++) {
            char c = protoName.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append('-');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a text node for a value, or returns null for null so that callers append nothing.
     * Characters invalid in XML 1.0 are stripped first.
     */
    private Node createSafeTextNode(Document doc, String valueStr) {
        if (valueStr == null)
            return null;
        
        // special chars (f.e. 0x1B) could be valid in java String, but not in XML 1.0, so remove them
        valueStr = DOMHelper.stripXMLInvalidCharacters(valueStr);

        // Each indexOf returns -1 when its character is absent, so the sum equals -3 only when
        // none of CR, LF or TAB occurs. For "a\nb" the sum is -1 + 1 + -1 = -1, so CDATA is
        // chosen, and "x\r\ny" would be stored as "x\ny".
        Node content;
        // Use a CDATA section when the value contains CR, LF or TAB
        if (valueStr.indexOf('\r') + valueStr.indexOf('\n') + valueStr.indexOf('\t') > -3) {
           // Strip out CR in any case we use CDATA
           valueStr = valueStr.replaceAll("\r", "");
           content = doc.createCDATASection(valueStr);
        } else {
           content = doc.createTextNode(valueStr);
        }
        return content;
    }

    /**
     * A field with exactly one child element is decoded by its declared type through
     * transformElementToValue; more than one child is rejected; otherwise the text content is
     * used. Text fields without a text-type attribute get a guessed type.
     */
    @SuppressWarnings("unchecked")
	protected Object transformToValue(String fieldName, Element fieldElement, IDataPrototype proto) {
    	
    	List elements = DOMHelper.getContainedElements(fieldElement);
        if (elements.size() == 1) {
        	Element content = (Element) elements.get(0);
            // The declared type comes from the prototype that owns the field, which may differ
            // from the document's prototype for inherited or extension fields.
            return transformElementToValue(fieldName, content, proto.getKeyType(fieldName));
        } 
        else if (elements.size() > 1) {
            throw new IllegalArgumentException("Only one element expected as child! parent = " + fieldElement);
        }
        
        String strValue = DOMHelper.getContainedText(fieldElement);
        
        IType type = proto.getKeyType(fieldName);
    	if (type instanceof IPrimitiveType) {
    		IPrimitiveType pt = (IPrimitiveType) type;
    		if (Text.class.getName().equals(pt.getTypeName())) {
    			if (strValue == null) {
    				return null;
    			}

    			String textType = DOMHelper.getAttributeValue(fieldElement, ATTR_TEXT_TYPE);
        		if (textType == null) {
        			// Comment text defaults to plain text, otherwise guess from the content
	    			if ("Comment".equals(proto.getName()) && "text".equals(fieldName)) {
	    				textType = "text/plain";
	    			}
	    			else if ((strValue.indexOf("<") != -1) && (strValue.indexOf(">") != -1)) {
	    				textType = "text/html";
	    			}
	    			else {
	    				textType = "text/plain";
	    			}
        		}
        		return new Text(textType, strValue);
    		}
    	}
    	// Non-Text types and Text values in non-primitive positions go through the plain string
    	// decoder.
    	return transformStringToValue(fieldName, strValue, proto);
    }
    
    /**
     * Decodes a single child element according to the declared type. Lists are decoded per item
     * type, and structs go through the type's own serializer when it has one. Any type not handled
     * here ends in an UnsupportedOperationException naming the element.
     */
    private Object transformElementToValue(final String featureName, Element value, IType type) {
    	
    	if (type instanceof IReferenceType) {
        }
    	else if (type instanceof IListType) {
            final IType itemType = ((IListType) type).getItemType();
            if (itemType instanceof IStructType) {
                // Each child of the list element is parsed as a struct using the same feature
                // name.
                return readCollection(value, new ListItemTransformer() {
                	public Object transform(Element item) {
		                return parseStruct(featureName, item, (IStructType) itemType);
		            }
		        });
            }
            else if (itemType instanceof IReferenceType) {
                final IReferenceType ref = (IReferenceType) itemType;
                return readCollection(value, new ListItemTransformer() {
                	public Object transform(Element item) {
                        String str = DOMHelper.getContainedText(item);
                        // Reference items are resolved against the URI of the prototype that the
                        // reference type names.
                        return deserializeReference(str, getPrototypeUriForPrototypeName(ref.getPrototype()));
                    }
                });
            }
            else if (itemType instanceof IPrimitiveType) {
                final IPrimitiveType primType = (IPrimitiveType) itemType;
                return readCollection(value, new ListItemTransformer() {
                	public Object transform(Element item) {
                        String str = DOMHelper.getContainedText(item);
                        // A Text item keeps a Text value only when the item carries a text-type
                        // attribute; otherwise the deserialized value is returned as is.
                        Object value = deserializePrimitiveValueNoEx(str, primType.getTypeName());
                        if (Text.class.getName().equals(primType.getTypeName()) && value instanceof String) {
                        	String textType = DOMHelper.getAttributeValue(item, ATTR_TEXT_TYPE);
                        	if (textType != null) {
                        		return new Text(textType, (String) value);
                        	}
                        }
                        return value;
                    }
                });
            }
            else if (itemType instanceof IEnumType) {
                // Enum items are kept as their raw strings.
                return readCollection(value, new ListItemTransformer() {
                	public Object transform(Element item) {
                        String str = DOMHelper.getContainedText(item);
                        return deserializePrimitiveValueNoEx(str, String.class);
                    }
                });
            }
            else {
            	throw new UnsupportedOperationException();
            }
        }
    	else if (type instanceof IStructType) {
    		IStructType structType = (IStructType) type;

    		IStructValueSerializer serializer = structType.getSerializer();
        	IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        	IObjectResolver resolver = engine.getObjectResolver();
        	IReferenceResolver refres = engine.getReferenceResolver();

        	// The struct serializer needs the context id, so an unknown context is turned into an
        	// unchecked IllegalStateException.
        	IContextId contextId;
			try {
				contextId = getContext().getId();
			} catch (UnknownContextException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}

            if (serializer != null) {
				return serializer.deserializeValue(resolver, refres, contextId, featureName, value, structType);
            }
            else {
		         return parseStruct(featureName, value, structType);
            }
    	}
    	
		throw new UnsupportedOperationException("Unable to decode element: " + value);
    }
    
    /**
     * Builds a map from the keys that the struct type declares, not from the XML, so item elements
     * whose id is not a declared key are ignored. Missing list keys become empty lists and other
     * missing keys are left out. For example, keys a (string) and b (list) with only an item for a
     * give {a=..., b=[]}.
     */
    protected Map parseStruct(String featureName, Element struct, IStructType structType) {
        // The check uses the node name, so the element must be exactly a struct element.
        if (!"struct".equals(struct.getNodeName())) {
            throw new IllegalArgumentException("Element with name: struct was expected. "
                    + "But element with name: " + struct.getTagName() + " was found.");
        }
    
        Map map = new HashMap();
        
        for (Iterator iter = structType.getKeyNames().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			IType itemType = structType.getKeyType(key);

			Node itemNode = findStructItemNode(struct, key);
			Object value = null;
			if (itemNode != null) {
				value = parseStructItem(itemNode, key, itemType);
			}
			else if (itemType instanceof IListType) {
				value = new ArrayList();
			}
			
			// A present item is stored even when it parses to null, which keeps "present but
			// empty" apart from "absent".
			if (itemNode != null || value != null) {
				map.put(key, value);
			}
		}

        return map;
    }
    
    /**
     * Enum and primitive items are read from the text, and Text values default to text/plain,
     * unlike top-level fields, which guess HTML. Other types need exactly one child element,
     * except that a list type with any other child count becomes an empty list.
     */
    private Object parseStructItem(Node itemNode, String structKey, IType type) {
    	if (type instanceof IEnumType) {
    		return DOMHelper.getContainedText(itemNode);
    	}
    	
        if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String strValue = DOMHelper.getContainedText(itemNode);
            try {
                Object value = deserializePrimitiveValue(strValue, primitiveType.getTypeName());
                if (!Text.class.getName().equals(primitiveType.getTypeName())) {
                	return value;
                }

                String textType = DOMHelper.getAttributeValue((Element) itemNode, ATTR_TEXT_TYPE);
                if (textType == null) {
                	// text-type attribute is not present - assume plain text
                	textType = "text/plain";
                 }
                
                return new Text(textType, strValue);
            }
            catch (ParseException e) {
                // ParseException is rewrapped as an unchecked IllegalArgumentException, keeping
                // the original as the cause.
                throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
            }
        }
        else if (type instanceof IReferenceType) {
            IReferenceType ref = (IReferenceType) type;
            String strValue = DOMHelper.getContainedText(itemNode);
            // References are resolved against the prototype URI that the reference type names.
            return deserializeReference(strValue, getPrototypeUriForPrototypeName(ref.getPrototype()));
        }
        else {
        	List elements = DOMHelper.getContainedElements(itemNode);
            if (elements.size() == 1) {
            	Element content = (Element) elements.get(0);
                return transformElementToValue(structKey, content, type);
            } 
            else if (type instanceof IListType) {
                return new ArrayList();
            }
        }
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
    
    /**
     * Scans only the direct element children for an item whose id attribute matches. The first
     * match wins, so later duplicates are ignored.
     */
    private Node findStructItemNode(Node node, String id) {
    	NodeList nodeList = node.getChildNodes();
    	for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (e.getTagName().equals(ITEM_TAG_NAME) && id.equals(e.getAttribute(ID_ATTRIBUTE_NAME))) {
					return e;
				}
			}
		}
    	return null;
    }
    
	/**
	 * Requires a list element, and each child must be an item, list or struct element. Items that
	 * transform to null are dropped, and a null element yields an empty list.
	 */
	@SuppressWarnings("unchecked")
    private Collection readCollection(Element value, ListItemTransformer transformer) {
        Collection result = new ArrayList();
        if (value == null) {
            return result;
        }
        
        if (!LIST_TAG_NAME.equals(value.getTagName())) {
            throw new IllegalArgumentException("Element with name: list was expected. "
                    + "But element with name: " + value.getTagName() + " was found.");
        }
        List elements = DOMHelper.getContainedElements(value);
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            checkListElementName(element);
    	    Object transformed = transformer.transform(element);
            if (transformed != null) {
            	result.add(transformed);
            }
        }
        return result;
    }

    /**
     * Nested list and struct elements are accepted as list children because serializeListItem
     * writes them without an item wrapper.
     */
    private void checkListElementName(Element element) {
        if (!ITEM_TAG_NAME.equals(element.getTagName()) && !LIST_TAG_NAME.equals(element.getTagName()) 
        		&& !STRUCT_TAG_NAME.equals(element.getTagName())) {
            throw new IllegalArgumentException("Element with name: item, list or struct was expected. "
                    + "But element with name: " + element.getTagName() + " was found.");
        }
    }
    
    /**
     * Decodes a text-only field value by its declared type. Null text gives null, and unknown type
     * kinds return the string unchanged.
     */
    private Object transformStringToValue(String fieldName, String value, IDataPrototype proto) {
    	
    	if (value == null) {
    		return null;
    	}
    	
    	IType type = proto.getKeyType(fieldName);
        // The assignee field is read from plain text as a one-element list, the counterpart of
        // serializeDataObject writing a single assignee without a list. An unresolved reference
        // gives an empty list, and the declared type must be a list of references for the casts to
        // hold.
        if ("assignee".equals(fieldName)) {
        	Collection result = new ArrayList();
            IReferenceType refType = (IReferenceType) ((IListType) type).getItemType();
            SubterraURI uri = deserializeReference(value, getPrototypeUriForPrototypeName(refType.getPrototype()));
            if (uri != null) {
            	result.add(uri);
            }
            return result;
        }
        else if (type instanceof IEnumType) {
        	// represented as a plain string
            return value;
        }
        else if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            try {
                return deserializePrimitiveValue(value, primitiveType.getTypeName());
            }
            catch (ParseException e) {
                throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
            }
        }
        else if (type instanceof IReferenceType) {
            IReferenceType ref = (IReferenceType) type;
            return deserializeReference(value, getPrototypeUriForPrototypeName(ref.getPrototype()));
        }
        
        return value;
    }

    /**
     * @param incompatibleCustomFieldRef one-element array for returning of incompatible custom field definition when parsing old field under the same ID
     */
    private Object transformCustomToValue(Element featureElement, ICustomField cf, ICustomField[] incompatibleCustomFieldRef) {
    	// First tries the configured field definition. If that throws any RuntimeException, the
    	// definition stored in the element itself is parsed and used, with unknown text types
    	// coerced to HTML, and is returned through the one-element array so the caller stores the
    	// value as incompatible. A failure in this second attempt propagates.
    	try {
    		return transformCustomToValue(featureElement, cf, /*suppressUnknownTextType=*/false);
    	}
    	catch (RuntimeException e) {
    		// parse the value with the field definition stored in the element itself
    		incompatibleCustomFieldRef[0] = CustomField.parseField(featureElement, null);
    		Object value = transformCustomToValue(featureElement, incompatibleCustomFieldRef[0], /*suppressUnknownTextType=*/true);
    		log.info("Successfully parsed incompatible custom field " + incompatibleCustomFieldRef[0] + " of item: " + containedObjId + " to value: " + value);
    		return value;
    	}
    }

    /**
     * A single child element is decoded as a structured value, and more than one child is
     * rejected. Plain text is parsed as a primitive value; multi-valued fields wrap that value in
     * a list, and blank text gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private Object transformCustomToValue(Element featureElement, ICustomField cf, boolean suppressUnknownTextType) {
        List elements = DOMHelper.getContainedElements(featureElement);
        if (elements.size() == 1) {
           	Element content = (Element) elements.get(0);
        	return transformCustomElementToValue(content, cf);
        } 
        else {
	        if (elements.size() > 1) {
	            throw new IllegalArgumentException("Only one element expected as child! parent = " + featureElement);
	        }
	        
	        if (cf.isMulti()) {
	        	List list = new ArrayList();
	        	String strValue = DOMHelper.getContainedText(featureElement);
	        	if (strValue.trim().length() > 0) {
	        		Object value = parseContainedTextAsCustomFieldPrimitiveValue(featureElement, cf, suppressUnknownTextType);
	        		if (value != null) {
	        			list.add(value);
	        		}
	        	}
	        	return list;
	        }
	        else {
        		return parseContainedTextAsCustomFieldPrimitiveValue(featureElement, cf, suppressUnknownTextType);
	        }
        }
    }
    
    /**
     * Interprets the element's text according to the field definition. Text values default to
     * text/plain, struct fields must have empty text, and code types always become plain Text.
     */
    private Object parseContainedTextAsCustomFieldPrimitiveValue(Element featureElement, ICustomField cf, boolean suppressUnknownTextType) {
        String strValue = DOMHelper.getContainedText(featureElement);

    	IType type = cf.getType();
    	if (type instanceof IPrimitiveType) {
    		IPrimitiveType pt = (IPrimitiveType) type;
    		// This may throw for a stored type that cannot be converted, which sends
    		// transformCustomToValue into its fallback path.
    		checkIncopatibleCustomFiledType(featureElement, pt);
    		
    		if (Text.class.getName().equals(pt.getTypeName())) {
    			if (strValue == null) {
    				return null;
    			}

    			String textType = DOMHelper.getAttributeValue(featureElement, ATTR_TEXT_TYPE);
        		if (textType == null) {
        			textType = "text/plain";
        		}
        		
        		// This is used only on the fallback path, so values read with a stored definition
        		// keep a text type that the model understands.
        		if (suppressUnknownTextType) {
        			if (!("text/plain".equals(textType) || "text/html".equals(textType))) {
        				// unknown text types are treated as HTML
        				textType = "text/html";
        			}
        		}
        		
        		return new Text(textType, strValue);
    		}
    	}
    	else if (type instanceof IStructType) {
    		// A struct cannot be given as text: non-empty text throws, which triggers the
    		// fallback, and empty text means no value.
    		if (StringUtils.getNullIfEmpty(strValue) != null) {
    			throw new IllegalArgumentException();
    		}
    		return null;
    	}
    	else if (type instanceof ICodeType) {
    		return new Text("text/plain", strValue);
    	}

    	// Remaining primitive types, references and enums are decoded from the string by
    	// transformCustomStringToValue.
    	return transformCustomStringToValue(strValue, cf);
    }

	/**
	 * Compares the configured type with the type label stored in the element's type attribute. It
	 * throws only when the two differ and the configured type is Boolean or DurationTime; other
	 * mismatches are left for value parsing to accept or reject.
	 */
	protected void checkIncopatibleCustomFiledType(Element featureElement,
			IPrimitiveType configuredType) {

		IType storedType = TypeMaper.getInstance().getType(featureElement.getAttribute(ATTR_CUSTOM_FIELD_TYPE));
		String typeName = configuredType.getTypeName();
		if (!configuredType.equals(storedType)) {
			if (Boolean.class.getName().equals(typeName)
				 || DurationTime.class.getName().equals(typeName)) {
				
				// Definitely not compatible.
				throw new IllegalArgumentException();
			}
		}
	}

    /**
     * Struct types parse the struct; every other type must be a list element. Multi fields return
     * the whole collection, a single enum takes its only item or an empty string, and a single
     * string joins the items with CollectionsUtil.toString. Any other combination, or an enum with
     * several items, is unsupported.
     */
    private Object transformCustomElementToValue(Element value, final ICustomField cf) {
        IType type = cf.getType();
        if (type instanceof IStructType) {
        	return parseStruct(cf.getId(), value, (IStructType) type);
        }
        
        Collection result = readCollection(value, new ListItemTransformer() {
            public Object transform(Element item) {
                String str = DOMHelper.getContainedText(item);
                return transformCustomStringToValue(str, cf);
            }
        });
    	
        if (cf.isMulti()) {
        	return result;
        }
        
        if (type instanceof IEnumType) {
            if (result.size() > 1) {
            	throw new UnsupportedOperationException("transformCustomElementToValue: value=" + (value != null ? "<" + value.getTagName() + ">" : "null") + ", cf=" + cf);
            }

            return result.isEmpty() ? "" : String.valueOf(CollectionsUtil.getFirst(result));
        }
	
        // A list with string items is joined into a single string.
        if (type instanceof IPrimitiveType && String.class.getName().equals(((IPrimitiveType) type).getTypeName())) {
            return CollectionsUtil.toString(result);
        }
        
    	throw new UnsupportedOperationException("transformCustomElementToValue: value=" + (value != null ? "<" + value.getTagName() + ">" : "null") + ", cf=" + cf);
    }
    
    /**
     * Null text gives null. References are resolved against the id of the referenced prototype
     * taken from the prototype provider, and enums are trimmed, with an empty result meaning no
     * value.
     */
    protected Object transformCustomStringToValue(String value, ICustomField cf) {
    	
    	if (value == null) {
    		return null;
    	}
    	
		IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        if (cf.getType() instanceof IPrimitiveType) {
            String typeName = ((IPrimitiveType) cf.getType()).getTypeName();
            try {
                return deserializePrimitiveValue(value, typeName);
            }
            catch (ParseException e) {
                throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
            }
        } 
        else if (cf.getType() instanceof IReferenceType) {
            String refType = ((IReferenceType) cf.getType()).getPrototype();
            IDataPrototype refProto = engine.getDataPrototypeProvider().getDataPrototype(refType);
			return deserializeReference(value, refProto.getId());
        } 
        else if (cf.getType() instanceof IEnumType) {
        	// represented as a trimmed string, empty means no value
        	String enumValue = value.trim();
        	return enumValue.length() == 0 ? null : enumValue;
        }
        
        return value;
    }
    
    /** 
     * Derives the object ID for given data object properties.
     */
    protected abstract IObjectId deriveDataObjectId(String protoName, ILocation loc, IDataObject parsedDataObject, boolean isCreate);
    
    /**
     * Builds a fresh, empty-filled object of the permitted prototype and fills it from the field
     * elements of the root. The root is found by the hyphenated prototype name, with a component
     * element as the fallback. The object's id is derived and finishDeserialization runs before it
     * is returned.
     */
    protected IDataObject deserializeFromXMLDocument(Document doc, boolean stickyRevision) throws PersistenceException {
    	
        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }
    	
        // use this class's classloader as context classloader during deserialization
        ClassLoader origCl = Thread.currentThread().getContextClassLoader();
        // The context classloader is switched as in serialization and restored in finally.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    	
        try {
        	IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        	IObjectResolver resolver = engine.getObjectResolver();
        	IDataPrototypeProvider dataPrototypeProvider = engine.getDataPrototypeProvider();
        	IConfiguration config = engine.getConfiguration();
        	
        	// A document whose version is above the configured model.revision is rejected; for
        	// example, version 3 with model.revision 2 fails, while an unparsable or missing
        	// version counts as 0 and always passes.
        	int formatVersion = config.getInt(CONFIG_KEY_MODEL_REVISION, 0);
        	int loadedVersion = 0;
            String loadedVersionStr = DOMHelper.getAttributeValue(doc.getDocumentElement(), ATTR_VERSION);
        	if (loadedVersionStr != null) {
        		try {
        			loadedVersion = Integer.parseInt(loadedVersionStr);
        		}
        		catch (NumberFormatException e) {
                	if (log.isDebugEnabled()) {
	        			log.debug("Unparsable XML format version for document " + getAbsoluteLocation() + ": " + loadedVersionStr + " ... ignored");
                	}
        		}
        	}
        	if (loadedVersion > formatVersion) {
        		throw new IllegalArgumentException("Incompatible XML format version " + loadedVersion + " - only versions prior to " + formatVersion + " are supported");
        	}
        	
        	IDataPrototype prototype = engine.getDataPrototypeProvider().getDataPrototype(permittedPrototype);
	        String typeName = prototype.getName();
        	
	        Map types = DataObjectUtils.getDataTypes(prototype, resolver, engine.getDataPrototypeProvider());
	
	        IDataObject dataObj = DataObjectUtils.createDataObject(prototype.getId());
	        DataObjectUtils.fillEmptyDataObject(dataObj, resolver, dataPrototypeProvider);
	        
	        Element instElm = DOMHelper.getContainedElement(doc, getPrototypeElementName(typeName));
	        if (instElm == null) {
	        	instElm = DOMHelper.getContainedElement(doc, "component");
	        }
	        if (instElm == null) {
	        	throw new IllegalArgumentException("Malformed XML document - no valid document element found");
	        }
	        
	        // Find the value of the control field first to do the rest of the work properly.
	        String controlKey = engine.getCustomFieldsProvider().getControlField(prototype.getName());
	        // The control field is decoded first because it selects which custom field definitions
	        // apply; only its first occurrence is used.
	        Object controlValue = null;
	        if (controlKey != null) {
	            for (Iterator iter = DOMHelper.getContainedElements(instElm, ELEM_FIELD).iterator(); iter.hasNext();) {
	                Element fieldElem = (Element) iter.next();
	                String fieldName = DOMHelper.getAttributeValue(fieldElem, ATTR_FIELD_NAME);
	                
	                if (controlKey.equals(fieldName)) {
	                    DataObjectUtils.TypeWithPrototype type = (DataObjectUtils.TypeWithPrototype)types.get(fieldName);
		               	controlValue = transformToValue(fieldName, fieldElem, type.getPrototype());
		               	break;
	                }
	            }
	        }
	        
	        // These definitions are used only to detect custom fields whose names conflict, before
	        // the normal per-field lookup.
	        Map<String, ICustomField> definedCustomFields = getDefinedCustomFields(getPermittedPrototype(), controlValue);
	        
	        List<Element> fields = DOMHelper.getContainedElements(instElm, ELEM_FIELD);
            for (Element fieldElem: fields) {
                String fieldName = DOMHelper.getAttributeValue(fieldElem, ATTR_FIELD_NAME);
                
                boolean prototypeFieldExists = types.containsKey(fieldName);
                // An element is a custom value when its name is not a prototype field, or when its
                // type attribute marks it as custom, which is any value except html.
                boolean isCustomFieldValue = !prototypeFieldExists || isCustomFieldValueElement(fieldElem);
                if (isCustomFieldValue) {
                	// When a defined custom field conflicts with this name, its definition and id
                	// take precedence, and the generic lookup below is skipped.
                	ICustomField conflictingCustomField = getConflictingCustomField(fieldName, definedCustomFields);
                	if (conflictingCustomField != null) {
                		ICustomField[] incompatibleCustomFieldRef = new ICustomField[1];
                		Object value = transformCustomToValue(fieldElem, conflictingCustomField, incompatibleCustomFieldRef);
                		dataObj.setCustomValue(conflictingCustomField.getId(), value, incompatibleCustomFieldRef[0]);
                		continue;
                	}
                	
                	// A custom value that shares a prototype field's name is stored under the
                	// *Conflicting* prefix; serializeCustomField strips the prefix again when
                	// writing, so the XML keeps the plain name.
                	if (prototypeFieldExists) {
                		fieldName = "*Conflicting*" + fieldName;
                	}
                    
                    // get the custom field definition
                    ICustomField cf = engine.getCustomFieldsProvider().getCustomField(fieldName, prototype.getName(), getDocumentStorage().getContextId(), controlValue);
                    
                    ICustomField[] incompatibleCustomFieldRef = new ICustomField[1];
                    // The one-element array receives the stored definition when the configured one
                    // could not parse the value, and setCustomValue records it as incompatible.
                    Object value = transformCustomToValue(fieldElem, cf, incompatibleCustomFieldRef);
                    dataObj.setCustomValue(fieldName, value, incompatibleCustomFieldRef[0]);
                }
                else {
                	// Here the field is a known prototype field, so the lookup always finds a type
                	// and its owning prototype.
                	DataObjectUtils.TypeWithPrototype type = (DataObjectUtils.TypeWithPrototype) types.get(fieldName);
                    Object value = transformToValue(fieldName, fieldElem, type.getPrototype());
                    
                    // a string value in a list field is an old-style empty collection - the field is left as is
                    if ((value instanceof String) && 
                    	(type.getType() instanceof IListType)) {
                		if (log.isDebugEnabled()) {
                			log.debug("Document " + getAbsoluteLocation() + " has old-style empty collection in field " + fieldName + ": " + value);
                		}
                    }
                    else {
	                    dataObj.setValue(fieldName, value);
                    }
                }
            }

            // The id is assigned after all fields are set, so a subclass that derives ids from
            // content sees the complete object.
            setupObjectAfterDeserialization(dataObj, stickyRevision);

            if (log.isDebugEnabled()) {
	            log.debug("deserializeFromXMLDocument: loc=" + getLocation() + ": dataObj=" + dataObj);
            }
            
        	return dataObj;
        }
        finally {
            Thread.currentThread().setContextClassLoader(origCl); // reset back to avoid possible problems
        }
    }
    
	private boolean isCustomFieldValueElement(@NotNull Element fieldElement) {
		String typeValue = DOMHelper.getAttributeValue(fieldElement, ATTR_CUSTOM_FIELD_TYPE);
		// A field element with a type attribute other than "html" holds a custom field value
		if ((typeValue != null) && !typeValue.equals("html")) {
			return true;
		}
		return false;
	}

	/**
	 * Derives the id from the parsed object and this location, stores it as the object's URI, and
	 * only then calls finishDeserialization, so subclasses always see the final id. Being final,
	 * this order cannot be changed by subclasses.
	 */
	protected final void setupObjectAfterDeserialization(IDataObject dataObj, boolean stickyRevision) throws PersistenceException {
    	
    	IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
    	IObjectResolver resolver = engine.getObjectResolver();
    	IDataPrototypeProvider dataPrototypeProvider = engine.getDataPrototypeProvider();
    	
        IDataPrototype prototype = dataPrototypeProvider.getDataPrototype(permittedPrototype);
    	
        // Derive object's URI
        String protoName = prototype.getName();
        IObjectId dataObjId = deriveDataObjectId(protoName, getLocation(), dataObj, false);
        SubterraURI dataObjURI = resolver.getSubterraURIForObjectId(dataObjId);
        DataObjectUtils.setDataObjectId(dataObj, dataObjURI, resolver, dataPrototypeProvider);

        finishDeserialization(dataObjId, prototype, dataObj, stickyRevision);
    }
    
    protected abstract void finishDeserialization(IObjectId dataObjId, IDataPrototype prototype, IDataObject dataObj, boolean stickyRevision) throws PersistenceException;
    
    /**
     * Element and attribute names of the XML format. ATTR_FIELD_NAME and ID_ATTRIBUTE_NAME share
     * the value id but apply to field elements and struct item elements respectively.
     */
    private static final String ELEM_FIELD = "field";
    private static final String ATTR_FIELD_NAME = "id";
    private static final String ATTR_CUSTOM_FIELD_TYPE = "type";
    private static final String ATTR_TEXT_TYPE = "text-type";
    private static final String ATTR_CUSTOM_FIELD_MULTI = "multi";
    private static final String LIST_TAG_NAME = "list";
    private static final String STRUCT_TAG_NAME = "struct";
    private static final String ITEM_TAG_NAME = "item";
    private static final String ID_ATTRIBUTE_NAME = "id";

    /**
     * Attribute holding the serialization format version ('model.revision').
     */
    private static final String ATTR_VERSION = "version";
    
    /**
     * Clones document without data object - the document is returned
     * in state just after creating a new instance which handles
     * no data object.
     */
    protected abstract AbstractXMLStructuredDocument cloneAsEmptyDocument();
    
    /**
     * Assigns the same raw source and parsed object to the clone rather than copying them, along
     * with the invalid, modified and promoted flags. The clone has its own lock and accessor, so
     * parsing in one document is not synchronized with the other.
     */
    public IDocument cloneDocument() {
    	AbstractXMLStructuredDocument doc = cloneAsEmptyDocument();
    	
    	doc.inputStreamSource = inputStreamSource;
    	doc.containedObj = containedObj;
    	doc.containedObjId = containedObjId;
    	
    	doc.setInvalid(isInvalid());
    	doc.setModified(isModified());
    	doc.setPromoted(isPromoted());
    	
    	return doc;
    }
    
    @SuppressWarnings({"unchecked"})
	private boolean isEmptyValue(IType type, Object value) {
    	if(value == null) {
    		return true;
    	}
    	if(type instanceof IStructType) {
    		IStructType structType = (IStructType) type;
    		Map<String, Object> map = (Map<String, Object>) value;
    		
    		IStructValueSerializer serializer = structType.getSerializer();
            if (serializer != null) {
            	return serializer.isNullValueOrEmptyCollection(map);
            }
    		
	    	for(Map.Entry<String, Object> entry: map.entrySet()) {
	    		String key = entry.getKey();
	    		Object keyValue = entry.getValue();
	    		IType keyType = structType.getKeyType(key);
	    		
	    		if (!isEmptyValue(keyType, keyValue)) {
	    			return false;
	    		}
	    	}
	    	return true;
    	}

    	if(value instanceof Collection) {
    		Collection col = (Collection) value;
    		return col.isEmpty();
    	}
    	if(value instanceof Map) {
    		Map map = (Map) value;
    		return map.isEmpty();
    	}
    	if(value instanceof String) {
    		return ((String) value).isEmpty();
    	}
    	if(value instanceof Text) {
    		return ((Text) value).getContent().isEmpty();
    	}
    	if(value instanceof Boolean) {
    		return !((Boolean) value);
    	}
    	return false;
    }
    
    /**
     * Writes the root element named after the object's prototype, then one field element for each
     * non-empty prototype field and custom field. The elements are collected in a TreeMap keyed by
     * field name, so the children come out sorted by name whatever order the maps iterate in.
     */
    private Element serializeDataObject (Document doc, IDataPrototype prototype, IDataObject obj) {
    	
        IPersistenceEngine engine = getPersistenceEngine();
        
        String elemName = getPrototypeElementName(getPrototypeNameForDataObject(obj));

        Element objElem = doc.createElement(elemName);
        doc.appendChild(objElem);

        // Field elements sorted by field name.
        Map<String, Element> fieldElements = new TreeMap<String, Element>();
        
        Map dataTypesMap = DataObjectUtils.getDataTypes(obj, engine.getObjectResolver(), engine.getDataPrototypeProvider());
        for (Iterator iter = dataTypesMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
            
            String key = (String)entry.getKey();

            IType type = ((DataObjectUtils.TypeWithPrototype)entry.getValue()).getType();
            Object value = obj.getValue(key);
            
            // A single assignee is stored as a simple value, not as a list
            if ("assignee".equals(key)) {
            	// A single assignee is written as one reference, matching transformStringToValue,
            	// which reads plain text back into a one-element list. The value is cast to List,
            	// so the field must hold a list; empty or multiple assignees go through the normal
            	// path below.
            	List assignees = (List)value;
            	if(assignees.size() == 1) {
            		Element fieldElement = serializeField(obj, doc, key, ((IListType) type).getItemType(), assignees.get(0));
            		fieldElements.put(key, fieldElement);
            		continue;
            	}
            }
            
            if(!isEmptyValue(type, value)) {
    			Element fieldElement = serializeField(obj, doc, key, type, value);
    			fieldElements.put(key, fieldElement);
            }
        }
        
        ICustomFieldsProvider cfProvider = engine.getCustomFieldsProvider();
        // Custom field definitions are looked up in the context of the object's own id, not the
        // document storage's context.
        IContextId ctxId = engine.getObjectResolver().getObjectIdForSubterraURI(obj.getId()).getContextId();
        
        // The control field is taken from the document's prototype.
        String controlKey = cfProvider.getControlField(prototype.getName());
        Object controlValue = controlKey != null ? obj.getValue(controlKey) : null;
        
        Set<String> incompatibleCustomKeys = obj.getIncompatibleCustomKeySet();
        for(String cfName: obj.getCustomKeySet()) {
			final ICustomField cf;
			final Object value;
			// Incompatible values are written with the definition stored in the object, so the old
			// type label survives a round trip; other values use the current definition for this
			// context and control value.
			if (incompatibleCustomKeys.contains(cfName)) {
				cf = obj.getIncompatibleCustomField(cfName);
				value = obj.getIncompatibleCustomValue(cfName);
			}
			else {
				cf = cfProvider.getCustomField(cfName, prototype.getName(), ctxId, controlValue);
				value = obj.getCustomValue(cfName);
			}
			
			if(!isEmptyValue(cf.getType(), value)) {
				Element fieldElement = serializeCustomField(obj, doc, cf, value);
				fieldElements.put(cfName, fieldElement);
			}
		}

        // The children are appended in the TreeMap's key order.
        addChildren(objElem, fieldElements);
        
        return objElem;
    }
    
    private static void addChildren(Element parent, Map<String, Element> children) {
    	for (Map.Entry<String, Element> child : children.entrySet()) {
			parent.appendChild(child.getValue());
		}
    }

    /**
     * Creates a field element with an id attribute and lets serializeValue fill in its content.
     */
    private Element serializeField (IDataObject obj, Document doc, String name, IType type, Object value) {
        Element fieldElem = doc.createElement(ELEM_FIELD);
        fieldElem.setAttribute(ATTR_FIELD_NAME, name);

		serializeValue(obj, fieldElem, type, value);

        return fieldElem;
    }
    
    /**
     * The *Conflicting* prefix is removed so the XML keeps the original field name. The multi and
     * type attributes are what isCustomFieldValueElement and checkIncopatibleCustomFiledType read
     * back.
     */
    private Element serializeCustomField(IDataObject obj, Document doc, ICustomField cf, Object value) {
        String id = cf.getId();
        if (id.startsWith("*Conflicting*")) {
        	id = id.substring("*Conflicting*".length());
        }
		Element fieldElem = serializeField(obj, doc, id, cf.getType(), value);

        if (cf.isMulti()) {
        	fieldElem.setAttribute(ATTR_CUSTOM_FIELD_MULTI, "true");
        }

        fieldElem.setAttribute(ATTR_CUSTOM_FIELD_TYPE, TypeMaper.getInstance().getTypeLabel(cf.getType()));

		return fieldElem;
    }
    
    protected IObjectAccessor getObjectAccessor() {
        return myCachingAccessor;
    }
    
	private boolean isReindex() {
		return DataObjectIndexContext.isReindexPhase();
	}

    /**
     * Dispatches on the declared type. Lists wrap a non-collection value as a one-element
     * collection, structs use their serializer when they have one, and a null type falls back to
     * primitive writing with a warning. A null value writes nothing and returns null.
     */
    private Node serializeValue(IDataObject obj, Element parent, IType type, Object value) {
    	
    	if (value == null) {
    		return null;
    	}

    	// Undetermined value type - assume primitive type.
    	if (type == null) {
    		if (log.isEnabledFor(Level.WARN)) {
    			log.warn("Undetermined value type found when serializing data object " + containedObj.getId() + " - assuming primitive type for '" + value + "'");
    		}
    		
    		return serializePrimitiveValue(parent, value);
    	}
    	
        if (type instanceof IListType) {
            IListType listType = (IListType) type;
	        if (!(value instanceof Collection)) {
	            value = Collections.singleton(value);
	        }
	        return serializeList(obj, parent, listType, (Collection) value);
        }
        
    	if (type instanceof IStructType) {
    		IStructType structType = (IStructType) type;

    		IStructValueSerializer serializer = structType.getSerializer();
            if (serializer != null) {
	        	IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
	            return serializer.serializeValue(resolver, getObjectAccessor(), parent, obj, structType, (Map) value);
            }
            else {
	            return serializeStruct(obj, parent, structType, (Map) value);
            }
    	}
    	
        if (type instanceof IReferenceType) {
            return serializeReference(parent, (SubterraURI) value);
        }
        
		if (type instanceof IPrimitiveType) {
	        return serializePrimitiveValue(parent, value);
		}
		
		if((type instanceof IEnumType)) {
			return serializeEnumeration(parent, value);
		}
		
		if((type instanceof ICodeType)) {
			Text textValue = (Text) value;
			return appendSafeTextNode(parent, textValue.getContent());
		}
        
        throw new IllegalArgumentException("Unable to serialize value of type " + type);
    }
    
    /**
     * A Text value sets its text-type on the parent element and writes only its content; any other
     * value is converted through the string form of its primitive.
     */
    private Node serializePrimitiveValue(Element parent, Object value) {
        String str;
        if (value instanceof Text) {
        	Text textValue = (Text) value;
        	parent.setAttribute(ATTR_TEXT_TYPE, textValue.getType());
			str = textValue.getContent();
        }
        else {
        	str = serializePrimitiveValue(value);
        }
        return appendSafeTextNode(parent, str);
    }
	
    /**
     * Appends nothing when the text node is null, so null values leave the parent element empty.
     */
    private Node appendSafeTextNode(Node parent, String str) {
		Node textNode = createSafeTextNode(parent.getOwnerDocument(), str);
        if (textNode != null) {
			parent.appendChild(textNode);
		}
        return textNode;
	}

	private Node serializeEnumeration(Element parent, Object value) {
		return serializePrimitiveValue(parent, value);
	}		
	
	private Node serializeReference(Element parent, SubterraURI ref) {
        return appendSafeTextNode(parent, serializeReference(ref));
	}

    /**
     * A null or empty collection produces no list element, which parses back as an empty list for
     * list fields.
     */
    private Element serializeList(IDataObject obj, Element parent, IListType type, Collection list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        
        Element listElem = DOMHelper.createChildElement(parent, LIST_TAG_NAME);
        IType itemType = type.getItemType();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Object itemValue = iter.next();

            serializeListItem(obj, listElem, itemType, itemValue);
        }
        return listElem;
    }

    /**
     * A null or empty map produces no struct element. Items are sorted by name, and empty items
     * are skipped unless the omitEmptyStructItems system property is set to false.
     */
    private Element serializeStruct(IDataObject obj, Element parent, IStructType type, Map struct) {
        if (struct == null || struct.isEmpty()) {
            return null;
        }
        
        Element structElem = DOMHelper.createChildElement(parent, STRUCT_TAG_NAME);
        
        Map<String, Element> itemElements = new TreeMap<String, Element>();
        for (Iterator iter = struct.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String itemName = (String) entry.getKey();
            Object itemValue = entry.getValue();
            IType itemType = type.getKeyType(itemName);
            
            if (OMIT_EMPTY_STRUCT_ITEMS && isEmptyValue(itemType, itemValue)) {
            	continue;
            }
        	
			// Item elements are created detached, using the parent's owner document, and are
			// attached in sorted order by addChildren.
			Element itemElement = serializeStructItem(obj, parent.getOwnerDocument(), itemName, itemType, itemValue);
			itemElements.put(itemName, itemElement);
        }
        
        addChildren(structElem, itemElements);

        return structElem;
    }
    
    /**
     * Nested lists and structs are written directly inside the list without an item wrapper; every
     * other value gets its own item element.
     */
    private Element serializeListItem(IDataObject obj, Element parent, IType type, Object value) {
        if (type instanceof IListType) {
            IListType listType = (IListType) type;
            return serializeList(obj, parent, listType, (Collection) value);
        } 
        else if (type instanceof IStructType) {
            IStructType structType = (IStructType) type; 
            return serializeStruct(obj, parent, structType, (Map) value);
        }
        
        Element itemElem = DOMHelper.createChildElement(parent, ITEM_TAG_NAME);
        serializeValue(obj, itemElem, type, value);
        return itemElem;
    }
    
    /**
     * Unlike list items, struct items carry an id attribute naming their key, which
     * findStructItemNode matches on when reading.
     */
    private Element serializeStructItem(IDataObject obj, Document doc, String name, IType type, Object value) {
        Element itemElem = doc.createElement(ITEM_TAG_NAME);
        itemElem.setAttribute(ID_ATTRIBUTE_NAME, name);

		serializeValue(obj, itemElem, type, value);

		return itemElem;
    }

    @Override
    public int getCacheWeight() {
        return 0;
    }

} // AbstractXMLStructuredDocument
