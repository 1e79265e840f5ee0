/*
 * Keeps work items as rows of an XML spreadsheet (cells with ss:Index, ss:Data, ss:Formula and
 * Comment markup) and exposes them, together with the cell comments and work records stored in
 * their rows, as data objects. The raw bytes sit in an inner content holder that parses them on
 * demand and builds a Helpers pair: a schema mapping helper that tells which rows and columns hold
 * work items and which field each column maps to, and a map from work item local id to row
 * element, filled by parseDocument through parseRow. Reads look a row up in that map and turn it
 * into a field map with parseRow. Writes switch the holder to write mode, edit cells through the
 * node delegate, re-register the row with updateMapsFromRow, return the holder to read-only mode
 * and mark the document modified. Comment and work record ids found while parsing are gathered in
 * cwIds, so getContainedObjectIds lists them next to the work items.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.WSReference;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;
import com.cydevia.usdp.persistence.ExportContext;
import com.cydevia.usdp.persistence.document.impl.AbstractStructuredDocument;
import com.cydevia.usdp.persistence.document.impl.DOMContentHolder;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.WorkRecords;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the document storing items in rows of a Excel 2003 format document
 */
public class ExcelDocument extends AbstractStructuredDocument
{

    /**
     * Holds the document bytes and parsed DOM through DOMContentHolder and builds the Helpers for
     * them on demand. The Helpers are reached through a WSReference that may be weak in read-only
     * mode, so they can be collected and rebuilt later. In write mode the reference is strong, so
     * the row map and mapping helper being edited stay attached while cells change.
     */
    private class ExcelContentHolder extends DOMContentHolder
    {
        /**
         * Replaced by initRef after a clone and at the end of assignObjectId, so the next
         * getHelpers call goes through the creator again.
         */
        private WSReference<Helpers> helpersRef;
        /**
         * The document this holder builds its Helpers for. A cloned holder keeps the original's outer
         * instance, so cloneDocument sets this to the clone.
         */
        private ExcelDocument owner = ExcelDocument.this;

        //create new
        public ExcelContentHolder(byte[] content, INodeDelegate node)
        {
            // The base holder gets the raw bytes, the document's location as text and the node
            // delegate that later parsing uses.
            super(content, String.valueOf(getLocation()), node);
            // The reference must exist before any getHelpers call, because getHelpers dereferences
            // helpersRef directly.
            initRef();
        }

        private void initRef()
        {
            // The creator first reuses the Helpers already stored as the holder's cached value and
            // builds new ones only when none is there. Building goes through owner, so a cloned
            // holder pointed at its clone fills the clone's cwIds and validity flag rather than
            // those of the document it was copied from.
            helpersRef = new WSReference<Helpers>(areWeakRefsAllowed(), new WSReference.ICreator<Helpers>()
            {
                public Helpers create()
                {
                    @SuppressWarnings("unchecked")
                    Helpers helpers = (Helpers) getCached();
                    if (helpers == null)
                    {
                        // Creating Helpers runs parseDocument on owner, which clears and refills
                        // owner's cwIds, so the cached Helpers and the id set come from the same
                        // parse of the same DOM.
                        setCached(helpers = owner.new Helpers(getDocument(), node));
                    }
                    return helpers;
                }
            });
        }

        /**
         * Synchronized so two threads asking at once share one creator run instead of parsing rows
         * twice through the same reference.
         */
        public synchronized Helpers getHelpers()
        {
            return helpersRef.get();
        }

        /**
         * Bytes become the spreadsheet DOM through ExcelUtilities, using the same node delegate
         * that all later row and cell access goes through.
         */
        protected Object parseDocument(byte[] b)
        {
            return ExcelUtilities.readDocument(new ByteArrayInputStream(b), node);
        }

        @Override
        protected synchronized void initROmodeInternal()
        {
            // Whether the reference goes weak is decided by areWeakRefsAllowed; when it does, the
            // Helpers may be collected and rebuilt from the cached value on the next getHelpers
            // call.
            helpersRef.setWeak(areWeakRefsAllowed());
        }

        @Override
        protected void initWRmodeInternal()
        {
            // Write mode pins the Helpers, so the row map and mapping helper that the edit methods
            // change cannot be dropped midway through an edit.
            helpersRef.setWeak(false);
        }

        public Object clone()
        {
            // The copied fields still point at the original holder's reference, whose creator
            // reads the original's cached value.
            ExcelContentHolder cloned = (ExcelContentHolder) super.clone();
            // A fresh reference makes the clone build or fetch its own Helpers from its own cached
            // value, so the two holders do not share row maps.
            cloned.initRef();
            return cloned;
        }

    }
    private static final Logger log = Logger.getLogger(ExcelDocument.class);

    /**
     * Format name handed to the base class for every document of this kind.
     */
    public static final String EXCEL_DOCUMENT_FORMAT = "excel";
    /**
     * Work item type used when a row's type cell is empty, both when choosing custom field
     * definitions and when filling the type field in parseRow.
     */
    private static final String DEFAULT_WI_TYPE = "requirement";

    /**
     * Key in a parsed comment map holding the column number of the cell the comment sits on; that
     * number, as text, is the comment's object name.
     */
    private static final String KEY_OBJECT_NAME = "objectName";

    // Mutex for all access relating to contentHolder
    private ExcelContentHolder contentHolder;

    /**
     * All DOM reads and writes go through this delegate; rows, cells and data elements are plain
     * objects handled only through it.
     */
    private final INodeDelegate node;

    /**
     * Prototypes looked up once in the constructor. Their ids decide what canContainObject and
     * addContainedObject accept, and the user, time point and category ids are passed when turning
     * cell links into URIs.
     */
    private final IDataPrototype workitemProto;
    private final IDataPrototype timePointProto;
    private final IDataPrototype categoryProto;
    private final IDataPrototype userProto;
    private final IDataPrototype commentProto;
    private final IDataPrototype workRecordProto;

    /**
     * Context of the owning storage; compared with the global context to decide whether projectURI
     * is looked up, and passed when asking whether a custom field is defined.
     */
    private final IContextId contextId;

    private final IPersistenceEngine persistenceEngine;
    private final IDataPrototypeProvider dataPrototypeProvider;
    /**
     * Null for the global context. A null value makes parseRow keep raw strings, makes
     * getAbsoluteLocation use the export repository and lets addWorkitem reuse a row instead of
     * copying it.
     */
    private final SubterraURI projectURI;

    /**
     * Built once per parse of the DOM: the mapping helper reads the schema, then parseDocument
     * uses it to index the work item rows. A missing schema only logs a warning and marks the
     * document invalid; the Helpers are still created and used.
     */
    private class Helpers
    {
        public final ExcelSchemaMapingHelper mapingHelper;
        /**
         * Insertion-ordered map from work item local id, without revision, to its row element;
         * listed in sheet order by getContainedObjectIds.
         */
        public final Map localId_rowElement;

        public Helpers(Object excelDocument, INodeDelegate node)
        {
            mapingHelper = new ExcelSchemaMapingHelper(excelDocument, node);
            // The mapping helper has to exist first, since parseDocument uses it to find the rows
            // and to map each cell to a field.
            localId_rowElement = parseDocument(excelDocument, mapingHelper);

            // Validity is checked after the rows are parsed, so a document with no schema still
            // gets a row map, possibly empty.
            if (!mapingHelper.isValid())
            {
                log.warn("Invalid document " + ExcelDocument.this + ", schema missing.");
                setInvalid(true);
            }
        }
    }

    // comment and work record ids
    private final Set cwIds = new LinkedHashSet();

    /**
     * Copied into every returned object by fillDocumentFields. False for new documents; otherwise
     * the storage is asked about the location without its revision.
     */
    private boolean unpromoted;

    /**
     * First row taken over as-is by addWorkitem when there is no project. Once set, later
     * additions copy rows instead of overwriting it, and this row does not grow the mapped range.
     */
    private Object overwritenRow = null;

    /**
     * Set by markInvalidIfHasDuplicates; parseDocument then marks the document invalid instead of
     * only logging when two rows share an id.
     */
    private boolean markInvalidIfHasDuplicates;

    /**
     * Resolves the prototypes, context and project URI, then parses the stream through setContent
     * when one is given. With a null stream no content holder is created, so cloneDocument sets
     * one on the new instance before returning it, since the other methods use contentHolder
     * directly.
     */
    public ExcelDocument(boolean createNew, IDocumentStorage docStor, ILocation location, boolean modified, InputStream is, INodeDelegate node) throws Exception
    {
        super(docStor, location, ExcelDocument.EXCEL_DOCUMENT_FORMAT, modified);
        this.node = node;

        persistenceEngine = docStor.getDocumentPersistenceModule().getPersistenceEngine();
        dataPrototypeProvider = persistenceEngine.getDataPrototypeProvider();
        workitemProto = dataPrototypeProvider.getDataPrototype("WorkItem");
        timePointProto = dataPrototypeProvider.getDataPrototype("TimePoint");
        categoryProto = dataPrototypeProvider.getDataPrototype("Category");
        userProto = dataPrototypeProvider.getDataPrototype("User");
        commentProto = dataPrototypeProvider.getDataPrototype("Comment");
        workRecordProto = dataPrototypeProvider.getDataPrototype("WorkRecord");
        contextId = docStor.getContextId();
        // Only a project context has a Subterra URI; the global context leaves projectURI null and
        // the document works in export style.
        if (!contextId.equals(ContextId.getGlobalContextId()))
        {
            projectURI = docStor.getDocumentPersistenceModule().getPersistenceEngine().getContextManager().getContext(contextId).getSubterraURI();
        }
        else
        {
            projectURI = null;
        }

        // A new document has no stored revisions, so the storage is only asked for an existing
        // one, with the revision stripped from the location.
        unpromoted = createNew ? false : docStor.hasUnpromotedRevisions(location.removeRevision());

        if (is != null)
        {
            setContent(is);
            // setContent always marks the document modified, so the caller's flag is put back
            // after parsing.
            setModified(modified);
        }
    }

    /**
     * Returns the full field map of the work item's row (fillWiMap true), or null when the id has
     * no row. The row is parsed again on each call, so the map reflects the current cells,
     * including converted values when there is a project.
     */
    private Map getWiMap(ILocalId localId)
    {
        synchronized (contentHolder)
        {
            Helpers h = contentHolder.getHelpers();
            Object row = h.localId_rowElement.get(localId);
            // This full parse also adds the row's comment and work record ids to cwIds again; the
            // set is ordered and keeps one copy of each.
            return (row != null ? parseRow(row, false, null, true, h.mapingHelper) : null);
        }
    }

