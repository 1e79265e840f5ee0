/*
 * Exposes a stored Word-format document, whose work items are "workitem" XML elements, as data
 * objects for work items, comments, work records and attachments. The bytes are parsed into a DOM
 * held by an inner content holder, which lazily builds a map from work item id to WorkItemElement
 * and holds it weakly in read-only mode and strongly in write mode. Reads go through
 * getContainedObject, which builds an object from the element, caches it by revision-less local id
 * and hands out clones. Writes switch the holder to write mode, change the DOM, drop the affected
 * entries from the id list and object cache, and mark the document modified. A per-thread map
 * keeps attachment bytes added earlier in the same thread, so images in rich text can be resolved
 * when a description is written back.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.WSReference;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;
import com.cydevia.usdp.persistence.ExportContext;
import com.cydevia.usdp.persistence.document.impl.AbstractStructuredDocument;
import com.cydevia.usdp.persistence.document.impl.DOMContentHolder;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

/**
 * Only the two content-holder lookups are synchronized; the id list, object cache and last-element
 * fields of this class are plain fields with no locking.
 */
public class WordDocument extends AbstractStructuredDocument
{
    /**
     * Query parameter name used in attachment image URLs; createImgUrlPrefix adds it and
     * removeRevisionFromImgURL strips it.
     */
    public static final String ATTACHMENT_REVISION = "attachmentRevision";
    public static final String ATTACHMENT_NAME = "attachmentName";
    /**
     * Scheme prefix of image URLs that point at work item attachments; toTextData looks for it to
     * decide whether image bytes must be resolved.
     */
    public static final String LIVEDOCIMG_URL_PREFIX = "workitemimg:";
    /**
     * Key under which getAttachment stores the document's absolute location in the attachment's
     * field map.
     */
    private static final String ATTACHMENTLOCATION = "attachmentLocation";

    /**
     * Deletes every "attachmentRevision=<digits>&" fragment. For example,
     * "workitemimg:docs/Spec?attachmentRevision=42&attachmentName=a.png" becomes
     * "workitemimg:docs/Spec?attachmentName=a.png". Because \d* also matches no digits, an empty
     * "attachmentRevision=&" is removed too, while a revision containing other characters is left
     * in place.
     */
    public static String removeRevisionFromImgURL(String html)
    {
        if (html == null)
        {
            return null;
        }
        return html.replaceAll(ATTACHMENT_REVISION + "=\\d*&", "");
    }

    /**
     * Builds the prefix to which an encoded attachment name is appended. For path "docs/Spec" and
     * revision "42" it yields "workitemimg:docs/Spec?attachmentRevision=42&attachmentName=". With
     * a null revision it yields "workitemimg:docs/Spec?attachmentName=". Only the revision is
     * URL-encoded, not the path. UTF-8 is a charset every Java platform must support, so the
     * declared exception is not expected in practice.
     */
    public static String createImgUrlPrefix(String locationPath, String revision) throws UnsupportedEncodingException
    {
        String url = LIVEDOCIMG_URL_PREFIX + locationPath;
        if (revision != null)
        {
            url += "?" + ATTACHMENT_REVISION + "=" + URLEncoder.encode(revision, "UTF-8") + "&";
        }
        else
        {
            url += "?";
        }
        url += ATTACHMENT_NAME + "=";
        return url;
    }

    /**
     * Adds the id-to-element map on top of the DOM holder. It is an inner class, so it can read
     * the enclosing document's location and duplicate flag and clear the document's id list when
     * it finds an element that is not in the map.
     */
    private class WordContentHolder extends DOMContentHolder
    {
        /**
         * Holds the work item map. It is weak or strong depending on the mode, and its creator
         * rebuilds the map when the referent is gone.
         */
        private WSReference<Map> wElemsRef;

        public WordContentHolder(byte[] content, INodeDelegate node)
        {
            // The document location, turned into a string, is passed as the holder's name; the
            // shared DOM delegate gives access to the parsed tree.
            super(content, String.valueOf(WordDocument.this.getLocation()), node);
            initRef();
        }

        /**
         * Replaces the reference with a new one. Its creator first reuses the map the holder has
         * cached through getCached, and only scans the DOM when there is none, storing the scan
         * result with setCached so later rebuilds can find it.
         */
        private void initRef()
        {
            // The initial weakness follows areWeakRefsAllowed; callers that need another mode set
            // it afterwards.
            wElemsRef = new WSReference(areWeakRefsAllowed(),
                    new WSReference.ICreator<Map>()
                    {
                        public Map create()
                        {
                            Map wElems = (Map) getCached();
                            if (wElems == null)
                            {
                                setCached(wElems = createWorkItemElements());
                            }
                            return wElems;
                        }

                    }
            );
        }

        /**
         * Scans the whole DOM for work item elements keyed by id and collects the ids that appear
         * more than once into the set. Duplicates are always logged. The document is marked
         * invalid only if markInvalidIfHasDuplicates was called before this scan; since the map is
         * built lazily, a later call takes effect only when the map is rebuilt.
         */
        private Map createWorkItemElements()
        {
            Set duplicateIds = new HashSet();
            Map workitemElements = WorkItemElement.getWorkitemElements(node, getDocument(), WordDocument.this.getLocation().getLocationPath(), duplicateIds);
            if (!duplicateIds.isEmpty())
            {
                log.warn(new StringBuilder("Invalid document ").append(WordDocument.this.getAbsoluteLocation())
                        .append(" - duplicate Work Item ids found: ").append(duplicateIds).toString());
                if (markInvalidIfHasDuplicates) {
                    WordDocument.this.setInvalid(true);
                }
            }
            return workitemElements;
        }

        /**
         * Shares the holder's lock with the string lookup below, so no reader gets the reference
         * while that lookup replaces it with initRef.
         */
        public synchronized Map getWorkItemElements()
        {
            return wElemsRef.get();
        }

        /**
         * For a comment, work record or attachment, the container id names the owning work item,
         * so its name replaces the object's own name. Both names go through
         * getNonTemporaryNameFromLocalIdName, which is the form used as the map key.
         */
        public WorkItemElement getWorkitemElement(ILocalId localId)
        {
            String wiId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(localId);
            if (localId.getContainerId() != null)
            {
                wiId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(localId.getContainerId());
            }
            return getWorkitemElement(wiId);
        }

        /**
         * When a map already existed but lacks the id, the holder's cache may have been dropped
         * and restored from an older state. The reference is therefore rebuilt with the same weak
         * flag and the lookup retried. If the id is still absent, the element is searched for
         * directly, and a found element is put into the map; the id list is then rebuilt from the
         * map at the next listing.
         */
        public synchronized WorkItemElement getWorkitemElement(String wiId)
        {
            // peek reports whether a map was already present, without making the creator build
            // one.
            boolean mapWasThere = wElemsRef.peek() != null;
            Map workitemElements = getWorkItemElements();
            WorkItemElement workItemElement = (WorkItemElement) workitemElements.get(wiId);
            if (workItemElement == null && mapWasThere) //this will cover the case when ILazyContentObject has been gc-ized and then restored, so that needed workitem element has not beenn initialized some time ago
            {
                // initRef always starts with areWeakRefsAllowed, so the previous flag is saved and
                // restored; otherwise a holder in write mode would silently go back to a weak map.
                boolean weak = wElemsRef.isWeak();
                initRef();
                wElemsRef.setWeak(weak);
                workitemElements = getWorkItemElements();
                workItemElement = (WorkItemElement) workitemElements.get(wiId);
            }

            if (workItemElement == null)
            {
                // The element is searched for directly in the DOM when the rebuilt map still lacks
                // it.
                workItemElement = WorkItemElement.getWorkItem(node, wiId, getDocument(), WordDocument.this.getLocation().getLocationPath());
                if (workItemElement != null)
                {
                    workitemElements.put(wiId, workItemElement);
                    // A found element is now in the map but not in the outer id list, so that list
                    // is emptied to force a full rebuild.
                    ids.clear();
                }
            }
            return workItemElement;
        }

        /**
         * In read-only mode the map may be held weakly, if the holder allows weak references, so
         * it can be dropped and rebuilt on demand.
         */
        protected void initROmodeInternal()
        {
            wElemsRef.setWeak(areWeakRefsAllowed());
        }

        /**
         * Write mode holds the map strongly, so entries put or removed by addWorkitem and
         * assignObjectId are not lost when the map is collected.
         */
        protected void initWRmodeInternal()
        {
            wElemsRef.setWeak(false);
        }

        /**
         * The anonymous creator captures the holder that built it, so without initRef a clone
         * would keep reading and filling the original holder's cache.
         */
        public Object clone()
        {
            WordContentHolder cloned = (WordContentHolder) super.clone();
            cloned.initRef();
            return cloned;
        }

    }

    private static final Logger log = Logger.getLogger(WordDocument.class);

