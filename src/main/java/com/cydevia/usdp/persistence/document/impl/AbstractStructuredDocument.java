package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.IVersionedDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract base class for the implementation of all the documents holding other data objects.
 * Each document can be marked as incorrect.
 * 
 * <p>
 * This class is not defining a specification of serialization. But it's giving some important
 * serialization facilities like serialization of primitive values, reference resolution,
 * ...
 * </p>
 */
public abstract class AbstractStructuredDocument extends AbstractDocument implements IStructuredDocument {

    // -----------------------------------------------------------------------
    //
    // Members.
    //
    // -----------------------------------------------------------------------

    /**
     * The invalid flag.
     */
    private boolean invalid = false;

    /**
     * The map to resolve assigned ids.
     */
    private Map     assignedIdsMap = new HashMap();

    // -----------------------------------------------------------------------
    //
    // Constructor.
    //
    // -----------------------------------------------------------------------

    /**
     * Constructs an empty document.
     * 
     * @param location document's location
     * @param format document's format
     * @param modified document's modification flag
     */
    public AbstractStructuredDocument(IDocumentStorage docStor, ILocation location, String format, boolean modified) {
        super(docStor, location, format, modified);
    }

    // -----------------------------------------------------------------------
    //
    // Other methods.
    //
    // -----------------------------------------------------------------------