    @Override
    public List getContainedObjectIds(boolean isCreate)
    {
        synchronized (contentHolder)
        {
            // Work item ids come from the row map, comment and work record ids from cwIds; the
            // result is an unmodifiable copy taken under the holder's lock.
            List ret = new ArrayList(contentHolder.getHelpers().localId_rowElement.keySet());
            ret.addAll(cwIds);
            return Collections.unmodifiableList(ret);
        }
    }

    /**
     * Builds a data object for a work item, a comment or a work record, chosen by the prototype
     * name of the local id. Unknown ids raise UnknownObjectException, and any other failure is
     * wrapped in a RuntimeException. With stickyRevision the object is pinned to this document's
     * revision and its work item link is rebuilt with that revision; otherwise a work item gets
     * derived fields filled in.
     */
    public IDataObject getContainedObject(ILocalId localId, boolean stickyRevision) throws UnknownObjectException
    {

        if (log.isDebugEnabled())
        {
            log.debug("getContainedObject: localId=" + localId);
        }

        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        // Rows are indexed by ids without revision, so the revision is removed before any lookup,
        // and the object URI is built from the stripped id.
        localId = localId.removeRevision();
        IObjectId objectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        // The URI is resolved once up front and set as the id of whichever object is built below.
        SubterraURI objectURI = objResolver.getSubterraURIForObjectId(objectId);

        try
        {
            String protoName = localId.getPrototypeName();

            // comment object special case
            if (protoName.equals("Comment"))
            {
                // A comment's container id is its work item. The comment is looked up in that
                // row's parsed comment map, which parseRow keys by comment local id.
                Map wiMap = getWiMap(localId.getContainerId());

                if (wiMap == null)
                {
                    throw new UnknownObjectException("Work Item " + localId.getContainerId().getObjectName() + " does not exist in document: " + getLocation().getLocationPath());
                }

                // parseRow always puts a comments map when filling, so this lookup only needs the
                // work item row to exist.
                Map comments = (Map) wiMap.get("comments");
                Map comment = (Map) comments.get(localId);

                if (comment == null)
                {
                    throw new UnknownObjectException("Comment " + localId.getObjectName() + " does not exist in document: " + getLocation().getLocationPath());
                }

                // Only text, author, work item, project and id are copied. The author is stored in
                // the cell as an external link and is converted back to a User URI here.
                Map readKeys = new HashMap();
                readKeys.put("text", comment.get("text"));
                SubterraURI authorURI = DocumentsImplUtils.convertExternalLinkToSubterraURI((String) comment.get("author"),
                        dataPrototypeProvider.getDataPrototype("User").getId(), getDocumentStorage());
                readKeys.put("author", authorURI);

                IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId());
                SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
                readKeys.put("workItem", wiURI);
                readKeys.put("project", projectURI);
                // The id is the comment's 1-based position among the row's comments, as numbered
                // by parseRow; for example the second comment in the row has id 2.
                readKeys.put("id", comment.get("id"));

                IDataObject o = DataObjectUtils.createDataObject(commentProto.getId(), readKeys);
                ((DataObject) o).setId(objectURI);
                DocumentsImplUtils.fillDocumentFields(o, getAbsoluteLocation(), unpromoted);
                DocumentsImplUtils.fillDateFields(o, localId, getDocumentStorage());
                if (stickyRevision)
                {
                    // After sticky revisions are applied, the id read from the row is set again on
                    // the object.
                    setStickyRevisionsForDataObject(o, getLocation().getRevision());

                    { // restore original field value independent on revision value
                        o.setValue("id", comment.get("id"));
                    }

                    // The work item link is rebuilt from the container id with this document's
                    // revision, so it refers to the item as it is in this revision.
                    wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId().setRevision(getLocation().getRevision()));
                    wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
                    o.setValue("workItem", wiURI);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("getContainedObject: dataObject=" + o);
                }

                return o;
            }
            // work records special case
            else if (protoName.equals("WorkRecord"))
            {
                // Work records are found the same way as comments: through the container work
                // item's parsed workRecords map, which parseRow keys by work record local id.
                Map wiMap = getWiMap(localId.getContainerId());

                if (wiMap == null)
                {
                    throw new UnknownObjectException("Work Item " + DocumentsImplUtils.getLocalIdNameFromLocalId(localId.getContainerId()) + " does not exist in document: "
                            + getLocation().getLocationPath());
                }

                // parseRow always puts a workRecords map when filling, so only the record itself
                // can be missing here.
                Map workRecords = (Map) wiMap.get("workRecords");
                Map workRecord = (Map) workRecords.get(localId);

                if (workRecord == null)
                {
                    throw new UnknownObjectException("WorkRecord " + localId.getObjectName() + " does not exist in document: " + getLocation().getLocationPath());
                }

                IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
                // WorkRecords turns the parsed record fields into data object keys with the
                // primitive serializer; the work item link and id are added afterwards.
                Map readKeys = WorkRecords.createWorkRecordKeys(workRecord, getDocumentStorage(), dataPrototypeProvider, ser);

                IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId());
                SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
                readKeys.put("workItem", wiURI);

                // The id is the record's id inside the cell's work records string, not a column
                // number.
                readKeys.put("id", workRecord.get("id"));