    /**
     * Suffix of stored documents of this format.
     */
    public static final String WORD_DOC_SUFFIX = ".doc";

    /**
     * Format id passed to the base class for every instance.
     */
    public static final String WORD_DOC_FORMAT_ID = "word";

    private static final String FAKE_ATTACHMENT = "fake_attachment";

    /**
     * Per-thread map from attachment file name to a stream of its bytes. addAttachment fills it,
     * getAttDataStream reads it, and setContent resets it for the current thread. Because the
     * field is static, all documents used on the same thread share one map.
     */
    private static ThreadLocal<Map<String, InputStream>> attachmentStreams = new ThreadLocal<Map<String, InputStream>>();

    /**
     * Replaced on each setContent. A document built with a null stream, as cloneDocument does, has
     * no holder until one is assigned.
     */
    private WordContentHolder contentHolder;
    private final INodeDelegate node;

    /**
     * Set only when the storage context is not the global one. Several add methods fall back to
     * plain local ids when it is null.
     */
    private SubterraURI projectURI;
    private IContextId contextId;

    private IPersistenceEngine persistenceEngine;
    private IDataPrototypeProvider dataPrototypeProvider;

    /**
     * The prototypes are looked up by name in the constructor and stay null when no storage is
     * given.
     */
    private IDataPrototype workitemProto;
    private IDataPrototype timePointProto;
    private IDataPrototype categoryProto;
    private IDataPrototype attachmentProto;
    private IDataPrototype userProto;
    private IDataPrototype commentProto;
    private IDataPrototype workRecordProto;
    /**
     * Whether the storage has unpromoted revisions for this location; it is passed on to
     * fillDocumentFields for every object built.
     */
    private boolean unpromoted;

    /**
     * Cache from revision-less local id to the object built for it. Entries are only handed out as
     * clones, so callers cannot change them.
     */
    private final Map dataObjects = new HashMap();
    /**
     * Cached list of contained local ids. An empty list means "rebuild on the next listing", so
     * clearing it is how the code invalidates it.
     */
    private final List ids = new ArrayList();
    private boolean markInvalidIfHasDuplicates;

    /**
     * Last work item element inserted or reused by addWorkitem. The next add clones after it
     * without scanning the DOM again; setContent resets it.
     */
    private Object lastWIEl = null;
    /**
     * Records that the one-time reuse of the last valid element, done when there is no project,
     * has already happened.
     */
    private boolean itemOverwritten = false;

    /**
     * For an existing document (createNew false), the storage is dereferenced before the try, so
     * it must not be null; the unpromoted lookup uses the revision-less location. A new document
     * skips that lookup.
     */
    public WordDocument(boolean createNew, IDocumentStorage docStor, ILocation location, boolean modified, InputStream is, INodeDelegate node) throws Exception
    {
        super(docStor, location, WORD_DOC_FORMAT_ID, modified);
        this.node = node;
        if (!createNew)
        {
            persistenceEngine = docStor.getDocumentPersistenceModule().getPersistenceEngine();
            this.unpromoted = docStor.hasUnpromotedRevisions(location.removeRevision());
        }
        else
        {
            this.unpromoted = false;
        }

        try
        {
            if (docStor != null)
            {
                persistenceEngine = docStor.getDocumentPersistenceModule().getPersistenceEngine();
                contextId = docStor.getContextId();

                // In the global context the project URI stays null, which switches the add methods
                // to plain local ids.
                if (!contextId.equals(ContextId.getGlobalContextId()))
                {
                    this.projectURI = docStor.getDocumentPersistenceModule().getPersistenceEngine().getContextManager().getContext(contextId).getSubterraURI();
                }
                dataPrototypeProvider = persistenceEngine.getDataPrototypeProvider();
                workitemProto = dataPrototypeProvider.getDataPrototype("WorkItem");
                timePointProto = dataPrototypeProvider.getDataPrototype("TimePoint");
                categoryProto = dataPrototypeProvider.getDataPrototype("Category");
                userProto = dataPrototypeProvider.getDataPrototype("User");
                commentProto = dataPrototypeProvider.getDataPrototype("Comment");
                attachmentProto = dataPrototypeProvider.getDataPrototype("Attachment");
                workRecordProto = dataPrototypeProvider.getDataPrototype("WorkRecord");
            }

            if (null != is)
            {
                setContent(is);
                // setContent always marks the document modified, so the caller's flag is restored
                // afterwards.
                setModified(modified);
            }
        }
        catch (Exception e)
        {
            // Any failure during setup, including a checked exception from setContent, reaches the
            // caller as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole stream into memory, wraps it in a new holder and parses it at once. A parse
     * error is marked invalid and logged instead of thrown; IOException and other runtime
     * exceptions still propagate. On success the document is marked modified and the caches tied
     * to the old content are cleared.
     */
    public void setContent(InputStream is) throws IOException
    {
        NamedMeasureTime measureTime = new NamedMeasureTime("setContent");
        try
        {
            contentHolder = new WordContentHolder(StreamUtils.suckStream(is, false), node);
            log.debug("- stream loaded");

            Object wordDocument;
            try
            {
                wordDocument = contentHolder.getDocument();
            }
            catch (RuntimeException re)
            {
                Throwable cause = re.getCause();
                // The holder wraps parse errors in a RuntimeException; a checked cause is
                // unwrapped so it reaches the generic branch below, which marks the document
                // invalid rather than failing the load.
                throw (cause instanceof Exception) ? (Exception) cause : re;
            }

            log.debug("- dom parsed");
            // A document with no "workitem" element is still loaded but flagged invalid;
            // addWorkitem needs at least one element to clone or reuse.
            if (node.getFirstElementByTagName(wordDocument, "workitem") == null)
            {
                log.warn(new StringBuilder("Invalid document ").append(this).append(", no 'workitem' element inside (at least one empty as a template needed.").toString());
                setInvalid(true);
            }

            setModified(true);
            // Cached ids, data objects, pending attachment streams and the last added work item
            // element belong to the old content and must be discarded once the new DOM is in place.
            attachmentStreams.set(null);
            ids.clear();
            dataObjects.clear();
            lastWIEl = null;
            itemOverwritten = false;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            setInvalid(true);
            if (log.isWarnEnabled())
            {
                log.warn(new StringBuilder("Invalid document ").append(this).append(" cause:").append(e.getLocalizedMessage()).toString());
            }
            if (log.isDebugEnabled())
            {
                log.debug(e.getLocalizedMessage(), e);
            }
        }
        finally
        {
            measureTime.finish();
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
     * Returns a read-only copy of the cached or newly built id list.
     */
    public List getContainedObjectIds(boolean isCreate)
    {
        return Collections.unmodifiableList(listContainedObjectIds(true));
    }

    /**
     * Takes effect at the next scan that builds the work item map.
     */
    public void markInvalidIfHasDuplicates()
    {
        markInvalidIfHasDuplicates = true;
    }

    /**
     * Lists each work item's id followed by the ids of its comments, work records and attachments.
     * For example, a work item with two comments and one attachment adds four ids. The order of
     * work items follows the map's iteration order. Because an empty list counts as "not cached",
     * a document without work items is scanned again on every call.
     */
    private List listContainedObjectIds(boolean usecache)
    {
        NamedMeasureTime measureTime = new NamedMeasureTime("getContainedObjectIds");
        // The list is returned as a copy, so callers cannot change the cache.
        if (!ids.isEmpty() && usecache)
        {
            measureTime.finish("cached");
            return new ArrayList(ids);
        }

        Map workitemElements = contentHolder.getWorkItemElements();
        ids.clear();
        for (Iterator wiEls = workitemElements.entrySet().iterator(); wiEls.hasNext();)
        {
            Map.Entry entry = (Map.Entry) wiEls.next();
            String wid = (String) entry.getKey();
            WorkItemElement workItemElement = (WorkItemElement) entry.getValue();
            // Comment, work record and attachment ids are built with this work item id as their
            // container.
            ILocalId workitemLId = DocumentsImplUtils.makeLocalId("WorkItem", wid, getAbsoluteLocation());
            ids.add(workitemLId);
            Collection commentIds = workItemElement.getCommentIds();
            for (Iterator iter = commentIds.iterator(); iter.hasNext(); )
            {
                String cid = (String) iter.next();
                ids.add(DocumentsImplUtils.makeLocalId("Comment", workitemLId, cid, getAbsoluteLocation()));
            }
            Collection workRecordIds = workItemElement.getWorkRecordIds();
            for (Iterator iter = workRecordIds.iterator(); iter.hasNext(); )
            {
                String id = (String) iter.next();
                ids.add(DocumentsImplUtils.makeLocalId("WorkRecord", workitemLId, id, getAbsoluteLocation()));
            }

            // Attachment ids are read from the work item element itself, not from a separate list.
            String[] attIds = AttachmentUtils.getAttachmentIds(node, workItemElement.getWorkitemElement());

            for (String attId : attIds)
            {
                ids.add(DocumentsImplUtils.makeLocalId("Attachment", workitemLId, attId, getAbsoluteLocation()));
            }
        }
        measureTime.finish();

        return new ArrayList(ids);
    }

    /**
     * Builds the attachment object without reading its bytes. Both the id and the file name are
     * the local name. The url is the image prefix plus the URL-encoded name: for path "docs/Spec",
     * no revision and name "a b.png" it is "workitemimg:docs/Spec?attachmentName=a+b.png".
     */
    private IDataObject getAttachment(ILocalId localId, WorkItemElement workItemElement) throws UnknownObjectException
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        IObjectId objectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        SubterraURI objectURI = objResolver.getSubterraURIForObjectId(objectId);

        String subId = DocumentsImplUtils.getLocalIdNameFromLocalId(localId);

        Map attachmentMap = new HashMap();
        attachmentMap.put("id", subId);
        try
        {
            String url = createImgUrlPrefix(getLocation().getLocationPath(), getRevision());
            url += URLEncoder.encode(subId, "UTF-8");
            attachmentMap.put("url", url);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
        attachmentMap.put("fileName", subId);

        try
        {
            // If the absolute location cannot be built, the key is simply left out.
            attachmentMap.put(ATTACHMENTLOCATION, getAbsoluteLocation());
        }
        catch (IllegalArgumentException e)
        {
        }


        IDataObject dataObject = DataObjectUtils.createDataObject(attachmentProto.getId(), attachmentMap);
        ((DataObject) dataObject).setId(objectURI);

        // A failure while filling document or date fields still returns the object, only without
        // those fields.
        try
        {
            DocumentsImplUtils.fillDocumentFields(dataObject, getAbsoluteLocation(), unpromoted);
            DocumentsImplUtils.fillDateFields(dataObject, localId, getDocumentStorage());
        }
        catch (Exception e)
        {
        }

        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder("getAttachment: ").append(dataObject).toString());
        }

        return dataObject;

    }

    /**
     * Looks the comment up by its local name and the document revision, and throws
     * UnknownObjectException when it is absent. The author's external link is turned into a user
     * URI. In sticky mode, the work item and project links are pinned to this document's revision;
     * otherwise they point to the current objects.
     */
    private IDataObject getComment(ILocalId localId, WorkItemElement workItemElement, boolean stickyRevision) throws UnknownObjectException
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        IObjectId objectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        SubterraURI objectURI = objResolver.getSubterraURIForObjectId(objectId);

        String subId = DocumentsImplUtils.getLocalIdNameFromLocalId(localId);

        Map comment = workItemElement.getComment(subId, getRevision());
        if (comment == null)
        {
            throw new UnknownObjectException(new StringBuilder("Comment ").append(localId.getObjectName()).append(" does not exist in document:").append(getLocation().getLocationPath()).toString());
        }

        IDataObject dataObject = DataObjectUtils.createDataObject(commentProto.getId());
        ((DataObject) dataObject).setId(objectURI);
        dataObject.setValue("author", DocumentsImplUtils.convertExternalLinkToSubterraURI((String) comment.get("author"), userProto.getId(), getDocumentStorage()));
        if (stickyRevision)
        {
            // work item is sticky link to the same revision
            String revision = getLocation().getRevision();
            IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId().setRevision(revision));
            SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
            dataObject.setValue("workItem", wiURI);

            // project is sticky link to the same revision
            IObjectId prjId = objResolver.getObjectIdForSubterraURI(projectURI);
            // The project id is rebuilt in its own context with a local id carrying the document
            // revision.
            prjId = ObjectId.getCrossContextObjectId(prjId.getContextId(), prjId.getLocalId().setRevision(revision));
            SubterraURI prjRevUri = objResolver.getSubterraURIForObjectId(prjId);

            dataObject.setValue("project", prjRevUri);
        }
        else
        {
            // work item is actual link
            IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId());
            SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
            dataObject.setValue("workItem", wiURI);

            // project is actual link as well
            dataObject.setValue("project", projectURI);
        }