    /**
     * Marks this document as invalid/valid (correct).
     * 
     * @param invalid new invalid flag
     */
    protected void setInvalid(final boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Registering the same old id again replaces the earlier mapping. Null ids on either side are
     * rejected.
     */
    protected void registerAssignedId(ILocalId oldLocalId, ILocalId newLocalId) {
        if (oldLocalId == null) {
            throw new IllegalArgumentException("oldLocalId is null");
        }
        if (newLocalId == null) {
            throw new IllegalArgumentException("newLocalId is null");
        }
        assignedIdsMap.put(oldLocalId, newLocalId);
    }

    // -----------------------------------------------------------------------
    //
    // All operations must be available.
    //
    // -----------------------------------------------------------------------

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Works on a copy, because the list from getContainedObjectIds is filtered in place. The
     * result is read-only.
     */
    public List getContainedObjectIds(IDataPrototype dataPrototype) {
        List allIds = new ArrayList(getContainedObjectIds(false));
        for (Iterator iter = allIds.iterator(); iter.hasNext();) {
            ILocalId localId = (ILocalId) iter.next();
            if (!localId.getPrototypeName().equals(dataPrototype.getName())) {
                iter.remove();
            }
        }
        return Collections.unmodifiableList(allIds);
    }

    public boolean isContainedObject(ILocalId localId) {
        // Revisions are dropped before lookup, so a revision-qualified id still matches the
        // contained object.
        localId = localId.removeRevision();
        return getContainedObjectIds(false).contains(localId);
    }

    @Override
    public void removeContainedObjectAsMoved(ILocalId localId) throws UnknownObjectException {
        removeContainedObject(localId);
    }

    public boolean isRemovedAsMovedContainedObject(ILocalId localId, String fromRevision) {
        return false;
    }

    /**
     * The object must be read before it is removed from the source document. Once removed it would
     * be unknown there.
     */
    public void moveContainedObjectFrom(IStructuredDocument doc, ILocalId localId) throws UnknownObjectException {
        // Get object and remove it as moved..
        IDataObject obj = doc.getContainedObject(localId, false);
        doc.removeContainedObjectAsMoved(localId);

        // Move object to this document without changing the local id.
        setContainedObject(localId, obj);
    }

    public boolean isMovedFromContainedObject(ILocalId localId, String fromRevision) {
        return false;
    }

    /**
     * The incoming values are merged into the full stored object. It is written back only when the
     * merge reports a change, so an unchanged merge causes no write.
     */
    public void mergeContainedObject(ILocalId localId, IDataObject obj) throws UnknownObjectException {
        // Get actual object
        IDataObject fullObj = getContainedObject(localId, false);
        boolean changed = DataObjectUtils.mergeDataObjects(obj, fullObj);
        if (changed) {
            setContainedObject(localId, fullObj);
        }
    }

    public ILocalId getAssignedObjectId(ILocalId oldLocalId) throws UnknownObjectException {
        if (oldLocalId == null) {
            throw new IllegalArgumentException("oldLocalId is null");
        }
        // Lookup ignores the revision of the requested id.
        oldLocalId = oldLocalId.removeRevision();
        // Unregistered ids raise UnknownObjectException rather than returning null.
        if (!assignedIdsMap.containsKey(oldLocalId)) {
            throw new UnknownObjectException(oldLocalId);
        }

        return (ILocalId) assignedIdsMap.get(oldLocalId);
    }

    /**
     * Builds the whole filtered list just to test it for emptiness.
     */
    public boolean hasTemporaryLocalIds() {
        return !getTemporaryLocalIds().isEmpty();
    }

    /**
     * Filtered copy of the contained ids holding only temporary ones. The result is read-only.
     */
    public List getTemporaryLocalIds() {
        List allIds = new ArrayList(getContainedObjectIds(false));
        for (Iterator iter = allIds.iterator(); iter.hasNext();) {
            ILocalId localId = (ILocalId) iter.next();
            if (!localId.isTemporary()) {
                iter.remove();
            }
        }
        return Collections.unmodifiableList(allIds);
    }

    @Override
    public boolean isEmpty() {
        // Empty means no contained objects. Unlike the base class, this can return true.
        return getContainedObjectIds(false).isEmpty();
    }

    // -----------------------------------------------------------------------
    //
    // Object implementation.
    //
    // -----------------------------------------------------------------------

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(super.toString())).append("\nAbstractStructuredDocument[invalid=")
                .append(isInvalid()).append("]").toString();
    }

    // -----------------------------------------------------------------------
    //
    // Protected util methods for usage of implementation.
    //
    // -----------------------------------------------------------------------

    /**
     * Return dataprototype name for a subterra URI with prototype information.
     * 
     * @param uri subterra uri
     */
    protected String getPrototypeNameForPrototypeURI(SubterraURI uri) {
        // Resolves through the persistence engine's object resolver. This holds for all the
        // helpers below that reach the engine through the storage.
        return getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver()
                .getDataPrototypeNameForSubterraURI(uri);
    }

    /**
     * Returns a subterra URI with prototype information for a prototype name.
     * 
     * @param name dataprototype name
     */
    protected SubterraURI getPrototypeUriForPrototypeName(String name) {
        return getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver()
                .getSubterraURIForDataPrototypeName(name);
    }

    /**
     * Returns name of the data prototype to which referenced object belongs.
     * 
     * @param obj object to access
     */
    protected String getPrototypeNameForDataObject(IDataObject obj) {
        return getPrototypeNameForPrototypeURI(obj.getPrototype());
    }

    /**
     * Returns dataprototype name for a subterra URI from a data object.
     * 
     * @param uri subterra URI
     */
    protected String getPrototypeNameForDataObjectURI(SubterraURI uri) {
        // Unlike the prototype-URI helpers, this URI identifies a data object. The prototype name
        // comes from its local id.
        IObjectId objId = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver()
                .getObjectIdForSubterraURI(uri);
        return objId.getLocalId().getPrototypeName();
    }

    /**
     * Sets a cross context object id to a data object using a given subterra URI.
     * 
     * @param obj object to access
     * @param uri given subterra URI
     */
    protected void setDataObjectId(IDataObject obj, SubterraURI uri) {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        DataObjectUtils.setDataObjectId(obj, uri, engine.getObjectResolver(), engine.getDataPrototypeProvider());
    }

    /**
     * Sets a cross context object id to a data object using a given object id.
     * 
     * @param obj object to access
     * @param objId object id to transform to a subterra URI
     */
    protected void setDataObjectId(IDataObject obj, IObjectId objId) {
        // The URI is built relative to this storage's context.
        SubterraURI uri = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver()
                .getSubterraURIForObjectId(objId, getDocumentStorage().getContextId());
        setDataObjectId(obj, uri);
    }

    /**
     * Sets a cross context object id to a data object using a given local id.
     * 
     * @param obj object to access
     * @param localId local id to transform to a subterra URI
     */
    protected void setDataObjectId(IDataObject obj, ILocalId localId) {
        // The local id is qualified with this storage's context, making it a cross-context id.
        IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        setDataObjectId(obj, objId);
    }

    /**
     * Serialize a reference (subterra URI) into a String.
     * 
     * @param uri subterra URI
     */
    protected String serializeReference(SubterraURI uri) {
        // ParseException is checked, so it is rethrown unchecked and callers need no throws
        // clause.
        try {
            IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
            IReferenceResolver resolver = engine.getReferenceResolver();

            return resolver.serializeReference(uri, getDocumentStorage().getContextId());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deserialize a reference (subterra URI) from a String.
     * 
     * @param ref reference to deserialize
     * @param protoId prototype uri to use when relative reference
     */
    protected SubterraURI deserializeReference(String ref, SubterraURI protoId) {
        try {
            // A null or empty reference stands for "no reference" and yields null before the
            // engine is consulted.
            if (ref == null || ref.length() == 0) {
                return null;
            }

            IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
            IReferenceResolver resolver = engine.getReferenceResolver();

            // protoId resolves relative references that carry no prototype themselves.
            return resolver.deserializeReference(ref, protoId, getDocumentStorage().getContextId());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialize a primitive value into a String.
     * 
     * @param value primitive value to serialize
     */
    protected String serializePrimitiveValue(Object value) {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IPrimitiveValueSerializer serializer = engine.getPrimitiveValueSerializer();

        return serializer.serializeValue(value);
    }

    /**
     * Deserialize a primitive value from a String.
     * 
     * @param str string to deserialize
     * @param type type name of primitive value
     * @throws ParseException thrown if parsing fails
     */
    protected Object deserializePrimitiveValue(String str, String type) throws ParseException {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IPrimitiveValueSerializer serializer = engine.getPrimitiveValueSerializer();

        return serializer.deserializeValue(str, type);
    }

    /**
     * Deserialize a primitive value from a String. Exception is packed.
     * 
     * @param str string to deserialize
     * @param type type name of primitive value
     * @throws IllegalArgumentException thrown if parsing fails
     */
    protected Object deserializePrimitiveValueNoEx(String str, String type) {
        try {
            return deserializePrimitiveValue(str, type);
        } catch (ParseException ex) {
            // initCause returns Throwable, hence the cast. The original ParseException stays
            // available as the cause.
            throw (IllegalArgumentException) new IllegalArgumentException().initCause(ex);
        }
    }

    /**
     * Deserialize a primitive value from a String.
     * 
     * @param str string to deserialize
     * @param type primitive value class to deserialize
     * @throws ParseException thrown if parsing fails
     */
    protected Object deserializePrimitiveValue(String str, Class type) throws ParseException {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IPrimitiveValueSerializer serializer = engine.getPrimitiveValueSerializer();

        return serializer.deserializeValue(str, type);
    }

    /**
     * Deserialize a primitive value from a String. Exception is packed into IllegalArgument
     * exception.
     * 
     * @param str string to deserialize
     * @param type primitive value class to deserialize
     * @throws IllegalArgumentException thrown if parsing fails
     */
    protected Object deserializePrimitiveValueNoEx(String str, Class type) {
        try {
            return deserializePrimitiveValue(str, type);
        } catch (ParseException ex) {
            // Same wrapping as the type-name variant: the parse failure becomes an unchecked
            // IllegalArgumentException.
            throw (IllegalArgumentException) new IllegalArgumentException().initCause(ex);
        }
    }

    /**
     * Return context for document storage.
     * 
     * @return context
     */
    protected IContext getContext() throws UnknownContextException {
        IContextManager manager = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine()
                .getContextManager();
        return manager.getContext(getDocumentStorage().getContextId());
    }

    /**
     * Return absolute location for document.
     * 
     * @return location.
     */
    protected ILocation getAbsoluteLocation() {
        try {
            // The document location is resolved against the location of this storage's context.
            return getLocation().getAbsoluteLocation(getContext().getLocation());
        } catch (UnknownContextException e) {
            // The storage's own context is expected to exist, so a missing one is reported as an
            // unchecked error.
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    /**
     * Return name of the active context for this document.
     * 
     * @return context name
     */
    protected String getContextName() {
        return getDocumentStorage().getContextId().getContextName();
    }

    /**
     * Registers new sticky revision for all objects in passed main object.
     * 
     * @param obj object in which ids should be modified
     * @param revision new sticky revision to set
     */
    protected void setStickyRevisionsForDataObject(IDataObject obj, String revision) {
        // Both arguments are required. Null for either is rejected before any change is made.
        if (obj == null) {
            throw new IllegalArgumentException("obj is null");
        }
        if (revision == null) {
            throw new IllegalArgumentException("revision is null");
        }

        // Set new sticky revision
        IVersionedDataObject verObj = DataObjectUtils.getVersionedDataObjectExtension(obj,
                getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver());
        // The revision must be set before getStickyId is read, so the sticky URI carries the new
        // revision.
        verObj.setRevision(revision);
        SubterraURI stickyURI = verObj.getStickyId();
        // The object's own id is replaced first. References are then rewritten against the same
        // service locator as that id.
        setDataObjectId(obj, stickyURI);

        // Process references
        setStickyReferences(obj, revision, obj);
    }

    /**
     * Processes all object ids in an object to set the specified revision for objects with the same
     * domain name.
     * 
     * @param obj object to modify
     * @param revision revision to set into objects with same domain
     * @param mainObj initial object needed for domain compare
     * @return modified object or null when unchanged
     */
    private Object setStickyReferences(Object obj, String revision, IDataObject mainObj) {
        // Returns a replacement value, or null when the caller should keep the value it already
        // has. Data objects, lists and maps are changed in place. Other collections come back as a
        // new ArrayList.
        if (revision == null) {
            throw new IllegalArgumentException("revision is null");
        }

        if (obj instanceof IDataObject) {
            IDataObject dataObj = (IDataObject) obj;
            for (String key : dataObj.getKeySet()) {
                Object value = dataObj.getValue(key);
                // Nested values are processed recursively, so references at any depth are reached.
                value = setStickyReferences(value, revision, mainObj);
                if (value != null) {
                    dataObj.setValue(key, value);
                }
            }
            return null;
        }
        if (obj instanceof SubterraURI) {
            SubterraURI uri = (SubterraURI) obj;
            // Only references that share the main object's service locator are pinned to the
            // revision.
            if (isSubterraURIFromOurDomain(uri, mainObj)) {
                IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine()
                        .getObjectResolver();
                IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
                ILocalId localId = objId.getLocalId();
                // A reference that already names a revision keeps it. Only unpinned references get
                // the new revision.
                if (localId.getRevision() == null) {
                    return resolver.getSubterraURIForObjectId(objId.setLocalId(localId.setRevision(revision)));
                }
            }
        } else if (obj instanceof List) {
            List list = (List) obj;
            for (ListIterator listIter = list.listIterator(); listIter.hasNext();) {
                Object value = listIter.next();
                value = setStickyReferences(value, revision, mainObj);
                if (value != null) {
                    listIter.set(value);
                }
            }
            return null;
        } else if (obj instanceof Collection) {
            Collection col = (Collection) obj;
            // Other collections, such as sets, cannot be updated in place. A new ArrayList copy is
            // built and returned, keeping unchanged elements, so the caller stores a list instead.
            Collection newCol = new ArrayList(col.size());
            for (Iterator colIter = col.iterator(); colIter.hasNext();) {
                Object value = colIter.next();
                Object newValue = setStickyReferences(value, revision, mainObj);
                if (newValue != null) {
                    newCol.add(newValue);
                } else {
                    newCol.add(value);
                }
            }
            return newCol;
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            // Only map values are processed. Keys are left as they are.
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = setStickyReferences(entry.getValue(), revision, mainObj);
                if (value != null) {
                    entry.setValue(value);
                }
            }
            return null;
        }

        // Any other value, null included, is left unchanged.
        return null;
    }

    /**
     * Checks if sub terra URI belongs to the same domain as the passed object.
     * 
     * @param uri subterra uri
     * @param obj initial data object from which information is collected
     * @return true when they have the same service locator
     */
    private boolean isSubterraURIFromOurDomain(SubterraURI uri, IDataObject obj) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }

        // Domains match when the service locators of the main object's id and the URI are equal.
        if (!obj.getId().getServiceLocator().equals(uri.getServiceLocator())) {
            return false;
        }
        return true;
    }

    /**
     * Shortcut to persistence engine.
     * 
     * @return engine implementation
     */
    protected IPersistenceEngine getPersistenceEngine() {
        return getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
    }

    public void refreshDerivedContent(ILocalId localId) throws UnknownObjectException {
        // Default implementation is empty
    }

    /**
     * Helper method to get all defined custom fields for the given prototype indexed by custom
     * field ids.
     * 
     * @param permittedPrototype prototype supporting custom fields
     * @param controlValue optional control value to check (null = not used)
     * @return map of the custom fields indexed by custom field id
     */
    protected Map<String, ICustomField> getDefinedCustomFields(@NotNull String permittedPrototype,
            @Nullable Object controlValue) {
        ICustomFieldsProvider customFieldsProvider = getPersistenceEngine().getCustomFieldsProvider();
        List<ICustomField> allCustomFields = customFieldsProvider.getDefinedCustomFields(permittedPrototype,
                getDocumentStorage().getContextId(), controlValue);
        // When several fields share an id, the last one in the provider's list wins.
        Map<String, ICustomField> definedCustomFields = new HashMap<String, ICustomField>(
                allCustomFields.size());
        for (ICustomField cf : allCustomFields) {
            definedCustomFields.put(cf.getId(), cf);
        }

        return definedCustomFields;
    }

    /**
     * Helper method to get the custom field registered under the conflicting key derived from the
     * given field id.
     * 
     * @param fieldId field id
     * @param definedCustomFields map of custom fields
     * @return conflicting custom field or null if there is none
     */
    protected ICustomField getConflictingCustomField(String fieldId, Map definedCustomFields) {
        // The conflicting entry is stored under a prefixed key, e.g. field "status" is looked up
        // as "*Conflicting*status". Returns null when there is none.
        return (ICustomField) definedCustomFields
                .get(new StringBuilder("*Conflicting*").append(fieldId).toString());
    }

    protected ILocalId getModuleLocalId(ILocation loc, boolean isCreate) {
        // Requires the storage to be a DocumentStorage. Any other implementation fails with
        // ClassCastException. The same holds for the two methods below.
        return ((DocumentStorage) getDocumentStorage()).getModuleLocalId(loc, isCreate);
    }

    protected ILocalId getWikiPageLocalId(ILocation loc, boolean isCreate) {
        return ((DocumentStorage) getDocumentStorage()).getWikiPageLocalId(loc, isCreate);
    }

    protected ILocalId getRichPageLocalId(ILocation loc, boolean isCreate) {
        return ((DocumentStorage) getDocumentStorage()).getRichPageLocalId(loc, isCreate);
    }
}