                IDataObject o = DataObjectUtils.createDataObject(workRecordProto.getId(), readKeys);
                ((DataObject) o).setId(objectURI);
                DocumentsImplUtils.fillDocumentFields(o, getAbsoluteLocation(), unpromoted);
                DocumentsImplUtils.fillDateFields(o, localId, getDocumentStorage());
                if (stickyRevision)
                {
                    setStickyRevisionsForDataObject(o, getLocation().getRevision());

                    wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId().setRevision(getLocation().getRevision()));
                    wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
                    o.setValue("workItem", wiURI);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("getContainedObject: dataObject=" + o);
                }

                return o;
            }
            // normal case
            else
            {

                // A fresh parse of the row; it is copied into a new ordered map before the id is
                // replaced.
                Map origMap = getWiMap(localId);
                if (origMap == null)
                {
                    throw new UnknownObjectException("Work Item " + DocumentsImplUtils.getLocalIdNameFromLocalId(localId) + " does not exist in document:"
                            + getLocation().getLocationPath());
                }
                Map wiMap = new LinkedHashMap();
                wiMap.putAll(origMap);

                // The id field comes from the local id through getNonTemporaryNameFromLocalIdName,
                // not from the cell text.
                wiMap.put("id", DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(localId));

                IDataObject dataObject = DataObjectUtils.createDataObject(workitemProto.getId(), wiMap);
                ((DataObject) dataObject).setId(objectURI);

                // The control field selects which custom field definitions apply, so its value is
                // found before custom values are parsed. The loop finds the same value a direct
                // map lookup of controlKey would give.
                String controlKey = getPersistenceEngine().getCustomFieldsProvider().getControlField(workitemProto.getName());
                Object controlValue = null;
                if (controlKey != null)
                {
                    for (Iterator i = wiMap.entrySet().iterator(); i.hasNext();)
                    {
                        Map.Entry next = (Map.Entry) i.next();
                        String cusid = (String) next.getKey();
                        if (controlKey.equals(cusid))
                        {
                            controlValue = wiMap.get(cusid);
                            break;
                        }
                    }
                }

                // Every custom_ key is moved from plain values to custom values: the prefixed key
                // is removed and the value is stored under the bare field id. Text-typed fields
                // keep the Text object parseRow made; all others are parsed from the cell string
                // using the field's definition.
                for (Iterator i = wiMap.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry next = (Map.Entry) i.next();
                    String cusid = (String) next.getKey();

                    if ((cusid != null) && (cusid.startsWith("custom_")))
                    {
                        String key = cusid.substring("custom_".length());

                        ICustomField customField = persistenceEngine.getCustomFieldsProvider().getCustomField(key, "WorkItem", getContext().getId(),
                                controlValue);
                        // Removal happens before the custom value is set, so the object never
                        // holds both the prefixed key and the bare custom key.
                        dataObject.removeKey(cusid);
                        IType type = customField.getType();
                        // Only a primitive type named after Text keeps the Text object; every
                        // other type, primitive or not, goes through parseCustomField.
                        if (type instanceof IPrimitiveType)
                        {
                            IPrimitiveType pt = (IPrimitiveType) type;
                            if (Text.class.getName().equals(pt.getTypeName()))
                            {
                                dataObject.setCustomValue(key, wiMap.get(cusid));
                                continue;
                            }
                        }
                        dataObject.setCustomValue(key, DocumentsImplUtils.parseCustomField((String) wiMap.get(cusid), customField, getDocumentStorage()));
                    }
                }

                DocumentsImplUtils.fillDocumentFields(dataObject, getAbsoluteLocation(), unpromoted);
                DocumentsImplUtils.fillDateFields(dataObject, localId, getDocumentStorage());

                // Comment URIs are built from each comment's column-number object name with this
                // work item's local id as container.
                Collection commentURIs = new ArrayList();
                Map comments = (Map) wiMap.get("comments");
                for (Iterator i = comments.values().iterator(); i.hasNext();)
                {
                    Map commentMap = (Map) i.next();
                    ILocalId commentLocalId = LocalId.getLocalIdWithContainer("Comment", objectId.getLocalId(), (String) commentMap
                            .get(ExcelDocument.KEY_OBJECT_NAME));
                    IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), commentLocalId);
                    SubterraURI commentURI = objResolver.getSubterraURIForObjectId(objId);
                    commentURIs.add(commentURI);
                }
                dataObject.setValue("comments", commentURIs);

                // Work record URIs use the record id and, when sticky, this document's revision;
                // comment URIs above are built without a revision.
                Collection workRecordURIs = new ArrayList();
                Map workRecords = (Map) wiMap.get("workRecords");
                for (Iterator i = workRecords.values().iterator(); i.hasNext();)
                {
                    Map workRecordMap = (Map) i.next();
                    ILocalId workRecordLocalId = LocalId.getLocalIdWithContainer("WorkRecord", objectId.getLocalId(), (String) workRecordMap
                            .get("id"));
                    IObjectId objId;
                    // The work record link carries the revision only in sticky mode, matching how
                    // the work record's own work item link is built in its branch above.
                    if (stickyRevision)
                    {
                        objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), workRecordLocalId.setRevision(getLocation().getRevision()));
                    }
                    else
                    {
                        objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), workRecordLocalId);
                    }
                    SubterraURI workRecordURI = objResolver.getSubterraURIForObjectId(objId);
                    workRecordURIs.add(workRecordURI);
                }
                dataObject.setValue("workRecords", workRecordURIs);

                // when a revision is requested, set sticky revisions for all fields
                if (stickyRevision)
                {
                    // A revision-pinned object gets sticky revisions for all fields and no derived
                    // fields; derived fields are set only for the current state.
                    setStickyRevisionsForDataObject(dataObject, getLocation().getRevision());
                }
                else
                {
                    // The derived fields provider may be absent; then the object is returned with
                    // only the fields read from the row.
                    IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
                    if (derivedFieldsProvider != null)
                    {
                        derivedFieldsProvider.setDerivedFields(objectId, dataObject);
                    }
                }

                if (log.isDebugEnabled())
                {
                    log.debug("getContainedObject: dataObject=" + dataObject);
                }

                return dataObject;
            }
        }
        catch (UnknownObjectException uex)
        {
            // Unknown objects are rethrown unchanged, so callers can tell a missing id from a
            // parse or conversion failure, which is wrapped below.
            throw uex;
        }
        catch (Exception ex)
        {
            if (log.isDebugEnabled())
            {
                log.debug("getContainedObject: error", ex);
            }
            // The cause is logged only at debug level before being wrapped, so with debug off it
            // reaches the caller only inside the RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Accepts only the three prototypes this sheet stores: work items as rows, comments as cell
     * comments and work records inside the work records cell.
     */
    public boolean canContainObject(IDataObject obj)
    {
        if (obj.getPrototype().equals(workitemProto.getId()))
        {
            return true;
        }
        else if (obj.getPrototype().equals(commentProto.getId()))
        {
            return true;
        }
        else if (obj.getPrototype().equals(workRecordProto.getId()))
        {
            return true;
        }

        return false;
    }

    /**
     * Name-based counterpart of canContainObject for the same three prototypes.
     */
    public boolean canContainPrototype(String protoName)
    {

        if (protoName.equals(workitemProto.getName()))
        {
            return true;
        }
        else if (protoName.equals(commentProto.getName()))
        {
            return true;
        }
        else if (protoName.equals(workRecordProto.getName()))
        {
            return true;
        }

        return false;
    }

    /**
     * @return true
     */
    public boolean setContainedObject(ILocalId localId, IDataObject obj)
    {
        // Rows are indexed by plain ids, so the revision is dropped before the lookup in saveWI.
        localId = localId.removeRevision();
        // Write mode is switched on before the DOM and Helpers are fetched, so the Helpers used
        // here stay strongly held while saveWI edits cells; saveWI switches back to read-only mode
        // at its end.
        contentHolder.initWRmode();
        Object excelDocument = contentHolder.getDocument();
        Helpers h = contentHolder.getHelpers();
        try
        {
            // The context is null when the document has none, and then the cross-context object id
            // is built with a null context.
            IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
            IContextId contextId = (getContext() != null ? getContext().getId() : null);
            // Derived fields are removed from obj before its values are written into cells, and
            // only if a provider exists.
            if (derivedFieldsProvider != null)
            {
                derivedFieldsProvider.removeDerivedFields(ObjectId.getCrossContextObjectId(contextId, localId), obj);
            }

            // Any failure, including a missing row, is wrapped in a RuntimeException, so callers
            // never see UnknownObjectException from this method.
            saveWI(localId, obj, excelDocument, h.localId_rowElement, h.mapingHelper);
            setModified(true);
            return true;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a work item's fields into its existing row, column by column, from
     * getStartWorkitemCell up to the first column with no mapped field. A cell is rewritten only
     * during export or when its trimmed text differs from the trimmed new text, and missing cells
     * are created with an explicit ss:Index. Outside export, custom fields and resolvedOn without
     * a column of their own get a column added. Finally the row is re-parsed into the map and the
     * holder returns to read-only mode.
     */
    private Collection saveWI(ILocalId localId, IDataObject dataObject, Object excelDocument, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper) throws Exception
    {
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();

        Object row = null;
        synchronized (localId_rowElement)
        {
            row = localId_rowElement.get(localId);
        }

        // Only rows that already exist are updated; a new work item gets its row from addWorkitem,
        // which then calls setContainedObject.
        if (row == null)
        {
            throw new UnknownObjectException("Object " + DocumentsImplUtils.getLocalIdNameFromLocalId(localId) + " does not exist in document: " + getLocation().getLocationPath());
        }

        // Only objects that already have an id are passed to addModifiedByCydevia, and only when
        // the storage is a DocumentStorage.
        if (dataObject.getId() != null)
        {
            // Only a DocumentStorage records which objects were changed through this document.
            if (getDocumentStorage() instanceof DocumentStorage)
            {
                DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
                docStorage.addModifiedByCydevia(getLocation(), dataObject.getId());
            }
        }

        ICustomFieldsProvider customFieldsProvider = persistenceEngine.getCustomFieldsProvider();
        String controlKey = customFieldsProvider.getControlField(localId.getPrototypeName());
        // The control value comes from the object being saved, not from the row, so a changed type
        // picks the custom field definitions of the new type.
        Object controlValue = (controlKey != null ? dataObject.getValue(controlKey) : null);
        Map definedCustomFields = getDefinedCustomFields("WorkItem", controlValue);
        // These sets record which custom fields and fields were written to an existing column, so
        // those left over can get new columns after the loop.
        Collection processedCustomFields = new HashSet();
        Collection processedFields = new HashSet();

        Collection wis = new ArrayList();

        // Read below by position cid-1 as the cell for column cid; a null there means the row has
        // no cell for that column.
        List realcols = mapingHelper.getColumnCells(row);
        boolean isExport = isExport();
        // Columns before the start cell are not part of the work item mapping and are never
        // written.
        int cid = mapingHelper.getStartWorkitemCell();
        Object previousCell = null;
        boolean treeLevelExported = false;
        while (true)
        {
            Object col = null;
            // A cell found at position cid-1 is used only when its own index confirms column cid;
            // otherwise it is treated as missing. previousCell keeps the last real cell so a new
            // cell can be inserted right after it, keeping cells in column order.
            if (realcols.size() >= cid)
            {
                col = realcols.get(cid - 1);
                if (col != null)
                {
                    int realCid = mapingHelper.getCellIndex(col, cid);
                    if (realCid != cid)
                    {
                        col = null;
                    }
                    else
                    {
                        previousCell = col;
                    }
                }
            }
            // The loop ends at the first column with no mapped field id. Columns mapped to
            // workRecords are skipped here, since their text is written by addWorkRecord and
            // removeWorkRecord.
            String columnid = mapingHelper.getWorkitemCellMapId(cid);
            if (columnid == null)
            {
                break;
            }
            else if (!columnid.equals("workRecords"))
            {
                Object data = null;
                // A formula cell is left untouched and the scan moves to the next column, except
                // for the id column, which is always written.
                if (col != null)
                {
                    // Empty field is OK, when Formula is defined => skip it
                    if (!node.hasAttribute(col, "ss:Formula") || columnid.equals("id"))
                    {
                        data = node.getContainedElement(col, "ss:Data");
                        if (data == null)
                        {
                            data = node.getContainedElement(col, "Data");
                        }
                    }
                    else
                    {
                        // to next column
                        cid++;
                        continue;
                    }
                }
                // With no cell or no data element the old value counts as empty, so any non-blank
                // new value creates or fills the cell.
                String origValue = "";
                if (data != null)
                {
                    origValue = node.getContainedText(data, true);
                }
                Object value = null;
                String strValue = "";
                boolean isDuration = false;
                boolean isFormatted = false;
                Integer convertDurations = null;
                // Durations can only be converted during an export; the export property then
                // selects day-hour conversion and makes estimate and time columns be written as
                // durations.
                if (ExportContext.isIn())
                {
                    convertDurations = ExportContext.getProperties().convertDurationsDayHours;
                }
                // Priority is written as the raw string field; a missing priority clears the cell.
                if (columnid.equals("priority"))
                {
                    strValue = (String) dataObject.getValue(columnid);
                    if (strValue == null)
                    {
                        strValue = "";
                    }
                }
                else if (columnid.equals("id"))
                {
                    // The id column gets the name derived from the local id, not the object's id
                    // field.
                    strValue = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(localId);
                }
                else if (columnid.equals("hyperlinks"))
                {
                    Collection links = (Collection) dataObject.getValue("hyperlinks");
                    strValue = DocumentsImplUtils.saveHyperlinks(links);
                }
                else if (columnid.equals("linked_revisions"))
                {
                    Collection links = (Collection) dataObject.getValue("linkedRevisions");
                    // save prevents lost data if loaded in promoted context and exported in trunk context
                    if (isExport)
                    {
                        // In export the raw link data is saved as is; saveLinkedRevisions is used
                        // otherwise.
                        strValue = DocumentsImplUtils.save(links);
                    }
                    else
                    {
                        strValue = DocumentsImplUtils.saveLinkedRevisions(links);
                    }
                }
                else if (columnid.equals("approvals"))
                {
                    Collection links = (Collection) dataObject.getValue("approvals");
                    strValue = DocumentsImplUtils.saveApprovals(links, getDocumentStorage(), dataObject.getId());
                }
                else if (columnid.equals("linked_workitems") || columnid.equals("link")) // "link" - old key for "linked_workitems"
                {
                    // The older link column is filled from the same linkedWorkItems field as
                    // linked_workitems.
                    Collection links = (Collection) dataObject.getValue("linkedWorkItems");
                    // save prevents lost data if loaded in promoted context and exported in trunk context
                    if (isExport)
                    {
                        strValue = DocumentsImplUtils.save(links);
                    }
                    else
                    {
                        strValue = DocumentsImplUtils.saveLinkedWorkItems(links, getDocumentStorage(), dataObject.getId());
                    }
                }
                else if (columnid.equals("externally_linked_workitems"))
                {
                    Collection links = (Collection) dataObject.getValue("externallyLinkedWorkItems");
                    strValue = DocumentsImplUtils.saveExternallyLinkedWorkItems(links);
                }
                else if (columnid.equals("planningConstraint"))
                {
                    Collection links = (Collection) dataObject.getValue("planningConstraints");
                    strValue = DocumentsImplUtils.savePlanningConstraints(links, ser);
                }
                else if (columnid.equals("categories"))
                {
                    Collection categories = (Collection) dataObject.getValue("categories");
                    strValue = DocumentsImplUtils.saveCategories(categories, getDocumentStorage(), dataObject.getId());
                }
                else if (columnid.equals("assignee"))
                {
                    Collection assignees = (Collection) dataObject.getValue("assignee");
                    strValue = DocumentsImplUtils.saveAssignees(assignees, getDocumentStorage(), dataObject.getId());
                }
                else if (columnid.startsWith("custom_"))
                {

                    // The column's field id is resolved against the custom fields defined for the
                    // current control value; when getConflictingCustomField returns a field, its
                    // id is the one read and marked processed.
                    columnid = columnid.substring("custom_".length());

                    ICustomField cf = getConflictingCustomField(columnid, definedCustomFields);
                    if (cf != null)
                    {
                        columnid = cf.getId();
                    }

                    value = dataObject.getCustomValue(columnid);
                    // Rich text is stored as HTML and written as formatted content; other values
                    // go through saveCustomField with the primitive serializer.
                    if (value instanceof Text)
                    {
                        Text text = (Text) value;
                        strValue = text.convertToHTML().getContent();
                        isFormatted = true;
                    }
                    else
                    {
                        strValue = DocumentsImplUtils.saveCustomField(value, ser);
                    }
                    processedCustomFields.add(columnid);
                }
                else if (columnid.equals("timePoint"))
                {
                    SubterraURI timePointURI = (SubterraURI) dataObject.getValue(columnid);
                    if (timePointURI != null)
                    {
                        strValue = DocumentsImplUtils.convertSubterraURIToExternalLink(timePointURI, getDocumentStorage(), dataObject.getId());
                    }
                }
                else if (columnid.equals("resolvedOn"))
                {
                    // Marked processed even when empty, so no extra Resolved On column is added
                    // after the loop.
                    processedFields.add("resolvedOn");
                    value = dataObject.getValue("resolvedOn");
                    if (value != null)
                    {
                        strValue = DocumentsImplUtils.serialize(value, ser);
                    }
                }
                else if (columnid.equals("description"))
                {
                    Text descrText = (Text) dataObject.getValue(columnid);
                    if (descrText != null)
                    {
                        strValue = descrText.convertToHTML().getContent();
                    }

                }
                else
                {
                    // Any other column is read under its own id: URIs become external links,
                    // durations are converted, other non-null values are serialized. A null value
                    // leaves the empty string, which clears a cell that had text.
                    value = dataObject.getValue(columnid);

                    if (value instanceof SubterraURI)
                    {
                        SubterraURI val = (SubterraURI) value;
                        strValue = DocumentsImplUtils.convertSubterraURIToExternalLink(val, getDocumentStorage(), dataObject.getId());
                    }
                    else if (value instanceof DurationTime)
                    {
                        strValue = DocumentsImplUtils.convertDuration((DurationTime) value, convertDurations, ser);
                        isDuration = true;
                    }
                    else if (value != null)
                    {
                        strValue = serializePrimitiveValue(value);
                    }
                }
                // Export writes every mapped column; a normal save touches only cells whose text
                // changed. For example, cell text " High " and value "High" trim to the same
                // string, so the cell is left as it is.
                if (isExport || !origValue.trim().equals(strValue.trim()))
                {
                    // A missing cell is created after previousCell, before the next sibling if
                    // there is one, or appended to the row when no earlier cell exists.
                    if (col == null)
                    {
                        if (previousCell != null)
                        {
                            Object next = node.getNextSiblingElement(previousCell);
                            if (next != null)
                            {
                                col = node.createInsertBefore(row, "Cell", next);
                            }
                            else
                            {
                                col = node.createChild(row, "Cell");
                            }
                        }
                        else
                        {
                            col = node.createChild(row, "Cell");
                        }
                        // The explicit ss:Index keeps the new cell at column cid even when earlier
                        // columns have no cells.
                        node.setAttribute(col, "ss:Index", String.valueOf(cid));
                        previousCell = col;
                    }

                    // ID or outlineNumber column for tree level
                    if (isExport && !treeLevelExported && (columnid.equals("id") || (columnid.equals("outlineNumber"))))
                    {
                        // Only the first id or outlineNumber column in the row gets the tree level
                        // indentation, taken from the export properties and 0 when unset.
                        treeLevelExported = true;
                        int level = 0;
                        if (ExportContext.isIn())
                        {
                            Integer treeLevel = ExportContext.getProperties().treeLevel;
                            if (treeLevel != null)
                            {
                                level = treeLevel;
                            }
                        }
                        ExcelUtilities.setIndentedContent(col, strValue, level, node);
                    }
                    else if (columnid.equals("description") || isFormatted)
                    {
                        ExcelUtilities.setFormatedContent(col, strValue, node);
                    }
                    else if (convertDurations != null && (isDuration || columnid.equals("initialEstimate") || columnid.equals("remainingEstimate") || columnid
                            .equals("timeSpent")))
                    {
                        // With conversion on, an empty duration is written as 0, so the cell
                        // always holds a number.
                        if (strValue == null || strValue.trim().equals(""))
                        {
                            strValue = "0";
                        }
                        ExcelUtilities.setDuration(col, strValue, node);
                    }
                    else if (isExport && value instanceof Date)
                    {
                        // Typed date and time cells are written only during export; a normal save
                        // stores the serialized string through setSimpleContent.
                        ExcelUtilities.setDateTime(col, (Date) value, node);
                    }
                    else if (isExport && value instanceof DateOnly)
                    {
                        ExcelUtilities.setDateOnly(col, (DateOnly) value, node);
                    }
                    else if (isExport && value instanceof TimeOnly)
                    {
                        ExcelUtilities.setTimeOnly(col, (TimeOnly) value, node);
                    }
                    else
                    {
                        ExcelUtilities.setSimpleContent(col, strValue, node);
                    }

                }
            }
            cid++;
        }

        // Custom fields with a value on the object but no column of their own get a new column,
        // titled with the field name or, when the name is empty, its id. This is skipped during
        // export.
        if (!isExport())
        {
            for (String key : dataObject.getCustomKeySet())
            {
                if (!processedCustomFields.contains(key))
                {
                    Object value = dataObject.getCustomValue(key);

                    ICustomField customField = persistenceEngine.getCustomFieldsProvider().getCustomField(key, "WorkItem", getContext().getId(), controlValue);
                    boolean isFormatted = false;

                    String strValue;
                    if (value instanceof Text)
                    {
                        Text text = (Text) value;
                        strValue = text.convertToHTML().getContent();
                        isFormatted = true;
                    }
                    else
                    {
                        strValue = DocumentsImplUtils.saveCustomField(value, ser);
                    }

                    // Example: a field with id "risk" and an empty name gets a column titled
                    // "risk".
                    String columnName = (!ObjectUtils.emptyString(customField.getName()) ? customField.getName() : customField.getId());
                    addColumnWithValue(row, customField.getId(), columnName, strValue, realcols, isFormatted, mapingHelper);
                }
            }
        }

        // When the sheet has no resolvedOn column, one titled "Resolved On" is added even if the
        // value is null, leaving an empty cell.
        if (!isExport() && !processedFields.contains("resolvedOn"))
        {
            String strValue = "";
            Date value = (Date) (dataObject.getValue("resolvedOn"));
            if (value != null)
            {
                strValue = DocumentsImplUtils.serialize(value, ser);
            }
            addColumnWithValue(row, "resolvedOn", "Resolved On", strValue, realcols, false, mapingHelper);
        }

        // Re-parsing the row keeps the row map in step with the cells before read-only mode is
        // restored.
        updateMapsFromRow(row, localId_rowElement, mapingHelper);
        contentHolder.initROmode();
        return wis;

    }

    /**
     * Gets the column index for the field from addColumnToRange, fetches or creates the row's cell
     * at that index, and writes the value either as formatted HTML or as plain text.
     */
    private void addColumnWithValue(Object row, String columnId, String columnName, String value, List realcols, boolean isFormatted, ExcelSchemaMapingHelper mapingHelper)
    {
        // The column id and title go to the mapping helper, which records the column in the mapped
        // range.
        int index = mapingHelper.addColumnToRange(columnId, columnName);
        Object cell = mapingHelper.createOrGetCell(index, row, realcols);

        if (isFormatted)
        {
            ExcelUtilities.setFormatedContent(cell, value, node);
        }
        else
        {
            ExcelUtilities.setSimpleContent(cell, value, node);
        }
    }

    public void removeContainedObject(ILocalId localId) throws UnknownObjectException
    {
        // Write mode is switched on for every prototype, but only a work record removal changes
        // cells and switches back to read-only mode.
        contentHolder.initWRmode();
        Object excelDocument = contentHolder.getDocument();
        Helpers h = contentHolder.getHelpers();
        MeasureTime time = null;
        if (log.isDebugEnabled())
        {
            time = new MeasureTime();
            log.debug("removeContainedObject: " + localId);
        }
        try
        {
            String protoName = localId.getPrototypeName();

            // work record
            if (protoName.equals("WorkRecord"))
            {
                // Work items and comments are not removed here; for those prototypes the method
                // returns without touching the DOM.
                removeWorkRecord(localId, excelDocument, h.localId_rowElement, h.mapingHelper);
            }
        }
        finally
        {
            if (log.isDebugEnabled())
            {
                log.debug("removeContainedObject TOOK " + time);
            }
        }
    }

    /**
     * Finds the row of the record's container work item, scans the mapped workRecords columns and
     * removes the record from the first cell that holds it. A missing row, or a scan that reaches
     * the end of the mapping without finding the record, only logs an error.
     */
    private void removeWorkRecord(ILocalId workRecordLocalId, Object excelDocument, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {
        Object row = null;
        synchronized (localId_rowElement)
        {
            // The container id is looked up as given, so it has to match the revision-free keys of
            // the row map.
            row = localId_rowElement.get((workRecordLocalId.getContainerId()));
        }

        if (row == null)
        {
            log.error("Cannot delete work record as it does not exist: " + DocumentsImplUtils.getLocalIdNameFromLocalId((workRecordLocalId.getContainerId())));
            return;
        }

        // Spreads the row's cells into a list indexed by column number minus one, filling gaps
        // with null. Each cell's number comes from getCellIndex with the running count as default.
        // Example: cells A, B, C where getCellIndex reports 4 for B: A goes to position 0,
        // positions 1 and 2 get null, B goes to 3, and C, counted as 5, goes to 4.
        List cols = node.getContainedElements(row, "Cell");
        List realcols = new ArrayList();
        int j = 0;
        for (Iterator iter = cols.iterator(); iter.hasNext();)
        {
            j++;
            Object col = iter.next();
            j = mapingHelper.getCellIndex(col, j);
            for (int k = realcols.size(); k < j - 1; k++)
            {
                realcols.add(k, null);
            }
            realcols.add(j - 1, col);
        }

        // Same column walk as saveWI, except that a cell with the wrong index is treated as
        // missing without tracking a previous cell, since no cell is created here.
        int cid = mapingHelper.getStartWorkitemCell();
        while (true)
        {
            Object col = null;
            if (realcols.size() >= cid)
            {
                col = realcols.get(cid - 1);
                if (col != null)
                {
                    int realCid = mapingHelper.getCellIndex(col, cid);
                    if (realCid != cid)
                    {
                        col = null;
                    }
                }
            }
            // Reaching an unmapped column means no workRecords cell held the record.
            String columnid = mapingHelper.getWorkitemCellMapId(cid);
            if (columnid == null)
            {
                log.error("Cannot delete work record as it does not exist: " + DocumentsImplUtils.getLocalIdNameFromLocalId((workRecordLocalId.getContainerId())));
                return;
            }

            // Only workRecords columns are inspected; every other column just advances the scan.
            if ("workRecords".equals(columnid))
            {
                Object data = null;
                if (col != null)
                {
                    // Empty field is OK, when Formula is defined => skip it
                    if (node.hasAttribute(col, "ss:Formula"))
                    {
                        // A formula cell in a workRecords column is skipped without reading its
                        // text.
                        cid++;
                        continue;
                    }
                    else
                    {
                        data = node.getContainedElement(col, "ss:Data");
                        if (data == null)
                        {
                            data = node.getContainedElement(col, "Data");
                        }
                    }
                }
                String origValue = "";
                if (data != null)
                {
                    origValue = node.getContainedText(data, true);
                }

                // The work record is looked up by its local id name. A column that does not
                // contain it leaves removed null, and the scan moves on to the next column.
                String id = DocumentsImplUtils.getLocalIdNameFromLocalId(workRecordLocalId);
                // The cell text is parsed into a WorkRecords list; an empty cell gives an empty
                // list.
                WorkRecords workRecords = new WorkRecords(origValue);
                String removed = workRecords.removeWorkRecord(id);

                // Only the first cell that held the record is rewritten; later workRecords columns
                // are not checked.
                if (removed != null)
                {
                    ExcelUtilities.setSimpleContent(col, workRecords.asString(), node);

                    updateMapsFromRow(row, localId_rowElement, mapingHelper);

                    contentHolder.initROmode();
                    setModified(true);
                    return;
                }
            }

            cid++;
        }
    }

    // true if the cell has no text, lies outside the mapped column range and has no comment text
    private boolean isEmptyColumnOutOfRange(Object cell, int colIndex, ExcelSchemaMapingHelper mapingHelper)
    {
        //has text
        if (!ObjectUtils.emptyString(ExcelUtilities.getFormattedContent(cell, node)))
        {
            // A cell with any text is in use and cannot take a new comment.
            return false;
        }

        //is out of range
        if (mapingHelper.isColumnInRange(colIndex))
        {
            // Cells inside the mapped range belong to work item fields, so they are never picked
            // for comments.
            return false;
        }

        //has comment
        Object comment = node.getContainedElement(cell, "Comment");
        // When the cell has no comment, commentData stays null and is passed to
        // getFormattedContent as is.
        Object commentData = null;
        if (comment != null)
        {
            commentData = node.getContainedElement(comment, "ss:Data");
            if (commentData == null)
            {
                commentData = node.getContainedElement(comment, "Data");
            }
        }

        //has comments
        if (!ObjectUtils.emptyString(ExcelUtilities.getFormattedContent(commentData, node)))
        {
            // A cell whose comment has text already carries a comment.
            return false;
        }

        return true;
    }

    private ILocalId addComment(IDataObject obj, Object excelDocument, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {
        // The work item is found through the workItem URI on the comment object, turned back into
        // a local id through the resolver.
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        SubterraURI workItemURI = (SubterraURI) obj.getValue("workItem");

        IObjectId workItemObjId = objResolver.getObjectIdForSubterraURI(workItemURI);
        ILocalId localId = workItemObjId.getLocalId();

        Object row = null;
        synchronized (localId_rowElement)
        {
            row = localId_rowElement.get(localId);
        }
        // A work item without a row yields null; the document is not changed and no local id is
        // returned.
        if (row == null)
        {
            return null;
        }
        //add at the end of line
        List cols = node.getContainedElements(row, "Cell");
        // Column number of every cell, each defaulting to one past the previous cell's number.
        int[] indexes = new int[cols.size()];
        for (int i = 0, s = cols.size(); i < s; i++)
        {
            Object cell = cols.get(i);
            int previousColIndex = i == 0 ? 0 : indexes[i - 1];
            indexes[i] = mapingHelper.getCellIndex(cell, previousColIndex + 1);
        }

        Object commentCol = null;
        // Default column: one past the larger of the mapped range's upper bound and the last cell.
        // Example: range ends at column 10 and the last cell sits at 12, so the comment would go
        // to column 13.
        int colindex = Math.max(mapingHelper.getColumnRangeUpperBound() + 1, indexes[indexes.length - 1] + 1);

        // Walks back from the last cell while cells are free, so the leftmost cell of the trailing
        // free run is chosen. Example: cells at 11 and 12 are both free and the cell at 10 is in
        // range, so the comment goes on column 11.
        for (int i = cols.size() - 1; i >= 0; i--)
        {
            Object cell = cols.get(i);
            if (isEmptyColumnOutOfRange(cell, indexes[i], mapingHelper))
            {
                commentCol = cell;
                colindex = indexes[i];
            }
            else
            {
                break; // end of row or repository, there is no data following
            }
        }

        if (commentCol == null)
        {
            // With no free cell, a cell is created or fetched at the default column.
            commentCol = mapingHelper.createOrGetCell(colindex, row, cols);
        }

        // The author is written as an external link in ss:Author, the attribute parseRow reads
        // back as the comment author.
        Object commentEl = node.createChild(commentCol, "Comment");
        SubterraURI author = (SubterraURI) obj.getValue("author");
        String authorId = DocumentsImplUtils.convertSubterraURIToExternalLink(author, getDocumentStorage(), obj.getId());
        node.setAttribute(commentEl, "ss:Author", authorId);
        // The cydeviaC marker makes parseRow read this comment as HTML formatted text. Comments
        // without it are read as plain text.
        node.setAttribute(commentEl, "cydeviaC", "true");
        // The text is stored as HTML, matching the HTML reading that parseRow applies to comments
        // carrying the marker.
        Text text = (Text) obj.getValue("text");
        if (text != null)
        {
            text = text.convertToHTML();
        }
        String textStr = text == null ? null : text.getContent();
        ExcelUtilities.setSimpleContent(commentEl, textStr, null, node);

        //update and reset expand plugin counter
        mapingHelper.clearExpandedCount();
        updateMapsFromRow(row, localId_rowElement, mapingHelper);

        contentHolder.initROmode();

        // The local id name is the column number, the same name parseRow gives this comment when
        // it reads the row again.
        ILocalId commentId = DocumentsImplUtils.makeLocalId("Comment", localId, String.valueOf(colindex), getAbsoluteLocation());

        // Only a DocumentStorage records the new comment as created and its work item as modified.
        if (getDocumentStorage() instanceof DocumentStorage)
        {
            IObjectId tempObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), commentId);
            SubterraURI tempURI = objResolver.getSubterraURIForObjectId(tempObjectId);
            DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
            docStorage.addCreatedByCydevia(getLocation(), tempURI);
            docStorage.addModifiedByCydevia(getLocation(), workItemURI);
        }

        setModified(true);
        return commentId;
    }

    /**
     * Appends a work record to the work item row's workRecords cells and returns its local id,
     * named by the id WorkRecords assigns; null when the item has no row. Each mapped workRecords
     * column that is not a formula gets the record, and the id from the last one is used. Without
     * such a column the record gets a new column outside export; during export the document is
     * left unchanged.
     */
    private ILocalId addWorkRecord(IDataObject obj, Object excelDocument, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        SubterraURI workItemURI = (SubterraURI) obj.getValue("workItem");

        IObjectId workItemObjId = objResolver.getObjectIdForSubterraURI(workItemURI);
        ILocalId localId = workItemObjId.getLocalId();

        Object row = null;
        synchronized (localId_rowElement)
        {
            row = localId_rowElement.get(localId);
        }
        if (row == null)
        {
            return null;
        }

        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
        // The record is serialized once and the same string is added to every workRecords cell.
        String workRecord = WorkRecords.createWorkRecordString(obj, getDocumentStorage(), ser);
        String id = null;

        boolean columnFound = false;
        List cols = node.getContainedElements(row, "Cell");
        List realcols = new ArrayList();
        int j = 0;
        // Same spreading of cells by column number as in removeWorkRecord, with null for columns
        // that have no cell.
        for (Iterator iter = cols.iterator(); iter.hasNext();)
        {
            j++;
            Object col = iter.next();
            j = mapingHelper.getCellIndex(col, j);
            for (int k = realcols.size(); k < j - 1; k++)
            {
                realcols.add(k, null);
            }
            realcols.add(j - 1, col);
        }

        int cid = mapingHelper.getStartWorkitemCell();
        Object previousCell = null;
        while (true)
        {
            Object col = null;
            if (realcols.size() >= cid)
            {
                col = realcols.get(cid - 1);
                if (col != null)
                {
                    int realCid = mapingHelper.getCellIndex(col, cid);
                    if (realCid != cid)
                    {
                        col = null;
                    }
                    else
                    {
                        previousCell = col;
                    }
                }
            }
            String columnid = mapingHelper.getWorkitemCellMapId(cid);
            if (columnid == null)
            {
                break;
            }

            // Only workRecords columns are changed; the scan still runs to the first unmapped
            // column.
            if ("workRecords".equals(columnid))
            {
                Object data = null;
                if (col != null)
                {
                    if (node.hasAttribute(col, "ss:Formula"))
                    {
                        cid++;
                        continue;
                    }
                    else
                    {
                        data = node.getContainedElement(col, "ss:Data");
                        if (data == null)
                        {
                            data = node.getContainedElement(col, "Data");
                        }
                    }
                }
                String origValue = "";
                if (data != null)
                {
                    origValue = node.getContainedText(data, true);
                }

                // addWorkRecord returns the id the new record gets within this cell's list.
                WorkRecords workRecords = new WorkRecords(origValue);
                id = workRecords.addWorkRecord(workRecord);

                // A missing cell is created after previousCell with an explicit ss:Index, as in
                // saveWI.
                if (col == null)
                {
                    if (previousCell != null)
                    {
                        Object next = node.getNextSiblingElement(previousCell);
                        if (next != null)
                        {
                            col = node.createInsertBefore(row, "Cell", next);
                        }
                        else
                        {
                            col = node.createChild(row, "Cell");
                        }
                    }
                    else
                    {
                        col = node.createChild(row, "Cell");
                    }
                    node.setAttribute(col, "ss:Index", String.valueOf(cid));
                    previousCell = col;
                }
                ExcelUtilities.setSimpleContent(col, workRecords.asString(), node);
                columnFound = true;
            }

            cid++;
        }

        // if work records column does not exist during export - return id of work record which did not fit into the document
        if (!columnFound && isExport())
        {
            // The returned id name is always 1 and the row, the holder mode and the modified flag
            // are left unchanged.
            return DocumentsImplUtils.makeLocalId("WorkRecord", localId, "1", getAbsoluteLocation());
        }
        // if work records column does not exist and it's not export - add column for them
        if (!columnFound)
        {
            // A new column holding only this record, titled "Work Records", is added through the
            // mapping helper.
            WorkRecords workRecords = new WorkRecords(null);
            id = workRecords.addWorkRecord(workRecord);
            addColumnWithValue(row, "workRecords", "Work Records", workRecords.asString(), realcols, false, mapingHelper);
        }

        // Re-parsing the row puts the new record's id into cwIds and keeps the row map current.
        updateMapsFromRow(row, localId_rowElement, mapingHelper);

        contentHolder.initROmode();
        setModified(true);
        return DocumentsImplUtils.makeLocalId("WorkRecord", localId, id, getAbsoluteLocation());
    }

    /**
     * Item ids are made against this location, so it decides which repository the ids of parsed
     * rows belong to.
     */
    protected ILocation getAbsoluteLocation()
    {
        // When lived in context, do absolute location to the Repository/
        // otherwise export the workitems to one "common" repository
        if (projectURI != null && !isExport())
        {
            return super.getAbsoluteLocation();
        }
        else
        {
            // Every exported or context-less document uses the repository "export" with root path
            // "/".
            return Location.getLocationWithRepository("export", "/");
        }
    }

    /**
     * Export mode belongs to the current call, read from ExportContext, not to the document.
     */
    private boolean isExport()
    {
        return ExportContext.isIn();
    }

    /**
     * Adds a row for a new work item. The last row with a non-blank id is copied, or, on the first
     * add without a project, taken over as is. The new id is written, work records and comments
     * are cleared, the row is registered, and the fields are filled through setContainedObject.
     * The id is the object's id field or a generated name starting with "UUID".
     */
    private ILocalId addWorkitem(IDataObject obj, Object excelDocument, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {

        String localId = (String) obj.getValue("id");
        if (localId == null)
        {
            // Dashes in the generated UUID become X, so a UUID "a-b" gives the name "UUIDaXb".
            localId = "UUID" + UUID.nextUUID().replace('-', 'X');
        }

        // Rows of the mapped table are scanned in sheet order; lastRow ends as the last work item
        // row whose id cell has text.
        List nodeList = mapingHelper.getRowsOfMappedTable();
        Iterator iter = nodeList.iterator();
        Object lastRow = null;

        // find the last work item row with an id
        int rid = 0;
        while (iter.hasNext())
        {
            Object row = iter.next();

            // rid is the sheet row number, defaulting to one past the previous row, so
            // isWorkitemRow can skip rows outside the work item area.
            rid = mapingHelper.getCellIndex(row, rid + 1);
            if (!mapingHelper.isWorkitemRow(rid))
            {
                continue;
            }

            Collection cols = node.getContainedElements(row, "Cell");
            int cid = 0;

            for (Iterator coli = cols.iterator(); coli.hasNext();)
            {

                Object col = coli.next();

                cid = mapingHelper.getCellIndex(col, cid + 1);
                String columnid = mapingHelper.getWorkitemCellMapId(cid);
                // An id cell with no data element or only blank text moves on to the next cell, so
                // that row does not become lastRow.
                if (columnid != null && columnid.equals("id"))
                {
                    Object data = node.getContainedElement(col, "ss:Data");
                    if (data == null)
                    {
                        data = node.getContainedElement(col, "Data");
                    }
                    String lid = null;
                    if (data != null)
                    {
                        String idContent = node.getContainedText(data, false);
                        if (idContent != null && idContent.trim().length() > 0)
                        {
                            lid = idContent;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    // Each later row with a non-blank id replaces the earlier choice.
                    lastRow = row;
                }
            }
        }

        /* If document is in export mode (projectURI is null) and
         * no row has been overwritten yet (overwritenRow is null)
         * then use the last row "as is", otherwise clone it */
        Object newRow = null;
        // Without a project only the first add overwrites the template row; every later add, and
        // every add with a project, copies lastRow.
        if (projectURI == null && overwritenRow == null)
        {
            newRow = lastRow;
            overwritenRow = lastRow;
        }
        else
        {
            // The copy is inserted right after the last work item row, under the same parent, so
            // new items keep sheet order. A copied ss:Index is dropped, so it takes the next row.
            newRow = node.cloneDeepInsertBefore(lastRow, node.getParent(lastRow), node.getNextSiblingElement(lastRow));
            // The copy is then placed by its sibling position rather than the source row's
            // explicit index.
            node.removeAttribute(newRow, "ss:Index");
        }

        Collection cols = node.getContainedElements(newRow, "Cell");
        int cid = 0;
        for (Iterator coli = cols.iterator(); coli.hasNext();)
        {
            Object col = coli.next();
            cid = mapingHelper.getCellIndex(col, cid + 1);
            String columnid = mapingHelper.getWorkitemCellMapId(cid);
            // The copied id cell gets the new id, written through setSimpleContent.
            if (columnid != null && columnid.equals("id"))
            {
                try
                {
                    ExcelUtilities.setSimpleContent(col, localId, node);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            // clear the work records of the reused row
            if (columnid != null && columnid.equals("workRecords"))
            {
                // Clearing the copied work records text keeps the source row's records from being
                // read as records of the new item.
                try
                {
                    ExcelUtilities.setSimpleContent(col, "", node);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            // Comments belong to the source item, so they are removed from every cell of the new
            // row.
            Object comment = node.getContainedElement(col, "Comment");

            if (comment != null)
            {
                node.removeChild(col, comment);
            }
        }
        // A reused template row already lies in the range and takes no new sheet row.
        if (newRow != overwritenRow)
        {
            // A copied row gets its ss:Index updated and the mapped range grows by one row.
            ExcelSchemaMapingHelper.updateSSIndex(newRow, node);
            mapingHelper.addRowToRange();
        }
        // The row is registered under its new id before setContainedObject, which looks the row up
        // by that id.
        updateMapsFromRow(newRow, localId_rowElement, mapingHelper);
        ILocalId workItemLocalId = DocumentsImplUtils.makeLocalId("WorkItem", localId, getAbsoluteLocation());
        // setContainedObject writes every field of the new item and marks the work item as
        // modified in a DocumentStorage.
        setContainedObject(workItemLocalId, obj);
        setModified(true);
        contentHolder.initROmode();
        return workItemLocalId;

    }

    /**
     * Dispatches by prototype; anything other than a comment or work record is added as a work
     * item row. Write mode is switched on before the DOM and Helpers are fetched, and each add
     * method switches back to read-only mode once it has changed the row.
     */
    public ILocalId addContainedObject(IDataObject obj)
    {
        contentHolder.initWRmode();
        Object excelDocument = contentHolder.getDocument();
        Helpers h = contentHolder.getHelpers();

        // comment case
        if (obj.getPrototype().equals(commentProto.getId()))
        {
            return addComment(obj, excelDocument, h.localId_rowElement, h.mapingHelper);
        }
        else if (obj.getPrototype().equals(workRecordProto.getId()))
        {
            return addWorkRecord(obj, excelDocument, h.localId_rowElement, h.mapingHelper);
        }
        else
        {
            return addWorkitem(obj, excelDocument, h.localId_rowElement, h.mapingHelper);
        }
    }

    /**
     * Re-registers a row after its cells changed, without validating its id.
     */
    private void updateMapsFromRow(Object row, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {
        updateMapsFromRow(row, false, localId_rowElement, mapingHelper);
    }

    /**
     * Parses the row in light mode and files it under the resulting work item id. The id is
     * returned only when it replaced a row already stored under that id, which parseDocument
     * reports as a duplicate. Null is returned otherwise, including when validateId rejects the id
     * and the row is left out of the map.
     */
    private ILocalId updateMapsFromRow(Object row, boolean validateId, Map localId_rowElement, ExcelSchemaMapingHelper mapingHelper)
    {
        synchronized (contentHolder)
        {
            ILocalId[] id = new ILocalId[1];
            Map wi = parseRow(row, validateId, id, false, mapingHelper);
            if (wi != null)
            {
                // Locked on the holder like parseDocument, so the row map and cwIds change
                // together.
                if (localId_rowElement.put(id[0], row) != null)
                {
                    return id[0];
                }
            }
        }
        return null;
    }

    /**
     * Renames a work item from a temporary id to its permanent one. The id cell holding the old id
     * is rewritten, and every link cell on work item rows that points to the old id is rewritten
     * to point at the new URI. The Helpers reference is then reset, and the change is registered
     * with the base class.
     */
    public void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException
    {

        if (log.isDebugEnabled())
        {
            log.debug("assignObjectId: oldLocalId=" + oldLocalId + ", newLocalId=" + newLocalId);
        }

        // Write mode is switched on before the DOM and Helpers are fetched, as in the other edit
        // methods.
        contentHolder.initWRmode();
        contentHolder.getDocument();
        Helpers h = contentHolder.getHelpers();
        ExcelSchemaMapingHelper mapingHelper = h.mapingHelper;

        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        // Both ids lose their revision, since id cells and links are compared without revisions.
        oldLocalId = oldLocalId.removeRevision();
        newLocalId = newLocalId.removeRevision();

        // tempLocalId is compared with link targets, localId with id cell text, and realLocalId is
        // what gets written.
        String tempLocalId = DocumentsImplUtils.getLocalIdNameFromLocalId(oldLocalId);
        String localId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(oldLocalId);
        String realLocalId = DocumentsImplUtils.getLocalIdNameFromLocalId(newLocalId);

        IObjectId newObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), newLocalId);
        SubterraURI newURI = objResolver.getSubterraURIForObjectId(newObjectId);

        // Every work item row is scanned, because both the id cell and the link cells of any row
        // may refer to the old id.
        List nodeList = mapingHelper.getRowsOfMappedTable();

        Iterator iter = nodeList.iterator();
        int rid = 0;

        while (iter.hasNext())
        {

            Collection cols;
            Object row = iter.next();

            rid = mapingHelper.getCellIndex(row, rid + 1);
            if (!mapingHelper.isWorkitemRow(rid))
            {
                continue;
            }

            cols = node.getContainedElements(row, "Cell");
            int cid = 0;

            for (Iterator coli = cols.iterator(); coli.hasNext();)
            {

                Object col = coli.next();

                cid = mapingHelper.getCellIndex(col, cid + 1);
                String columnid = mapingHelper.getWorkitemCellMapId(cid);
                if (columnid != null && columnid.equals("id"))
                {
                    Object data = node.getContainedElement(col, "ss:Data");
                    if (data == null)
                    {
                        data = node.getContainedElement(col, "Data");
                    }
                    String lid = null;
                    if (data != null)
                    {
                        String idContent = node.getContainedText(data, false);
                        if (idContent != null && idContent.trim().length() > 0)
                        {
                            lid = idContent;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    // Only a cell whose exact text equals the old id is rewritten; the text is not
                    // trimmed, so surrounding spaces prevent a match.
                    if (!localId.equals(lid))
                    {
                        continue;
                    }
                    try
                    {
                        ExcelUtilities.setSimpleContent(col, realLocalId, node);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
                // Both the current and the older link column are checked on every row, including
                // rows of other items that link to the renamed one.
                if (columnid != null && (columnid.equals("link") || columnid.equals("linked_workitems")))
                {

                    Object data = node.getContainedElement(col, "ss:Data");
                    if (data == null)
                    {
                        data = node.getContainedElement(col, "Data");
                    }
                    String links = null;
                    if (data != null)
                    {
                        String linksContent = node.getContainedText(data, false);
                        if (linksContent != null && linksContent.trim().length() > 0)
                        {
                            links = linksContent;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Links are parsed relative to this document's location so their targets can
                    // be resolved to object ids.
                    Collection linkObjects = DocumentsImplUtils.parseLinkedWorkItems(links, getAbsoluteLocation(), getDocumentStorage());
                    for (Iterator iterator = linkObjects.iterator(); iterator.hasNext();)
                    {
                        Map link = (Map) iterator.next();
                        SubterraURI linkURI = (SubterraURI) link.get("workItem");
                        IObjectId linkObjectId = objResolver.getObjectIdForSubterraURI(linkURI);

                        // Only links whose target name equals the old temporary name are pointed
                        // at the new URI.
                        String linkId = DocumentsImplUtils.getLocalIdNameFromObjectId(linkObjectId);
                        if (linkId.equals(tempLocalId))
                        {
                            link.put("workItem", newURI);
                        }
                    }

                    // The new link text is built with newURI as the object passed to
                    // saveLinkedWorkItems.
                    String newLinks = DocumentsImplUtils.saveLinkedWorkItems(linkObjects, getDocumentStorage(), newURI);

                    // only save the links if they have changed
                    if (!links.equals(newLinks))
                    {
                        try
                        {
                            ExcelUtilities.setSimpleContent(col, newLinks, node);
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        // A fresh reference makes the next getHelpers go through the creator again.
        contentHolder.initRef();
        contentHolder.initROmode();
        // The id change is registered after the cells are updated and the holder is back in
        // read-only mode.
        this.registerAssignedId(oldLocalId, newLocalId);

        setModified(true);
    }

    /**
     * Returns the holder's current bytes as a new stream; any failure is wrapped as an internal
     * error.
     */
    public InputStream getContent()
    {
        try
        {
            // INTERNAL ERROR: should never ever throw
            return new ByteArrayInputStream(contentHolder.getContent());
        }
        catch (Exception e)
        {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    /**
     * Replaces the content holder with one over the whole stream, which is read fully and then
     * closed, and builds the Helpers at once. Runtime exceptions propagate; any other exception
     * marks the document invalid and is logged instead of thrown.
     */
    public void setContent(InputStream is) throws java.io.IOException
    {
        try
        {
            // Modified is set before anything is read, so even a document that fails to parse
            // counts as modified; the constructor puts the caller's flag back.
            setModified(true);
            contentHolder = new ExcelContentHolder(StreamUtils.suckStreamThenClose(is), node);
            // parse right away to detect an invalid document
            contentHolder.getHelpers();
        }
        catch (RuntimeException rte)
        {
            throw rte;
        }
        catch (Exception ex)
        {
            // When the stream cannot be read, the earlier content holder, if any, stays in place.
            setInvalid(true);

            if (log.isWarnEnabled())
            {
                log.warn("Invalid document " + this + " cause:" + ex.getLocalizedMessage());
            }
            if (log.isDebugEnabled())
            {
                log.debug(ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * A null source is passed on as a null stream.
     */
    public void setContent(IDocument.IInputStreamSource iss) throws IOException
    {
        setContent(iss == null ? null : iss.createInputStream());
    }

    /**
     * Takes effect the next time parseDocument runs, since duplicates are only checked there.
     */
    public void markInvalidIfHasDuplicates()
    {
        this.markInvalidIfHasDuplicates = true;
    }

    /**
     * Maps the local ids of all work item rows of the document to their row elements
     */
    private Map parseDocument(Object doc, ExcelSchemaMapingHelper mapingHelper)
    {
        // Clears cwIds and refills it as a side effect of parsing each work item row, so after the
        // call it holds this parse's comment and work record ids. Rows with invalid ids are left
        // out. When two rows share an id, the later row replaces the earlier one in the map, and
        // the id is listed once in the warning.
        Map localId_rowElement = new LinkedHashMap();

        synchronized (contentHolder)
        {
            // Locked on the holder so no reader sees cwIds half rebuilt.
            cwIds.clear();

            int rid = 0;
            Set<String> duplicateIds = new HashSet<String>();
            Iterator rows = mapingHelper.getRowsOfMappedTable().iterator();
            while (rows.hasNext())
            {
                // rid is the sheet row number, counted from 1 and taken from an explicit ss:Index.
                // isWorkitemRow uses it to skip rows that are not work items.
                rid++;
                Object row = rows.next();
                // Example: rows without an index get 1 and 2, a row with ss:Index 6 gets 6, and
                // the next row without an index gets 7.
                rid = mapingHelper.getCellIndex(row, rid);

                if (mapingHelper.isWorkitemRow(rid))
                {
                    // validateId is true here, so rows whose id cell is empty or invalid are
                    // skipped instead of being filed under an empty id.
                    ILocalId duplicateLocalId = updateMapsFromRow(row, true, localId_rowElement, mapingHelper);
                    if (duplicateLocalId != null)
                    {
                        duplicateIds.add(duplicateLocalId.getObjectName());
                    }
                }
            }

            // Duplicates always produce a warning; they mark the document invalid only after
            // markInvalidIfHasDuplicates.
            if (!duplicateIds.isEmpty())
            {
                log.warn("Invalid document " + getAbsoluteLocation() + " - duplicate Work Item ids found: " + duplicateIds);
                if (markInvalidIfHasDuplicates)
                {
                    setInvalid(true);
                }
            }

            return localId_rowElement;
        }
    }

    /**
     * Parses the row to a Map of work item attributes
     */
    private Map parseRow(Object row, boolean validateId, ILocalId[] localId, boolean fillWiMap, ExcelSchemaMapingHelper mapingHelper)
    {
        // Reads one row into a map keyed by column field id. With fillWiMap false only the id and
        // workRecords cells are read and values stay strings. With it true every mapped cell is
        // read, comments are collected and, when there is a project, strings become enums, URIs,
        // durations, dates and link lists. Unless validateId rejects the id, in which case null is
        // returned, it sets localId[0] when given and adds the row's comment and work record ids
        // to cwIds.
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();

        // "Object Type", project and comments are put first, so they come first in the map's order
        // when filling.
        Map wi = new LinkedHashMap();
        Map comments = null;
        if (fillWiMap)
        {
            wi.put("Object Type", "MS Excel");
            wi.put("project", projectURI);
            comments = new LinkedHashMap();
            wi.put("comments", comments);
        }
        Collection cols = node.getContainedElements(row, "Cell");

        ICustomFieldsProvider customFieldsProvider = persistenceEngine.getCustomFieldsProvider();
        String controlKey = customFieldsProvider.getControlField("WorkItem");
        Object controlValue = null;
        // The control field's cell is found through the column mapping, and the first matching
        // cell wins; its formatted content becomes the control value.
        if (controlKey != null)
        {
            int cid = 0;
            for (Iterator coli = cols.iterator(); coli.hasNext();)
            {
                Object col = coli.next();

                cid = mapingHelper.getCellIndex(col, cid + 1);
                String columnid = mapingHelper.getWorkitemCellMapId(cid);

                if (columnid == null || !columnid.equals(controlKey))
                {
                    continue;
                }

                Object data = node.getContainedElement(col, "Data");

                if (data == null)
                {
                    data = node.getContainedElement(col, "ss:Data");
                }

                // Here the Data element is tried before ss:Data, the reverse of the order used in
                // saveWI.
                controlValue = ExcelUtilities.getFormattedContent(data, node);
                break;
            }
            // if the control value is empty, set it to "requirement" to match creation of objects in Cydevia (and enable the import into the "requirement" type context)
            if (controlValue == null && "type".equals(controlKey))
            {
                // Only a control field named type falls back to the default; any other empty
                // control field stays null.
                controlValue = ExcelDocument.DEFAULT_WI_TYPE;
            }
        }
        // The custom field definitions for that control value decide how custom columns are keyed
        // and typed below.
        Map definedCustomFields = getDefinedCustomFields("WorkItem", controlValue);
        int cid = 0;
        int commentIndex = 0;
        List commentIds = new ArrayList();

        for (Iterator coli = cols.iterator(); coli.hasNext();)
        {
            Object col = coli.next();

            cid = mapingHelper.getCellIndex(col, cid + 1);

            String columnid = mapingHelper.getWorkitemCellMapId(cid);

            boolean wasId = "id".equals(columnid);
            boolean wasWorkRecord = "workRecords".equals(columnid);
            // Cells are read when fully parsing, or for the id and workRecords columns that the
            // row map and cwIds need in the light parse.
            if (columnid != null && (fillWiMap || wasId || wasWorkRecord))
            {
                Object data = node.getContainedElement(col, "Data");
                if (data == null)
                {
                    data = node.getContainedElement(col, "ss:Data");
                }

                String strValue = ExcelUtilities.getFormattedContent(data, node);
                boolean isTextCustomField = false;

                ICustomField customField = null;
                String fieldId = columnid;
                if (fieldId != null && fieldId.startsWith("custom_"))
                {
                    fieldId = fieldId.substring("custom_".length());
                    customField = getConflictingCustomField(fieldId, definedCustomFields);
                }

                // A resolved custom column is keyed by custom_ plus the resolved field id.
                // Example: a column mapped to custom_prio that resolves to a field with id prio2
                // is stored under custom_prio2.
                if (customField != null)
                {
                    columnid = "custom_" + customField.getId();
                }
                else
                {
                    // For a column not resolved above, fieldId is the column id itself, without the
                    // custom_ prefix when it has one. If that names a defined custom field, the
                    // field's type decides whether the value is kept as Text.
                    if (customFieldsProvider.isCustomFieldDefined(fieldId, "WorkItem", contextId, controlValue))
                    {
                        customField = customFieldsProvider.getCustomField(fieldId, "WorkItem", contextId, controlValue);
                    }
                }

                // A Text custom field keeps HTML as a Text object; every other value is stored as
                // a string.
                if (customField != null)
                {
                    IType fieldType = customField.getType();
                    if (fieldType instanceof IPrimitiveType)
                    {
                        IPrimitiveType pt = (IPrimitiveType) fieldType;
                        isTextCustomField = Text.class.getName().equals(pt.getTypeName());
                    }
                }

                if (isTextCustomField)
                {
                    Text text = null;
                    if (strValue != null)
                    {
                        text = Text.html(strValue);
                    }

                    wi.put(columnid, text);
                }
                // we have to convert text for description first because there it differs
                // from "normal" text areas as it was added first
                else if (!"description".equals(columnid))
                {
                    // Ordinary values have line breaks removed and stay strings.
                    strValue = ExcelUtilities.removeLineBreaks(strValue);
                    wi.put(columnid, strValue);
                }
                else
                {
                    // Description is kept as HTML Text, and is null when the cell has no data.
                    Text descrText = null;
                    if (strValue != null)
                    {
                        descrText = new Text("text/html", strValue);
                    }

                    wi.put(columnid, descrText);
                }
            }
            Object commentEl = node.getContainedElement(col, "Comment");
            if (commentEl != null)
            {
                // Any cell, mapped or not, can carry a comment. Its name is the cell's column
                // number and its id its 1-based order among the row's comments. Example: comments
                // on columns 4 and 9 get names "4" and "9" and ids "1" and "2".
                String commentId = String.valueOf(cid);
                commentIds.add(commentId);
                if (fillWiMap)
                {
                    Map comment = new HashMap();
                    comment.put(KEY_OBJECT_NAME, commentId);
                    commentIndex++;
                    comment.put("id", String.valueOf(commentIndex));
                    // The author is kept as the raw ss:Author text; getContainedObject turns it
                    // into a User URI.
                    comment.put("author", node.getAttribute(commentEl, "ss:Author"));
                    Object commentDataEl = node.getContainedElement(commentEl, "ss:Data");

                    String cydeviaC = node.getAttribute(commentEl, "cydeviaC");
                    // use formatted content for cydevia comments
                    if ((cydeviaC != null))
                    {
                        // Comments written by addComment carry cydeviaC and are read as HTML.
                        String text = ExcelUtilities.getFormattedContent(commentDataEl, node);
                        comment.put("text", text == null ? null : Text.html(text));
                        comments.put(commentId, comment);
                    }
                    // use unformatted content for other comments
                    else
                    {
                        // Comments without the marker are taken from the child elements of their
                        // data element, or from its text when there are none.
                        List cEls = node.getContainedElements(commentDataEl, null);
                        String text = null;
                        if (cEls.size() > 1)
                        {
                            // list always contains empty paragraph
                            // its 2nd element you get comment text
                            text = cEls.get(1).toString();
                        }
                        else if (cEls.size() == 1)
                        {
                            text = cEls.get(0).toString();
                        }
                        else
                        {
                            text = node.getContainedText(commentDataEl, false);
                        }

                        comment.put("text", text == null ? null : Text.plain(text));
                        comments.put(commentId, comment);
                    }
                }
            }

        }
        // The trimmed id is written back, so later lookups and the returned map use the value
        // without spaces.
        String id = (String) wi.get("id");
        if (id != null)
        {
            id = id.trim();
            wi.put("id", id);
        }
        // Only parses that build the row map validate ids; reads of a known row and updates after
        // edits do not.
        if (validateId && !DocumentsImplUtils.isValidId(id))
        {
            return null;
        }

        // The local id name comes from the id and the absolute location, so an exported document
        // names items in the export repository.
        String localIdName = DocumentsImplUtils.makeLocalIdName(id, getAbsoluteLocation());
        ILocalId li = DocumentsImplUtils.makeLocalId("WorkItem", localIdName, getAbsoluteLocation());
        if (localId != null)
            localId[0] = li;

        // The column-number keys are replaced by full comment local ids under this work item, both
        // in the id list and in the comment map.
        for (int i = 0; i < commentIds.size(); i++)
        {
            String commentId = (String) commentIds.get(i);
            ILocalId commId = DocumentsImplUtils.makeLocalId("Comment", li, commentId, getAbsoluteLocation());
            commentIds.set(i, commId);
            if (comments != null)
            {
                Map comment = (Map) comments.remove(commentId);
                if (comment != null)
                {
                    comments.put(commId, comment);
                }
            }
        }
        // Added to cwIds in light and full parses alike, so re-parsing a row after an edit adds
        // its new comment ids.
        cwIds.addAll(commentIds);
        // The workRecords cell string is parsed; each record id becomes a local id under the work
        // item and goes into cwIds, and a full parse also keeps each record's fields keyed by that
        // local id.
        Map workRecordsMap = new LinkedHashMap();
        String workRecordsStr = (String) wi.get("workRecords");
        WorkRecords workRecords = new WorkRecords(workRecordsStr);

        for (Iterator i = workRecords.getIds().iterator(); i.hasNext();)
        {
            String workRecordId = (String) i.next();
            ILocalId wid = DocumentsImplUtils.makeLocalId("WorkRecord", li, workRecordId, getAbsoluteLocation());
            cwIds.add(wid);
            if (fillWiMap)
            {
                String workRecordStr = workRecords.getWorkRecord(workRecordId);
                Map workRecordMap = WorkRecords.workRecordToMap(workRecordStr);
                workRecordMap.put("id", workRecordId);
                workRecordsMap.put(wid, workRecordMap);
            }
        }

        // The light parse stops here, with raw strings and the trimmed id.
        if (!fillWiMap)
        {
            return wi;
        }

        wi.put("workRecords", workRecordsMap);
        // With a project, cell strings are turned into typed values and the id becomes the local
        // id name. Without one, the map keeps strings and the trimmed cell id.
        if (projectURI != null)
        {
            wi.put("id", localIdName);
            if (wi.get("type") == null)
            {
                wi.put("type", DEFAULT_WI_TYPE);
            }
            // An empty type falls back to requirement before the enum is built, matching the
            // control value default above.
            wi.put("type", DocumentsImplUtils.parseEnum((String) wi.get("type")));
            wi.put("severity", DocumentsImplUtils.parseEnum((String) wi.get("severity")));
            wi.put("status", DocumentsImplUtils.parseEnum((String) wi.get("status")));
            wi.put("resolution", DocumentsImplUtils.parseEnum((String) wi.get("resolution")));
            wi.put("priority", DocumentsImplUtils.parseEnum((String) wi.get("priority")));
            // Assignee, author, time point and categories are stored as external links in cells
            // and are converted to URIs of their prototypes.
            wi.put("assignee",
                    DocumentsImplUtils.parseAssignees((String) wi.get("assignee"), userProto.getId(), getDocumentStorage()));
            wi.put("author",
                    DocumentsImplUtils.convertExternalLinkToSubterraURI((String) wi.get("author"), userProto.getId(), getDocumentStorage()));
            wi.put("timePoint",
                    DocumentsImplUtils.convertExternalLinkToSubterraURI((String) wi.get("timePoint"), timePointProto.getId(), getDocumentStorage()));
            wi.put("categories",
                    DocumentsImplUtils.parseCategories((String) wi.get("categories"), categoryProto.getId(), getDocumentStorage()));
            // Durations are parsed per field with the project URI and the primitive serializer.
            wi.put("initialEstimate",
                    DocumentsImplUtils.parseDuration((String) wi.get("initialEstimate"), "initialEstimate", projectURI, ser));
            wi.put("remainingEstimate", DocumentsImplUtils.parseDuration((String) wi.get("remainingEstimate"),
                    "remainingEstimate", projectURI, ser));
            wi.put("timeSpent",
                    DocumentsImplUtils.parseDuration((String) wi.get("timeSpent"), "timeSpent", projectURI, ser));
            wi.put("resolvedOn", DocumentsImplUtils.deserialize((String) wi.get("resolvedOn"), Date.class, ser));
            // A due date that cannot be parsed is logged and left as the cell string in the map.
            try
            {
                wi.put("dueDate",
                        deserializePrimitiveValue((String) wi.get("dueDate"), DateOnly.class));
            }
            catch (ParseException e)
            {
                Logger.getLogger(DocumentsImplUtils.class).warn(
                        "Cannot parse Planning Constraint date:" + wi.get("dueDate") + " for item:" + id + " from document:" + getAbsoluteLocation());
            }
            // linked_workitems wins over the older link column; whichever key is read is removed,
            // and the links are stored under linkedWorkItems.
            String linkIds = (String) wi.get("linked_workitems");
            if (linkIds == null)
            {
                linkIds = (String) wi.get("link");
                if (linkIds != null)
                {
                    wi.remove("link");
                }
            }
            else
            {
                wi.remove("linked_workitems");
            }

            // The raw externally linked string is removed and replaced by the parsed list under
            // externallyLinkedWorkItems.
            String externalLinkIds = (String) wi.get("externally_linked_workitems");
            if (externalLinkIds != null)
            {
                wi.remove("externally_linked_workitems");
            }

            // Link targets are resolved relative to this document's absolute location.
            wi.put("linkedWorkItems", DocumentsImplUtils.parseLinkedWorkItems(linkIds, getAbsoluteLocation(), getDocumentStorage()));
            wi.put("externallyLinkedWorkItems", DocumentsImplUtils.parseExternallyLinkedWorkItems(externalLinkIds));
            wi.put("hyperlinks", DocumentsImplUtils.parseHyperlinks((String) wi.get("hyperlinks"), getDocumentStorage()));
            wi.put("approvals", DocumentsImplUtils.parseApprovals((String) wi.get("approvals"), getDocumentStorage()));
            wi.put("linkedRevisions", DocumentsImplUtils.parseLinkedRevisions((String) wi.get("linked_revisions")));
            wi.remove("linked_revisions");
            wi.put("planningConstraints",
                    DocumentsImplUtils.parsePlanningConstraints((String) wi.get("planningConstraint"), getDocumentStorage()));
            wi.remove("planningConstraint");
        }
        else
        {
            wi.put("id", id);
        }
        return wi;
    }

    /**
     * Reports false whatever the content.
     */
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Makes a copy that shares the storage, location and node delegate but has its own cloned
     * content holder, flags and comment and work record ids.
     */
    public IDocument cloneDocument()
    {
        try
        {
            // createNew true skips the unpromoted-revisions lookup, and a null stream skips
            // parsing. The flag is copied and the content holder is cloned instead.
            ExcelDocument cloned = new ExcelDocument(true, getDocumentStorage(), getLocation(), isModified(), null, node);
            // unpromoted is copied because the constructor set it to false for a new document.
            cloned.unpromoted = unpromoted;
            cloned.contentHolder = (ExcelContentHolder) contentHolder.clone();
            cloned.contentHolder.owner = cloned;
            cloned.setInvalid(isInvalid());
            cloned.setModified(isModified());
            cloned.setPromoted(isPromoted());
            // The ids are copied, since the clone's Helpers, whose parse would refill them, are
            // only built on first use.
            cloned.cwIds.addAll(cwIds);
            return cloned;
        }
        catch (Exception e)
        {
            // should never ever happen, this is a clone method
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }
}