        //if CDATA is not present. There is no comment.
        String commentStr = (String) comment.get("text");
        // A comment without text gets a null Text value, not an empty one.
        Text commentText = commentStr == null ? null : Text.html(commentStr);
        dataObject.setValue("text", commentText);
        // The id uses the full object name of the local id, while the lookup above uses the local
        // name.
        dataObject.setValue("id", localId.getObjectName());

        DocumentsImplUtils.fillDocumentFields(dataObject, getAbsoluteLocation(), unpromoted);
        DocumentsImplUtils.fillDateFields(dataObject, localId, getDocumentStorage());
        log.debug(new StringBuilder("getComment: ").append(dataObject).toString());

        return dataObject;
    }

    /**
     * Works like getComment, but sets only the work item link (no project link). The date, time
     * spent, type and comment strings are deserialized with the engine's serializer into DateOnly,
     * DurationTime and String.
     */
    private IDataObject getWorkRecord(ILocalId localId, WorkItemElement workItemElement, boolean stickyRevision) throws UnknownObjectException
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        IObjectId objectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        SubterraURI objectURI = objResolver.getSubterraURIForObjectId(objectId);

        String subId = DocumentsImplUtils.getLocalIdNameFromLocalId(localId);

        Map workRecord = workItemElement.getWorkRecord(subId, getRevision());
        if (workRecord == null)
        {
            throw new UnknownObjectException(new StringBuilder("WorkRecord ").append(localId.getObjectName()).append(" does not exist in document: ").append(getLocation().getLocationPath()).toString());
        }

        IDataObject dataObject = DataObjectUtils.createDataObject(workRecordProto.getId());
        ((DataObject) dataObject).setId(objectURI);
        dataObject.setValue("user", DocumentsImplUtils.convertExternalLinkToSubterraURI((String) workRecord.get("user"), userProto.getId(), getDocumentStorage()));

        if (stickyRevision)
        {
            // work item is sticky link to the same revision
            IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId().setRevision(getLocation().getRevision()));
            SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
            dataObject.setValue("workItem", wiURI);
        }
        else
        {
            // work item is actual link
            IObjectId wiObjId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId.getContainerId());
            SubterraURI wiURI = objResolver.getSubterraURIForObjectId(wiObjId);
            dataObject.setValue("workItem", wiURI);
        }

        // Each value read from the record map is deserialized the same way; how a missing entry is
        // handled is up to deserialize.
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();

        String date = (String) workRecord.get("date");
        dataObject.setValue("date", DocumentsImplUtils.deserialize(date, DateOnly.class, ser));

        String timeSpent = (String) workRecord.get("timeSpent");
        dataObject.setValue("timeSpent", DocumentsImplUtils.deserialize(timeSpent, DurationTime.class, ser));

        String type = (String) workRecord.get("type");
        dataObject.setValue("type", DocumentsImplUtils.deserialize(type, String.class, ser));

        String comment = (String) workRecord.get("comment");
        dataObject.setValue("comment", DocumentsImplUtils.deserialize(comment, String.class, ser));

        dataObject.setValue("id", subId);

        DocumentsImplUtils.fillDocumentFields(dataObject, getAbsoluteLocation(), unpromoted);
        DocumentsImplUtils.fillDateFields(dataObject, localId, getDocumentStorage());
        log.debug(new StringBuilder("getWorkRecord: ").append(dataObject).toString());

        return dataObject;
    }

    /**
     * Collects the standard fields in insertion order, builds the data object from them, then adds
     * custom fields, document and date fields and, when not sticky, derived fields. Enum-like
     * fields go through parseEnum, user and time point links become URIs, and durations are parsed
     * against the project. Comment and work record ids become URIs, but the attachment list is
     * always left empty here.
     */
    private IDataObject getWorkitem(ILocalId localId, WorkItemElement workItemElement, boolean stickyRevision) throws UnknownObjectException, PersistenceException
    {
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();

        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        IObjectId objectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
        SubterraURI objectURI = objResolver.getSubterraURIForObjectId(objectId);

        Map wi = new LinkedHashMap();
        wi.put("id", workItemElement.getId());

        wi.put("title", workItemElement.getValue("title"));
        String type = workItemElement.getValue("type");
        // An element without a type is read as a "requirement".
        if (type == null) type = "requirement";
        wi.put("project", projectURI);
        wi.put("type", DocumentsImplUtils.parseEnum(type));
        wi.put("severity", DocumentsImplUtils.parseEnum(workItemElement.getValue("severity")));
        wi.put("status", DocumentsImplUtils.parseEnum(workItemElement.getValue("status")));
        wi.put("resolution", DocumentsImplUtils.parseEnum(workItemElement.getValue("resolution")));
        wi.put("priority", DocumentsImplUtils.parseEnum(workItemElement.getValue("priority")));
        wi.put("assignee", DocumentsImplUtils.parseAssignees(workItemElement.getValue("assignee"), userProto.getId(), getDocumentStorage()));


        wi.put("author", DocumentsImplUtils.convertExternalLinkToSubterraURI(workItemElement.getValue("author"), userProto.getId(), getDocumentStorage()));

        wi.put("timePoint", DocumentsImplUtils.convertExternalLinkToSubterraURI(workItemElement.getValue("timePoint"), timePointProto.getId(), getDocumentStorage()));
        wi.put("categories", DocumentsImplUtils.parseCategories(workItemElement.getValue("categories"), categoryProto.getId(), getDocumentStorage()));
        wi.put("initialEstimate", DocumentsImplUtils.parseDuration(workItemElement.getValue("initialEstimate"), "initialEstimate", projectURI, ser));
        wi.put("remainingEstimate", DocumentsImplUtils.parseDuration(workItemElement.getValue("remainingEstimate"), "remainingEstimate", projectURI, ser));
        wi.put("timeSpent", DocumentsImplUtils.parseDuration(workItemElement.getValue("timeSpent"), "timeSpent", projectURI, ser));
        wi.put("linkedWorkItems", DocumentsImplUtils.parseLinkedWorkItems(workItemElement.getValue("linkedWorkitems"), getAbsoluteLocation(), getDocumentStorage()));
        wi.put("externallyLinkedWorkItems", DocumentsImplUtils.parseExternallyLinkedWorkItems(workItemElement.getValue("externallyLinkedWorkitems")));
        wi.put("linkedRevisions", DocumentsImplUtils.parseLinkedRevisions(workItemElement.getValue("linkedRevisions")));
        wi.put("planningConstraints", DocumentsImplUtils.parsePlanningConstraints(workItemElement.getValue("planningConstraint"), getDocumentStorage()));
        wi.put("hyperlinks", DocumentsImplUtils.parseHyperlinks(workItemElement.getValue("hyperlinks"), getDocumentStorage()));
        wi.put("approvals", DocumentsImplUtils.parseApprovals(workItemElement.getValue("approvals"), getDocumentStorage()));
        wi.put("resolvedOn", DocumentsImplUtils.deserialize(workItemElement.getValue("resolvedOn"), Date.class, ser));

        try
        {
            // An unparsable due date is logged and the field is left out, so the work item is
            // still returned.
            wi.put("dueDate", deserializePrimitiveValue(workItemElement.getValue("dueDate"), DateOnly.class));
        }
        catch (ParseException e)
        {
            Logger.getLogger(DocumentsImplUtils.class).warn(new StringBuilder("Cannot parse Planning Constraint date:").append(workItemElement.getValue("dueDate")).append(" for item:").append(localId).append(" from document:").append(getAbsoluteLocation()).toString());
        }

        // This placeholder is replaced by getFormatedValue, which may return null; in that case no
        // description is set.
        WorkItemElement.FormatedText formatedDescription = new WorkItemElement.FormatedText("", false);
        try
        {
            formatedDescription = workItemElement.getFormatedValue("description", null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        if (formatedDescription != null)
        {
            String descr = formatedDescription.getText();
            // The trouble flag of the formatted text is carried into the Text value.
            wi.put("description", new Text("text/html", descr, formatedDescription.hasTrouble()));
        }
        Collection commentURIs = new ArrayList();
        Collection commentIds = workItemElement.getCommentIds();
        for (Iterator iter = commentIds.iterator(); iter.hasNext(); )
        {
            String cid = (String) iter.next();
            // Comment URIs are not pinned to the revision, even in sticky mode; only work record
            // URIs below are.
            ILocalId commentLocalId = DocumentsImplUtils.makeLocalId("Comment", objectId.getLocalId(), cid, getAbsoluteLocation());
            IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), commentLocalId);
            SubterraURI commentURI = objResolver.getSubterraURIForObjectId(objId);
            commentURIs.add(commentURI);
        }
        wi.put("comments", commentURIs);

        Collection workRecordURIs = new ArrayList();
        Collection workRecordIds = workItemElement.getWorkRecordIds();
        for (Iterator iter = workRecordIds.iterator(); iter.hasNext(); )
        {
            String id = (String) iter.next();
            ILocalId workRecordLocalId = DocumentsImplUtils.makeLocalId("WorkRecord", objectId.getLocalId(), id, getAbsoluteLocation());
            IObjectId objId;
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
        wi.put("workRecords", workRecordURIs);

        Collection attachmentsURIs = new ArrayList();

        // Attachments are listed as separate objects by listContainedObjectIds, not through this
        // field.
        wi.put("attachments", attachmentsURIs);

        IDataObject dataObject = DataObjectUtils.createDataObject(workitemProto.getId(), wi);
        ((DataObject) dataObject).setId(objectURI);

        // The control field names a work item field whose value selects which custom field
        // definitions apply. It is read from the standard field map, so a custom field cannot act
        // as the control.
        final String controlKey = persistenceEngine.getCustomFieldsProvider().getControlField(localId.getPrototypeName());
        final Object controlValue = controlKey != null ? wi.get(controlKey) : null;

        Map definedCustomFields = getDefinedCustomFields("WorkItem", controlValue);

        String customIds[] = workItemElement.getCustomIds();

        for (String customId : customIds)
        {
            String key = customId;
            // A defined field that conflicts with the element's custom id replaces the key with
            // that field's id. Otherwise the provider looks the field up by the element's id. Ids
            // without any definition are skipped.
            ICustomField customField = getConflictingCustomField(key, definedCustomFields);
            if (customField != null)
            {
                key = customField.getId();
            }
            else
            {
                customField = persistenceEngine.getCustomFieldsProvider().getCustomField(key, "WorkItem", getContext().getId(), controlValue);
            }
            if (customField != null)
            {
                IType fieldType = customField.getType();
                if (fieldType instanceof IPrimitiveType)
                {
                    IPrimitiveType pt = (IPrimitiveType) fieldType;
                    // Text-typed fields keep the element's multiline value as is; every other type
                    // is parsed against its definition.
                    if (Text.class.getName().equals(pt.getTypeName()))
                    {
                        dataObject.setCustomValue(key, workItemElement.getCustomValueMultiline(customId));
                        continue;
                    }
                }
                dataObject.setCustomValue(key, DocumentsImplUtils.parseCustomField(workItemElement.getCustomValue(customId), customField, getDocumentStorage()));
            }
        }

        DocumentsImplUtils.fillDocumentFields(dataObject, getAbsoluteLocation(), unpromoted);
        DocumentsImplUtils.fillDateFields(dataObject, localId, getDocumentStorage());

        // Derived fields describe the current state, so they are only added when the object is not
        // pinned to a revision.
        if (!stickyRevision)
        {
            IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
            if (derivedFieldsProvider != null)
            {
                derivedFieldsProvider.setDerivedFields(objectId, dataObject);
            }
        }

        log.debug(new StringBuilder("getWorkitem: ").append(dataObject).toString());
        return dataObject;
    }

    /**
     * Null when the document has no location. The value is used for comment and work record
     * lookups and for image URLs.
     */
    private String getRevision()
    {
        if (getLocation() != null)
        {
            return getLocation().getRevision();
        }
        return null;
    }

    /**
     * The cache key drops the revision. The stored object is the one built for the first request
     * of that id; every caller gets a clone, with sticky revisions applied to the clone when
     * asked. UnknownObjectException passes through, while any other failure is wrapped unchecked.
     */
    public IDataObject getContainedObject(ILocalId localId, boolean stickyRevision) throws UnknownObjectException
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("getContainedObject: localId=").append(localId).toString());
        localId = localId.removeRevision();

        try
        {
            IDataObject dao = (IDataObject) dataObjects.get(localId);
            IDataObject ret;
            if (dao != null)
            {
                measureTime.finish("cached");
                dao = DataObjectUtils.cloneDataObject(dao);
                if (stickyRevision)
                {
                    setStickyRevisionsForDataObject(dao, getLocation().getRevision());
                }
                return dao;
            }

            // Comments, work records and attachments also need their owning work item element, so
            // a missing work item fails every kind of lookup.
            WorkItemElement workItemElement = contentHolder.getWorkitemElement(localId);
            if (workItemElement == null)
            {
                throw new UnknownObjectException(new StringBuilder("Work Item ").append(localId.getObjectName()).append(" does not exist in document:").append(getLocation().getLocationPath()).toString());
            }

            // Prototype names other than comment, work record and attachment are built as work
            // items.
            if (localId.getPrototypeName().equals("Comment"))
            {
                ret = getComment(localId, workItemElement, stickyRevision);
            }
            else if (localId.getPrototypeName().equals("WorkRecord"))
            {
                ret = getWorkRecord(localId, workItemElement, stickyRevision);
            }
            else if (localId.getPrototypeName().equals("Attachment"))
            {
                ret = getAttachment(localId, workItemElement);
            }
            else
            {
                ret = getWorkitem(localId, workItemElement, stickyRevision);
            }

            dataObjects.put(localId, ret);
            dao = DataObjectUtils.cloneDataObject(ret);
            if (stickyRevision)
            {
                setStickyRevisionsForDataObject(dao, getLocation().getRevision());
            }
            return dao;
        }
        catch (UnknownObjectException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            measureTime.finish();
        }
    }

    /**
     * A null value is written as an empty string, which clears the element instead of leaving its
     * old value.
     */
    private void setOptionValue(WorkItemElement workItem, IDataObject obj, String key)
    {
        String val = (String) obj.getValue(key);
        workItem.setValue(key, val != null ? val : "");
    }

    /**
     * Works the same way as setOptionValue: a missing priority clears the element.
     */
    private void setPriorityValue(WorkItemElement workItem, IDataObject obj, String key)
    {
        String val = (String) obj.getValue(key);
        if (val != null)
        {
            workItem.setValue(key, val);
        }
        else
        {
            workItem.setValue(key, "");
        }
    }

    /**
     * During an export, the export context's hours-per-day setting is passed to convertDuration;
     * outside an export null is passed.
     */
    private void setDurationValue(WorkItemElement workItem, IDataObject obj, String key)
    {
        DurationTime val = (DurationTime) obj.getValue(key);
        if (val != null)
        {
            Integer dayHours = ExportContext.isIn() ? ExportContext.getProperties().convertDurationsDayHours : null;
            IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
            workItem.setValue(key, DocumentsImplUtils.convertDuration(val, dayHours, ser));
        }
        else
        {
            workItem.setValue(key, "");
        }
    }

    /**
     * Writes the DateOnly in its toString form, or an empty string when missing.
     */
    private void setDateOnlyValue(WorkItemElement workItem, IDataObject obj, String key)
    {
        DateOnly val = (DateOnly) obj.getValue(key);
        if (val != null)
        {
            workItem.setValue(key, val.toString());
        }
        else
        {
            workItem.setValue(key, "");
        }
    }

    /**
     * The URI is turned into an external link relative to the object being saved.
     */
    private void setNxUriValue(WorkItemElement workItem, IDataObject obj, String key)
    {
        SubterraURI val = (SubterraURI) obj.getValue(key);
        if (val != null)
        {
            String crosscontextId = DocumentsImplUtils.convertSubterraURIToExternalLink(val, getDocumentStorage(), obj.getId());
            workItem.setValue(key, crosscontextId);
        }
        else
        {
            workItem.setValue(key, "");
        }
    }

    /**
     * Text values go through toTextData, so embedded attachment images can be resolved, and are
     * written as formatted. Other values are serialized with the engine's serializer. A null
     * result is written through setValue as an empty string rather than through setCustomValue.
     */
    private void setCustomValue(WorkItemElement workItem, String name, Object value, IDataObject obj)
    {
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
        URIResolver uriResolver = null;
        String val;
        boolean formatted = false;

        if (value instanceof Text)
        {
            Text text = (Text) value;
            TextData textData = toTextData(text, obj);
            val = textData.text;
            uriResolver = textData.uriResolver;
            formatted = true;
        }
        else
        {
            val = DocumentsImplUtils.saveCustomField(value, ser);
        }
        if (val != null)
        {
            workItem.setCustomValue(name, val.toString(), uriResolver, formatted);
        }
        else
        {
            workItem.setValue(name, "");
        }
    }

    private InputStream getAttachementByFileName(WorkItemElement workItemElement, IDataObject workItem, String id)
    {

        AttachmentUtils.getAttachmentIds(node, workItemElement.getWorkitemElement());
        return null;

    }

    /**
     * Loads the attachment data object, takes its file location from the located extension and
     * reads the bytes from file storage; a storage failure returns null.
     */
    private InputStream getAttDataStream(SubterraURI subterraUri)
    {
        IDataObject object = getDataObject(subterraUri);

        ILocation location = DataObjectUtils.getLocatedDataObjectExtension(object).getLocation();

        IFileStorage fileStorage = getPersistenceEngine().getFileStorage();
        try
        {
            return fileStorage.getContent(location);
        }
        catch (PersistenceException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first object the provider gives for the URI; lookup failures are logged and
     * return null.
     */
    private IDataObject getDataObject(SubterraURI subterraUri)
    {
        Collection objects = null;
        try
        {
            objects = persistenceEngine.getDataObjectProvider().getObjects(Collections.singleton(subterraUri));
        }
        catch (UnknownObjectException e1)
        {
            log.error("INTERNAL ERROR", e1);
        }
        catch (PersistenceException e1)
        {
            log.error("INTERNAL ERROR", e1);
        }
        if (objects == null)
        {
            return null;
        }

        return (IDataObject) objects.iterator().next();

    }

    /**
     * Returns the first attachment URI of the module whose string contains the id, or null when
     * the module has no attachments list.
     */
    private SubterraURI getAttachmentURI(SubterraURI moduleUri, String attachmentId)
    {
        IDataObject module = getDataObject(moduleUri);
        Collection<SubterraURI> attUris = (Collection<SubterraURI>) module.getValue("attachments");
        if (attUris != null)
        {
            for (SubterraURI subterraURI : attUris)
            {
                if (subterraURI.toString().contains(attachmentId))
                {
                    return subterraURI;
                }
            }
        }
        return null;
    }

    /**
     * Tries four sources in order: streams added on this thread by addAttachment, binary data
     * embedded in the current DOM, binary data in the stored copy of the document at the work
     * item's "location", and finally the attachment objects through getXMLAttachment. A stream
     * from the thread map is returned as the same instance.
     */
    private InputStream getAttDataStream(IDataObject workItem, String id, boolean moduleAttachment)
    {
        // attachments from rich text body
        if (attachmentStreams.get() != null)
        {
            if (attachmentStreams.get().containsKey(id))
            {
                return attachmentStreams.get().get(id);
            }
        }

        byte[] binData = AttachmentUtils.getBinData(node, node.getRootElement(contentHolder.getDocument()), id);
        if (binData == null)
        {
            IFileStorage fileStorage = getPersistenceEngine().getFileStorage();
            try
            {
                InputStream storedContent = fileStorage.getContent((ILocation) workItem.getValue("location"));

                try
                {
                    Object doc = node.parseDocument(storedContent);
                    if (doc != null)
                    {
                        Object documentElement = node.getRootElement(doc);
                        byte[] storedBinData = AttachmentUtils.getBinData(node, documentElement, id);
                        if (storedBinData == null)
                        {
                            return getXMLAttachment(workItem, id, moduleAttachment);
                        }
                        else
                        {
                            return new ByteArrayInputStream(storedBinData);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The stored content is closed whether or not parsing succeeded.
                    StreamUtils.safeClose(storedContent);
                }
            }
            catch (PersistenceException e)
            {
                return null;
            }
        }
        else
        {
            return new ByteArrayInputStream(binData);
        }
        return null;
    }

    /**
     * For a module attachment the module's attachment list is searched; otherwise the work item's
     * own "attachments" list. In both cases the first URI whose string contains the id is used.
     */
    private InputStream getXMLAttachment(IDataObject workItem, String id, boolean moduleAttachment)
    {
        // attachments from document
        SubterraURI attachmentURI = null;
        if (moduleAttachment)
        {
            SubterraURI moduleURI = (SubterraURI) workItem.getValue("module");
            if (moduleURI != null)
            {
                attachmentURI = getAttachmentURI(moduleURI, id);
            }
        }
        else
        {
            ArrayList<SubterraURI> attUris = (ArrayList<SubterraURI>) workItem.getValue("attachments");
            if (attUris != null)
            {
                for (SubterraURI subterraURI : attUris)
                {
                    if (subterraURI.toString().contains(id))
                    {
                        attachmentURI = subterraURI;
                        break;
                    }
                }
            }
        }

        return attachmentURI != null ? getAttDataStream(attachmentURI) : null;
    }

    /**
     * Writes every field of the object into its element. Derived fields are removed from the
     * object first, so they are not written into the document. It returns false when no element
     * matches. The finally block always returns the holder to read-only mode, including when
     * called from addWorkitem.
     */
    public boolean setContainedObject(ILocalId localId, IDataObject obj)
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("setContainedObject: localId=").append(localId).toString());
        try
        {
            IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
            // Without a context object, the storage's context id (the field) stands in for it.
            IContextId contextId = getContext() != null ? getContext().getId() : this.contextId;
            if (derivedFieldsProvider != null)
            {
                derivedFieldsProvider.removeDerivedFields(ObjectId.getCrossContextObjectId(contextId, localId), obj);
            }

            contentHolder.initWRmode();
            WorkItemElement workItem = contentHolder.getWorkitemElement(localId);
            if (workItem == null)
            {
                return false;
            }

            // Align document's modification fields
            if (obj.getId() != null && getDocumentStorage() instanceof DocumentStorage)
            {
                DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
                // The storage is told this object was modified in the document.
                docStorage.addModifiedByCydevia(getLocation(), obj.getId());
            }

            localId = localId.removeRevision();
            // The cached object is dropped so the next read rebuilds it from the updated element.
            dataObjects.remove(localId);
            Text descr = (Text) obj.getValue("description");

            TextData textData = toTextData(descr, obj);
            // A resolver exists only when the description references attachment images; it
            // supplies their bytes to the formatted-description writer.
            if (textData.uriResolver != null)
            {
                workItem.setFormatedDescription(textData.text, textData.uriResolver);
            }
            else
            {
                workItem.setFormatedValue("description", textData.text);
            }

            workItem.setValue("title", (String) obj.getValue("title"));

            setPriorityValue(workItem, obj, "priority");
            setOptionValue(workItem, obj, "severity");
            setOptionValue(workItem, obj, "status");
            setOptionValue(workItem, obj, "type");
            setOptionValue(workItem, obj, "resolution");

            setNxUriValue(workItem, obj, "author");
            setNxUriValue(workItem, obj, "timePoint");

            setDurationValue(workItem, obj, "initialEstimate");
            setDurationValue(workItem, obj, "remainingEstimate");
            setDurationValue(workItem, obj, "timeSpent");

            setDateOnlyValue(workItem, obj, "dueDate");

            // Collection fields are serialized relative to the object's own id, so links can be
            // written in relative form.
            workItem.setValue("assignee", DocumentsImplUtils.saveAssignees((Collection) obj.getValue("assignee"), getDocumentStorage(), obj.getId()));


            //inter-document relations
            workItem.setValue("linkedWorkitems", DocumentsImplUtils.saveLinkedWorkItems((Collection) obj.getValue("linkedWorkItems"), getDocumentStorage(), obj.getId()));
            workItem.setValue("externallyLinkedWorkitems", DocumentsImplUtils.saveExternallyLinkedWorkItems((Collection) obj.getValue("externallyLinkedWorkItems")));
            workItem.setValue("approvals", DocumentsImplUtils.saveApprovals((Collection) obj.getValue("approvals"), getDocumentStorage(), obj.getId()));
            workItem.setValue("categories", DocumentsImplUtils.saveCategories((Collection) obj.getValue("categories"), getDocumentStorage(), obj.getId()));
            workItem.setValue("hyperlinks", DocumentsImplUtils.saveHyperlinks((Collection) obj.getValue("hyperlinks")));
            workItem.setValue("linkedRevisions", DocumentsImplUtils.saveLinkedRevisions((Collection) obj.getValue("linkedRevisions")));
            IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
            workItem.setValue("planningConstraint", DocumentsImplUtils.savePlanningConstraints((Collection) obj.getValue("planningConstraints"), ser));
            workItem.setValue("resolvedOn", DocumentsImplUtils.serialize(obj.getValue("resolvedOn"), ser));

            // Creation and update times are written into the document only in the global context.
            // The SHORT style depends on the default locale. An existing
            // "createdOn" element takes precedence over "created".
            if (contextId.equals(ContextId.getGlobalContextId()))
            {
                String createdStr = "";
                Date created = (Date) obj.getValue("created");

                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                if (created != null)
                {
                    createdStr = df.format(created);
                }

                if (workItem.getElement("createdOn") != null)
                {
                    workItem.setValue("createdOn", createdStr);
                }
                else
                {
                    workItem.setValue("created", createdStr);
                }
                String updatedStr = "";
                Date updated = (Date) obj.getValue("updated");

                if (updated != null)
                {
                    updatedStr = df.format(updated);
                }
                workItem.setValue("updated", updatedStr);
            }

            for (String keyOrig : obj.getCustomKeySet())
            {
                // A "*Conflicting*" prefix is stripped so the value goes back to the element's own
                // id; for example "*Conflicting*cost" is written as "cost".
                String key = keyOrig.startsWith("*Conflicting*") ? keyOrig.substring("*Conflicting*".length()) : keyOrig;
                setCustomValue(workItem, key, obj.getCustomValue(keyOrig), obj);
            }
            // Bookmark ends inside the work item element are cleared after all values are written.
            workItem.clearBookmarkEnds();
            setModified(true);

            measureTime.finish();
            return true;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            contentHolder.initROmode();
        }
    }

    /**
     * Converts the text to HTML. Only when it contains "workitemimg:" or "attachment:" does it
     * walk the image URLs, collect a stream for each one it can resolve, and wrap those streams in
     * a resolver. The transformer returns empty strings and the result of transformImgUrlsInHTML
     * is not used, so the HTML stays unchanged and only the collected streams matter.
     */
    private TextData toTextData(Text text, final IDataObject obj)
    {
        URIResolver uriResolver = null;
        final String content = text == null ? null : text.convertToHTML().getContent();
        if (content != null && (content.contains(LIVEDOCIMG_URL_PREFIX) || content.contains("attachment:")))
        {
            final Map<String, InputStream> imageStreams = new HashMap<String, InputStream>();
            HTMLHelper.transformImgUrlsInHTML(content, false, true, new HTMLHelper.IUrlTransformer()
            {

                @Override
                public String transformImageName(String url)
                {
                    // For "workitemimg:docs/Spec?attachmentRevision=42&attachmentName=pic.png" the
                    // id is the text after the last "=", "pic.png". For "attachment:pic.png?x=1"
                    // it is the text before "?", "pic.png". The id is not URL-decoded.
                    boolean moduleAttachment = url.startsWith("attachment:");
                    String prefix = moduleAttachment ? "attachment:" : LIVEDOCIMG_URL_PREFIX;
                    String urlTail = url.substring(prefix.length());
                    String id = urlTail;
                    if (urlTail.contains(ATTACHMENT_NAME + "="))
                    {
                        id = urlTail.substring(urlTail.lastIndexOf("=") + 1);
                    }
                    else
                    {
                        int idx = urlTail.indexOf("?");
                        if (idx >= 0)
                        {
                            id = urlTail.substring(0, urlTail.indexOf("?"));
                        }

                    }
                    InputStream attDataStream = getAttDataStream(obj, id, moduleAttachment);

                    if (attDataStream != null)
                    {
                        // Streams are keyed by the full URL as it appears in the HTML; URLs whose
                        // bytes cannot be found are left out.
                        imageStreams.put(url, attDataStream);
                    }

                    return "";

                }

                @Override
                public String transformImageUrl(String url)
                {
                    return "";
                }

            });

            uriResolver = new StreamsMapURIResolver(imageStreams);
        }
        return new TextData(content, uriResolver);
    }

    /**
     * Any prototype other than work item, work record or attachment is handled as a comment. Only
     * the work item path returns to read-only mode here, through setContainedObject. The id list
     * is built first, so that the added id is appended to a whole list.
     */
    public ILocalId addContainedObject(IDataObject obj)
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("addContainedObject: ").append(obj.getId()).toString());
        try
        {
            contentHolder.initWRmode();
            listContainedObjectIds(true);
            if (obj.getPrototype().equals(workitemProto.getId()))
            {
                return addWorkitem(obj);
            }
            else if (obj.getPrototype().equals(workRecordProto.getId()))
            {
                return addWorkRecord(obj);
            }
            else if (obj.getPrototype().equals(attachmentProto.getId()))
            {
                return addAttachment(obj);
            }
            else
            {
                return addComment(obj);
            }
        }
        finally
        {
            measureTime.finish();
        }

    }

    /**
     * Does not touch the DOM. The "title" string is encoded as ISO-8859-1, which maps each
     * character from 0 to 255 to one byte, and kept in the thread map under the file name until a
     * later description write on this thread embeds it. The id is neither added to the id list nor
     * is the document marked modified. Without a title nothing is stored, but the id is still
     * returned.
     */
    private ILocalId addAttachment(IDataObject obj)
    {
        final IPersistenceEngine persistenceEngine = getPersistenceEngine();
        ILocalId wiId = persistenceEngine.getObjectResolver().getObjectIdForSubterraURI((SubterraURI) obj.getValue("workItem"))
                .getLocalId();
        final String fileName = (String) obj.getValue("fileName");
        final ILocalId localIdWithContainer = LocalId.getLocalIdWithContainer(attachmentProto.getName(),
                wiId, fileName);
        String stringStream = (String) obj.getValue("title");

        if (stringStream != null)
        {
            byte[] bytes = null;
            try
            {
                bytes = stringStream.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            ByteArrayInputStream attDataStream = new ByteArrayInputStream(bytes);
            // keep for this thread
            if (attachmentStreams.get() == null)
            {
                attachmentStreams.set(new HashMap<String, InputStream>());
            }
            attachmentStreams.get().put(fileName, attDataStream);
        }

        return localIdWithContainer;
    }

    /**
     * Ids that are not work item ids are only registered. For a work item, it rewrites the
     * element's id, rekeys the map and replaces the id in the cached list. It then checks every
     * work item's links and points those that name the temporary id at the new URI. Last, the
     * storage records the new URI as created and the old one as deleted.
     */
    public void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("assignObjectId: oldLocalId=").append(oldLocalId).append(", newLocalId=").append(newLocalId).toString());
        try
        {
            if (!oldLocalId.getPrototypeName().equalsIgnoreCase("workitem"))
            {
                registerAssignedId(oldLocalId, newLocalId);
                return;
            }
            contentHolder.initWRmode();
            IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
            oldLocalId = oldLocalId.removeRevision();
            newLocalId = newLocalId.removeRevision();

            String tempLocalId = DocumentsImplUtils.getLocalIdNameFromLocalId(oldLocalId);
            String localId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(oldLocalId);
            String realLocalId = DocumentsImplUtils.getLocalIdNameFromLocalId(newLocalId);

            IObjectId newObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), newLocalId);
            SubterraURI newURI = objResolver.getSubterraURIForObjectId(newObjectId);

            IObjectId oldObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), oldLocalId);
            SubterraURI oldURI = objResolver.getSubterraURIForObjectId(oldObjectId);

            // The list is taken before the map is rekeyed, so it still contains oldLocalId.
            Collection workitemIds = getContainedObjectIds(workitemProto);

            for (Iterator iter = workitemIds.iterator(); iter.hasNext(); )
            {
                ILocalId lid = (ILocalId) iter.next();
                WorkItemElement workItem = contentHolder.getWorkitemElement(lid);
                if (workItem == null)
                {
                    // Every listed work item must have an element; a missing one aborts the whole
                    // reassignment.
                    throw new RuntimeException(new StringBuilder("cannot found element:").append(lid).toString());
                }

                if (oldLocalId.equals(lid))
                {
                    workItem.setValue("id", realLocalId);

                    // The map is keyed by the non-temporary name (localId), while links are matched
                    // against the full temporary name (tempLocalId).
                    Map workitemElements = contentHolder.getWorkItemElements();
                    workitemElements.remove(localId);
                    workitemElements.put(realLocalId, workItem);

                    dataObjects.remove(lid);
                    // The id is replaced in place to keep the list order; if it is not found, the
                    // list is cleared to force a rebuild.
                    int i = this.ids.indexOf(lid);
                    if (i != -1)
                    {
                        this.ids.set(i, newLocalId);
                    }
                    else
                    {
                        log.warn(new StringBuilder("need to get ids next time:").append(lid).toString());
                        this.ids.clear();
                    }
                }

                // The renamed work item is itself included, since it may link to itself.
                String links = workItem.getValue("linkedWorkitems");
                if (links == null)
                {
                    links = "";
                }
                Collection linkObjects = DocumentsImplUtils.parseLinkedWorkItems(links, getAbsoluteLocation(), getDocumentStorage());
                for (Iterator iterator = linkObjects.iterator(); iterator.hasNext(); )
                {
                    Map link = (Map) iterator.next();
                    SubterraURI linkURI = (SubterraURI) link.get("workItem");

                    IObjectId linkObjectId = objResolver.getObjectIdForSubterraURI(linkURI);
                    String linkId = DocumentsImplUtils.getLocalIdNameFromObjectId(linkObjectId);
                    if (linkId.equals(tempLocalId))
                    {
                        link.put("workItem", newURI);
                    }
                }
                String newLinks = DocumentsImplUtils.saveLinkedWorkItems(linkObjects, getDocumentStorage(), oldURI);
                // The element is rewritten and its cached object dropped only when some link
                // actually changed, so unrelated work items keep their cache entries.
                if (!links.equals(newLinks))
                {
                    try
                    {
                        workItem.setValue("linkedWorkitems", newLinks);
                        dataObjects.remove(lid);
                        if (getDocumentStorage() instanceof DocumentStorage)
                        {
                            IObjectId tempObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), lid);
                            SubterraURI tempURI = objResolver.getSubterraURIForObjectId(tempObjectId);
                            DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
                            docStorage.addModifiedByCydevia(getLocation(), tempURI);
                        }
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }

            // Align document's modification fields
            if (getDocumentStorage() instanceof DocumentStorage)
            {
                DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
                docStorage.addCreatedByCydevia(getLocation(), newURI);
                docStorage.addDeletedByCydevia(getLocation(), oldURI);
            }

            registerAssignedId(oldLocalId, newLocalId);
            setModified(true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            measureTime.finish();
        }
    }

    /**
     * Only work records are removed; any other prototype name leaves the document unchanged.
     */
    public void removeContainedObject(ILocalId localId) throws UnknownObjectException
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("removeContainedObject: ").append(localId).toString());
        try
        {
            contentHolder.initWRmode();
            String protoName = localId.getPrototypeName();
            if (protoName.equals("WorkRecord"))
            {
                removeWorkRecord(localId);
            }
        }
        finally
        {
            measureTime.finish();
        }
    }

    /**
     * Switches the holder to read-only mode, which may make the work item map weak again, and
     * returns the bytes of the current content.
     */
    public InputStream getContent()
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("getContent ").append(getLocation()).toString());
        try
        {
            contentHolder.initROmode();
            return new ByteArrayInputStream(contentHolder.getContent());
        }
        catch (Exception e)
        {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
        finally
        {
            measureTime.finish();
        }
    }

    /**
     * Accepts objects of the four prototypes this document stores, compared by prototype id.
     */
    public boolean canContainObject(IDataObject obj)
    {
        if (obj.getPrototype().equals(workitemProto.getId()))
        {
            return true;
        }
        if (obj.getPrototype().equals(commentProto.getId()))
        {
            return true;
        }
        if (obj.getPrototype().equals(workRecordProto.getId()))
        {
            return true;
        }
        if (obj.getPrototype().equals(attachmentProto.getId()))
        {
            return true;
        }
        return false;
    }

    /**
     * The same check by prototype name, used when no object is at hand.
     */
    public boolean canContainPrototype(String protoName)
    {
        if (protoName.equals(workitemProto.getName()))
        {
            return true;
        }
        if (protoName.equals(commentProto.getName()))
        {
            return true;
        }
        if (protoName.equals(attachmentProto.getName()))
        {
            return true;
        }
        return protoName.equals(workRecordProto.getName());
    }

    /**
     * Uses the object's "id" or, if absent, "UUID" plus a new UUID with "-" replaced by "X". For
     * example "12-ab" becomes "UUID12Xab". The new element is placed right after the last work
     * item that has a valid id and is then filled through setContainedObject. It returns null when
     * the document has no "workitem" element.
     */
    private ILocalId addWorkitem(IDataObject obj)
    {
        String localId = (String) obj.getValue("id");
        if (localId == null)
        {
            localId = new StringBuilder("UUID").append(UUID.nextUUID().replace('-', 'X')).toString();
        }

        Object lastEl = lastWIEl;
        Object realLast = null;

        if (lastEl == null)
        {
            // In document order, realLast ends up as the last element and lastEl as the last
            // element with a valid id.
            List nodeList = node.getElementsByTagName(contentHolder.getDocument(), "workitem");

            for (Iterator iter = nodeList.iterator(); iter.hasNext(); )
            {
                realLast = iter.next();
                WorkItemElement workItem = new WorkItemElement(node, realLast, getLocation().getLocationPath());
                if (DocumentsImplUtils.isValidId(workItem.getId()))
                {
                    lastEl = realLast;
                }
            }
        }

        // No "workitem" element at all, the case setContent marks invalid.
        if ((lastEl == null) && (realLast == null))
        {
            return null;
        }

        Object newEl = null;
        if (lastEl == null)
        {
            // When no element has a valid id, the last element, the template, is overwritten
            // instead of cloned.
            newEl = realLast;
        }
        else
        {
            // without a project the last valid element is reused once instead of being cloned
            if (projectURI == null && !itemOverwritten)
            {
                newEl = lastEl;
                itemOverwritten = true;
            }
            else
            {
                // The deep clone is inserted right after lastEl, so new work items keep the order
                // in which they were added.
                newEl = node.cloneDeepInsertBefore(lastEl, node.getParent(lastEl), node.getNextSiblingElement(lastEl));
            }
        }
        // Remembered so the next add clones after this element without scanning again.
        lastWIEl = newEl;

        WorkItemElement newWI = new WorkItemElement(node, newEl, getLocation().getLocationPath());
        newWI.setValue("id", localId);

        // Registered before setContainedObject, which finds the element through this map.
        contentHolder.getWorkItemElements().put(localId, newWI);

        // The copy carries the source element's custom values, comments and work records, so they
        // are blanked here.
        for (String customId : newWI.getCustomIds())
        {
            newWI.setCustomValue(customId, "", null, false);
        }

        newWI.clearCommentsInJustCreated();
        newWI.clearWorkRecordsInJustCreated();

        ILocalId workitemLocalId = null;
        if (projectURI == null)
        {
            workitemLocalId = LocalId.getLocalId("WorkItem", localId);
        }
        else
        {
            workitemLocalId = DocumentsImplUtils.makeLocalId("WorkItem", localId, getAbsoluteLocation());
        }

        // The id list was filled by addContainedObject, so the new id is appended to a complete
        // list.
        ids.add(workitemLocalId);
        setContainedObject(workitemLocalId, obj);

        setModified(true);

        return workitemLocalId;
    }

    /**
     * Finds the owning work item by the non-temporary name of the referenced work item and returns
     * null if it is missing. The comment is created from the HTML text, the author's external link
     * and the serialized creation date. createComment gives its number, or null, which also
     * returns null. Without a project the local id is plain (the object's id or a new UUID name);
     * otherwise it is the comment number under the work item.
     */
    private ILocalId addComment(IDataObject obj)
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        SubterraURI workItemURI = (SubterraURI) obj.getValue("workItem");
        IObjectId workItemObjId = objResolver.getObjectIdForSubterraURI(workItemURI);
        String docId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(workItemObjId.getLocalId());

        WorkItemElement workItem = contentHolder.getWorkitemElement(docId);
        if (workItem == null)
        {
            return null;
        }

        SubterraURI author = (SubterraURI) obj.getValue("author");
        String authorId = DocumentsImplUtils.convertSubterraURIToExternalLink(author, getDocumentStorage(), obj.getId());
        Date createdDate = (Date) obj.getValue("created");
        Text text = (Text) obj.getValue("text");
        String textStr = null;
        if (text != null)
        {
            textStr = text.convertToHTML().getContent();
        }

        String commentNumber = workItem.createComment(textStr, authorId, serializePrimitiveValue(createdDate));
        if (commentNumber == null)
        {
            return null;
        }
        ILocalId commentId;
        if (projectURI == null)
        {
            String localId = (String) obj.getValue("id");
            if (localId == null)
            {
                localId = new StringBuilder("UUID").append(UUID.nextUUID().replace('-', 'X')).toString();
            }
            commentId = LocalId.getLocalId("Comment", localId);
        }
        else
        {
            commentId = DocumentsImplUtils.makeLocalId("Comment", workItemObjId.getLocalId(), commentNumber, getAbsoluteLocation());
        }
        // Align document's modification fields
        if (getDocumentStorage() instanceof DocumentStorage)
        {
            IObjectId tempObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), commentId);
            SubterraURI tempURI = objResolver.getSubterraURIForObjectId(tempObjectId);
            DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
            docStorage.addCreatedByCydevia(getLocation(), tempURI);
            // The new comment is recorded as created and its work item as modified in the storage.
            docStorage.addModifiedByCydevia(getLocation(), workItemURI);
        }
        // The cached work item does not list the added object yet.
        dataObjects.remove(workItemObjId.getLocalId().removeRevision());
        ids.add(commentId);
        setModified(true);
        return commentId;
    }

    /**
     * Works like addComment, but without a project check on the element's result: the user link,
     * date, time spent, type and comment are serialized and passed to createWorkRecord, whose id
     * names the record when a project is set.
     */
    private ILocalId addWorkRecord(IDataObject obj)
    {
        IObjectResolver objResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        SubterraURI workItemURI = (SubterraURI) obj.getValue("workItem");
        IObjectId workItemObjId = objResolver.getObjectIdForSubterraURI(workItemURI);
        String docId = DocumentsImplUtils.getNonTemporaryNameFromLocalIdName(workItemObjId.getLocalId());

        WorkItemElement workItem = contentHolder.getWorkitemElement(docId);
        if (workItem == null)
        {
            return null;
        }
        IPrimitiveValueSerializer ser = persistenceEngine.getPrimitiveValueSerializer();
        SubterraURI user = (SubterraURI) obj.getValue("user");
        String userId = DocumentsImplUtils.convertSubterraURIToExternalLink(user, getDocumentStorage(), obj.getId());

        String timeSpent = DocumentsImplUtils.serialize(obj.getValue("timeSpent"), ser);
        String date = DocumentsImplUtils.serialize(obj.getValue("date"), ser);

        String typeId = DocumentsImplUtils.serialize(obj.getValue("type"), ser);
        String comment = DocumentsImplUtils.serialize(obj.getValue("comment"), ser);

        String id = workItem.createWorkRecord(userId, date, timeSpent, typeId, comment);

        ILocalId workRecordId;
        if (projectURI == null)
        {
            String localId = (String) obj.getValue("id");
            if (localId == null)
            {
                localId = new StringBuilder("UUID").append(UUID.nextUUID().replace('-', 'X')).toString();
            }
            workRecordId = LocalId.getLocalId("WorkRecord", localId);
        }
        else
        {
            workRecordId = DocumentsImplUtils.makeLocalId("WorkRecord", workItemObjId.getLocalId(), id, getAbsoluteLocation());
        }
        // Align document's modification fields
        if (getDocumentStorage() instanceof DocumentStorage)
        {
            IObjectId tempObjectId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), workRecordId);
            SubterraURI tempURI = objResolver.getSubterraURIForObjectId(tempObjectId);
            DocumentStorage docStorage = (DocumentStorage) getDocumentStorage();
            docStorage.addCreatedByCydevia(getLocation(), tempURI);
            docStorage.addModifiedByCydevia(getLocation(), workItemURI);
        }

        // The cached work item does not list the added object yet.
        dataObjects.remove(workItemObjId.getLocalId().removeRevision());
        ids.add(workRecordId);

        setModified(true);
        return workRecordId;
    }

    /**
     * A missing work record is logged, not thrown. The document is marked modified only when an
     * element was actually removed; the cached ids and data objects are then dropped, because they
     * still hold the removed record, and the records after it are numbered one less.
     */
    private void removeWorkRecord(ILocalId localId)
    {
        // The object name is the record id as stored in the element.
        String id = localId.getObjectName();
        WorkItemElement workItem = contentHolder.getWorkitemElement(localId);
        if ((workItem == null) || (!workItem.removeWorkRecord(id)))
        {
            log.error(new StringBuilder("Cannot delete work record as it does not exist: ").append(localId).toString());
        }
        else
        {
            ids.clear();
            dataObjects.clear();
            setModified(true);
        }
    }

    /**
     * Built with a null stream so nothing is parsed, then the unpromoted flag is copied and the
     * content holder is cloned. The cached data objects are shared, which
     * works because they are only ever handed out as clones.
     */
    public IDocument cloneDocument()
    {
        NamedMeasureTime measureTime = new NamedMeasureTime(new StringBuilder("cloneDocument ").append(getLocation()).toString());
        try
        {
            // createNew true skips the unpromoted lookup, and a null stream skips parsing.
            WordDocument cloned = new WordDocument(true, getDocumentStorage(), getLocation(), isModified(), null, node);
            cloned.unpromoted = unpromoted;
            cloned.contentHolder = (WordContentHolder) contentHolder.clone();
            cloned.setInvalid(isInvalid());
            cloned.setModified(isModified());
            cloned.setPromoted(isPromoted());
            cloned.dataObjects.putAll(this.dataObjects);
            // The id list is copied, so the clone can list its contents without scanning its DOM.
            cloned.ids.addAll(this.ids);
            return cloned;
        }
        catch (Exception e)
        {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
        finally
        {
            measureTime.finish();
        }
    }

    /**
     * Debug-only timer that logs its name when created and, on finish, the elapsed time from its
     * string form. The tagged finish adds a word such as "cached" to mark an early return.
     */
    private static class NamedMeasureTime extends MeasureTime
    {
        private String name;

        public NamedMeasureTime(String name)
        {
            this.name = name;
            print(new StringBuilder(name).append(" invoked...").toString(), true);
        }

        public void finish()
        {
            print(new StringBuilder(name).append(" took ").append(toString()).toString(), false);
        }

        public void finish(String fragment)
        {
            print(new StringBuilder(name).append(" ").append(fragment).append(" took ").append(toString()).toString(), false);
        }

        private void print(String str, boolean stack)
        {
            log.debug(str);
        }
    }

    /**
     * Pairs the HTML of a text with an optional resolver for its attachment images; the resolver
     * is null when the HTML references no attachment images.
     */
    private static class TextData
    {

        public String text;
        public URIResolver uriResolver;

        public TextData(String text, URIResolver uriResolver)
        {
            this.text = text;
            this.uriResolver = uriResolver;
        }

    }

}
