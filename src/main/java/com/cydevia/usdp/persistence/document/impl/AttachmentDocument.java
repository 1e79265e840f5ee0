/*
 * Holds exactly one attachment data object that is backed by a stored file and that file's custom
 * properties. AttachmentDocumentProcessor constructs it and calls init. With parsing on, the
 * object's id comes from the location, and the object itself is built lazily from file storage
 * metadata on first read. With parsing off, the object arrives through setContainedObject or
 * addContainedObject. Building, replacing or removing the object clears shouldParse. Reads hand
 * out clones stamped with the document's revision and location, and store writes the content
 * stream, title, file name and a guessed MIME type back to storage.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.spi.cache.IgnoreAttachmentNameContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ILocatedDataObject;
import com.cydevia.subterra.base.data.object.IVersionedDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Document implementation that is an attachment.
 */
public class AttachmentDocument extends AbstractStructuredDocument {
  
  private static final Logger log = Logger.getLogger(AttachmentDocument.class);
  
  //
  // Properties
  //
  
  private static final String PROP_TITLE = "svn.dp.attachment.title";
  /**
   * Read as title fallbacks in the order PROP_TITLE, OLD_PROP_TITLE, WIKI_PROP_TITLE, while store
   * writes back only PROP_TITLE.
   */
  private static final String OLD_PROP_TITLE = "svn.dp.attachment.type";
  private static final String WIKI_PROP_TITLE = "cydevia.attachment.title";
  /**
   * Written by store and read back as the file name unless IgnoreAttachmentNameContext is active.
   */
  private static final String PROP_FILENAME = "svn.dp.attachment.filename";
  /**
   * Only written, by store, from a type guessed from the target file name.
   */
  private static final String PROP_MIME_TYPE = "svn:mime-type";
  
  //
  // Class Types
  //
  
  public enum Type {
    
    /**
     * Each constant pairs the attachment prototype name with the object field that receives the
     * container's URI. createContainedObjectId switches on the constant to decide how the
     * container is found from the location.
     */
    WORKITEM_ATT("Attachment", "workItem"),
    MODULE_ATT("ModuleAttachment", "module"),
    WIKIPAGE_ATT("WikiPageAttachment", "wikiPage"),
    TESTRUN_ATT("TestRunAttachment", "testRun"),
    RICHPAGE_ATT("RichPageAttachment", "richPage");
    
    public final String proto;
    public final String containerKey;
    
    private Type(String proto, String containerKey) {
      this.proto = proto;
      this.containerKey = containerKey;
    }
    
  }
  
  //
  // Fields
  //
  
  private final Type type;
  
  /**
   * Resolved once in the constructor from type.proto and used by createContainedObject to
   * instantiate a fresh attachment object.
   */
  private final SubterraURI attachmentProtoId;
  /**
   * Prototype against which the stored last-changed author name is resolved into a user reference.
   */
  private final SubterraURI userProtoId;
  
  /**
   * Revision-less id of the single held object. While it is null the document is empty and accepts
   * one object of the attachment prototype.
   */
  private ILocalId containedObjId = null;
  /**
   * Null until it is parsed from storage or supplied, and again after removal.
   */
  private IDataObject containedObj = null;
  /**
   * True while the object may still be built from the stored file. Any build, replacement or
   * removal clears it.
   */
  private boolean shouldParse = false;
  /**
   * Loaded on the first getCustomProperty call and then reused for every property name.
   */
  private Map<String, String> customProperties = null;
  
  //
  // Constructor
  //
  
  public AttachmentDocument(IDocumentStorage docStor, ILocation location, String format, boolean modified, Type _type) {
    super(docStor, location, format, modified);
    type = _type;
    // Both prototype URIs are resolved here once and reused later by createContainedObject and by
    // the author lookup in fillContainedObject.
    IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
    IObjectResolver resolver = engine.getObjectResolver();
    attachmentProtoId = resolver.getSubterraURIForDataPrototypeName(getProtoName());
    userProtoId = resolver.getSubterraURIForDataPrototypeName("User");
  }
  
  /**
   * Initialize document so that a single attachment object is contained.
   * 
   * @param shouldParse whether the contained object may be loaded from this document
   */
  public void init(boolean shouldParse) {
    // With false, the id is not set, so a fresh document stays empty and can take one object via
    // addContainedObject.
    this.shouldParse = shouldParse;
    if (shouldParse) { // in this case it is possible to load the object so we have to create ID for it
      containedObjId = createContainedObjectId(getProtoName(), getLocation());
    }
  }
  
  private String getProtoName() {
    return type.proto;
  }
  
  /**
   * A NullPointerException anywhere in the lookup chain is logged and yields null. The cache stays
   * null in that case, so the next call tries the lookup again.
   */
  private String getCustomProperty(String propName) throws PersistenceException {
    if (customProperties == null) {
      try {
        customProperties = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getFileStorage()
            .getCustomProperties(getAbsoluteLocation());
      } catch (NullPointerException e) {
        log.warn("Could not read SVNProperty \"" + propName + "\" from "
            + getAbsoluteLocation().getLocationPath());
        return null;
      }
    }
    return customProperties.get(propName);
  }
  
  @Override
  public List getContainedObjectIds(boolean isCreate) {
    // The result has at most one element, and isCreate is not consulted.
    if (containedObjId == null) {
      return Collections.EMPTY_LIST;
    } else {
      return Collections.singletonList(containedObjId);
    }
  }
  
  @Override
  public IDataObject getContainedObject(ILocalId localId, boolean stickyRevision) throws UnknownObjectException {
    if (localId == null) {
      throw new IllegalArgumentException("localId is null");
    }
    // Only one object is held, so any other id is unknown.
    localId = localId.removeRevision();
    if (!localId.equals(containedObjId)) {
      throw new UnknownObjectException(localId);
    }
    // Returns a clone, building the object from storage first if it was never loaded.
    return cloneAndFillContainedObject(stickyRevision);
  }
  
  // Returns if given object can be saved in this document. This document can save only one object - the attachment one
  public boolean canContainObject(IDataObject obj) {
    String protoName = getPrototypeNameForDataObject(obj);
    return canContainPrototype(protoName);
  }
  
  // Returns if objects of given prototype type can be saved in this document. This document can save only one object
  // - the attachment one
  public boolean canContainPrototype(String protoName) {
    // On a WIKIPAGE_ATT document, "WikiPageAttachment" is accepted while the document is empty.
    // Once an id is set, every prototype is rejected.
    if (protoName.equals(getProtoName()) && containedObjId == null) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public boolean setContainedObject(ILocalId localId, IDataObject obj) {
    if (localId == null) {
      throw new IllegalArgumentException("localId is null");
    }
    if (obj == null) {
      throw new IllegalArgumentException("obj is null");
    }
    localId = localId.removeRevision();
    // Reusing the current id bypasses canContainObject, so the held object can be replaced. A
    // different id is accepted only on an empty document and only for the attachment prototype.
    if (!localId.equals(containedObjId) && !canContainObject(obj)) {
      throw new IllegalArgumentException("object " + obj + " can't be persisted in this document");
    }
    containedObjId = localId;
    try {
      containedObj = DataObjectUtils.cloneDataObject(obj); // clone to prevent modification from outside
      shouldParse = false;
    } catch (Exception e) {
      throw new RuntimeException("INTERNAL ERROR", e);
    }
    // Stamps the revision-less id onto the stored clone so that object and document agree.
    setDataObjectId(containedObj, containedObjId);
    setModified(true);
    return true;
  }
  
  @Override
  public void removeContainedObject(ILocalId localId) throws UnknownObjectException {
    if (localId == null) {
      throw new IllegalArgumentException("localId is null");
    }
    localId = localId.removeRevision();
    // Clearing shouldParse as well means later reads return null instead of rebuilding the object
    // from the old file.
    if (localId.equals(containedObjId)) {
      containedObjId = null;
      containedObj = null;
      shouldParse = false;
      setModified(true);
    } else {
      throw new UnknownObjectException(localId);
    }
  }
  
  /**
   * Unlike setContainedObject, the caller supplies no id here; it is derived from the document's
   * location.
   */
  public ILocalId addContainedObject(IDataObject obj) {
    if (obj == null) {
      throw new IllegalArgumentException("obj is null");
    }
    if (!canContainObject(obj)) {
      throw new IllegalArgumentException("object " + obj + " can't be persisted in this document");
    }
    try {
      containedObj = DataObjectUtils.cloneDataObject(obj); // clone to prevent modification from outside
      shouldParse = false;
    } catch (Exception e) {
      throw new RuntimeException("INTERNAL ERROR", e);
    }
    String protoName = getProtoName();
    // For a work item attachment at .../WI-7/attachment12, the local id gets container WorkItem
    // WI-7 and name 12, qualified with this storage's context.
    IObjectId relocatedObjId = deriveDataObjectId(protoName, getLocation(), containedObj);
    containedObjId = relocatedObjId.getLocalId();
    setDataObjectId(containedObj, containedObjId);
    setModified(true);
    return containedObjId;
  }
  
  protected IObjectId deriveDataObjectId(String protoName, ILocation loc, IDataObject obj) {
    if (log.isDebugEnabled()) {
      log.debug("deriveDataObjectId: protoName=" + protoName + ", loc=" + loc + ", obj=" + obj);
    }
    // The id depends only on protoName and loc and is qualified with this document storage's
    // context id.
    return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(),
        createContainedObjectId(protoName, loc));
  }
  
  public void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException {
    if (oldLocalId == null) {
      throw new IllegalArgumentException("oldLocalId is null");
    }
    if (newLocalId == null) {
      throw new IllegalArgumentException("newLocalId is null");
    }
    oldLocalId = oldLocalId.removeRevision();
    newLocalId = newLocalId.removeRevision();
    if (!oldLocalId.equals(containedObjId)) {
      throw new UnknownObjectException(oldLocalId);
    }
    // we have to create object from current content (of the source document)
    if (shouldParse) {
      // The object must be built here, before the id changes and before relocate moves the
      // location. Filling reads the container from the old id and reads properties and metadata at
      // the current location.
      try {
        createContainedObject(null);
      } catch (Exception e) {
        throw new RuntimeException("[INTERNAL ERROR]", e);
      }
    }
    // update object ID
    containedObjId = newLocalId;
    setDataObjectId(containedObj, containedObjId);
    setModified(true);
    // register assignment
    registerAssignedId(oldLocalId, newLocalId);
    // Modify the location (due to new ID)
    relocate();
  }
  
  @Override
  public InputStream getContent() {
    // The bytes are not exposed here. They travel in the contained object's content field and are
    // written out by store.
    return null;
  }
  
  /**
   * Derives the container id from the folder layout around the attachment. The object name is the
   * file name, with the prefix stripped for work items.
   */
  private ILocalId createContainedObjectId(String protoName, ILocation loc) {
    String name = loc.getLastComponent();
    ILocalId containerId;
    switch (type) {
      case WORKITEM_ATT: {
        containerId = LocalId.getLocalId("WorkItem", loc.getParentLocation().getLastComponent());
        // Strips only the prefix, so attachment3-a.png becomes the name 3-a.png.
        name = name.substring(AttachmentDocumentProcessor.ATTACHMENT_PREFIX.length());
        break;
      }
      case MODULE_ATT: {
        // Two levels up from .../attachments/x is the module folder, whose module.xml identifies
        // the container.
        containerId = getModuleLocalId(loc.getParentLocation().getParentLocation().append("module.xml"),
            false);
        break;
      }
      case WIKIPAGE_ATT: {
        containerId = getWikiPageLocalId(loc.getParentLocation().getParentLocation()
            .append("page.xml"), false);
        break;
      }
      case TESTRUN_ATT: {
        // For .../testruns/TR-1/attachments/log.txt, this gives container TestRun TR-1 and name
        // log.txt.
        containerId = LocalId.getLocalId("TestRun", loc.getParentLocation().getParentLocation().getLastComponent());
        break;
      }
      case RICHPAGE_ATT: {
        containerId = getRichPageLocalId(loc.getParentLocation().getParentLocation().append("page.xml"),
            false);
        break;
      }
      // Reached only by a constant that has no case above.
      default:
        throw new IllegalStateException();
    }
    return LocalId.getLocalIdWithContainer(protoName, containerId, name);
  }
  
  private void createContainedObject(InputStream is) throws PersistenceException, ParseException {
    IDataObject obj = DataObjectUtils.createDataObject(attachmentProtoId);
    // The id is set before filling because fillContainedObject derives the container and project
    // from the object's own id.
    setDataObjectId(obj, containedObjId);
    fillContainedObject(obj, is);
    containedObj = obj;
    if (log.isDebugEnabled()) {
      log.debug("createContainedObject: containedObj=" + containedObj);
    }
  }
  
  private void fillContainedObject(IDataObject objToFill, InputStream inputStream) throws PersistenceException,
          ParseException {
    // The finally block clears the flag even when filling fails, so a failed parse is not
    // repeated.
    if (!shouldParse) {
      throw new IllegalStateException("The parsing is not allowed");
    }
    IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
    IFileStorage stor = engine.getFileStorage();
    try {
      IObjectResolver resolver = engine.getObjectResolver();
      IObjectId objId = resolver.getObjectIdForSubterraURI(objToFill.getId());
      // Keeps the context and replaces the local part with its container, giving the owning work
      // item, page, module or test run.
      IObjectId containerId = objId.setLocalId(objId.getLocalId().getContainerId());
      SubterraURI containerURI = resolver.getSubterraURIForObjectId(containerId);
      
      // set container key
      objToFill.setValue(type.containerKey, containerURI);
      // fill project if existing
      IContextId contextId = objId.getContextId();
      // The project is set only when the id's context has a name.
      if (contextId.getContextName() != null) {
        IContextManager ctxMgr = engine.getContextManager();
        SubterraURI prjURI = ctxMgr.getContext(contextId).getSubterraURI();
        objToFill.setValue("project", prjURI);
      }
      // fill content
      objToFill.setValue("content", inputStream);
      // fill file name
      String fileName = IgnoreAttachmentNameContext.isIn() ? null : getCustomProperty(PROP_FILENAME);
      if (ObjectUtils.emptyString(fileName)) {
        // Derive the file name from the document location if the aforementioned property is not present
        ILocation loc = getLocation();
        if (Type.WORKITEM_ATT.equals(type)) {
          String actFileName = loc.getLastComponent();
          int i = actFileName.indexOf('-');
          // Takes the text after the first '-', so attachment3-report.pdf becomes report.pdf.
          // Without a '-', indexOf returns -1 and the whole name is kept.
          fileName = actFileName.substring(i + 1);
        } else {
          fileName = loc.getLastComponent();
        }
      }
      objToFill.setValue("fileName", fileName);
      // fill last change date
      IResourceProperties props = stor.getResourceProperties(getAbsoluteLocation());
      Date updated;
      if (props != null) {
        updated = props.getLastChangedDate();
      } else {
        // Falls back to the current time when storage returns no resource properties.
        updated = new Date();
      }
      objToFill.setValue("updated", updated);
      // fill author
      SubterraURI author = null;
      if (props != null) {
        String authorName = props.getLastChangedAuthor();
        if (authorName != null) {
          IReferenceResolver refRes = engine.getReferenceResolver();
          // The author stays null when there are no properties or no author name. Otherwise the
          // name is resolved as a User reference in this storage's context.
          author = refRes.deserializeReference(authorName, userProtoId, getDocumentStorage().getContextId());
        }
      }
      objToFill.setValue("author", author);
      // fill content length
      Long length = null;
      if (props != null) {
        // Length is left null when storage has no resource properties.
        length = new Long(props.getFileSize());
      }
      objToFill.setValue("length", length);
      // fill title
      String title = getCustomProperty(PROP_TITLE);
      // If none of the three title properties is present, the title is null.
      if (title == null) {
        title = getCustomProperty(OLD_PROP_TITLE);
        if (title == null) {
          title = getCustomProperty(WIKI_PROP_TITLE);
        }
      }
      objToFill.setValue("title", title);
      // fill URL
      URL url = null;
      if (props != null) {
        String strUrl = props.getAccessibleURI();
        if (strUrl != null) {
          try {
            url = new URL(strUrl);
          } catch (MalformedURLException e) {
            // A malformed URL is only logged, and the url field stays null.
            log.info("Unable to parse attachment URL:" + strUrl);
          }
        }
      }
      objToFill.setValue("url", url);
    } catch (PersistenceException e) {
      // Only persistence and parse failures mark the document invalid. Runtime exceptions
      // propagate without changing that flag.
      setInvalid(true);
      throw e;
    } catch (ParseException e) {
      setInvalid(true);
      throw e;
    } finally {
      shouldParse = false;
    }
  }
  
  @Override
  public void setContent(InputStream inputStream) {
    try {
      createContainedObject(inputStream);
      setModified(true);
      setInvalid(false);
    } catch (Exception e) {
      setInvalid(true);
      if (log.isInfoEnabled()) {
        log.info("Invalid content set for document " + this, e);
      }
    }
  }
  
  @Override
  public void setContent(IDocument.IInputStreamSource source) throws IOException {
    setContent(source.createInputStream());
  }
  
  private IDataObject cloneAndFillContainedObject(boolean stickyRevision) {
    // Persistence and parse failures have already marked the document invalid in
    // fillContainedObject, so they end here in a log line and a null result. A failure that leaves
    // the document valid is rethrown.
    if (shouldParse && containedObj == null) {
      try {
        createContainedObject(null);
      } catch (Exception e) {
        if (!isInvalid()) {
          throw new RuntimeException("Unable to read object", e);
        } else if (log.isInfoEnabled()) {
          log.info("Invalid content set for document " + this, e);
        }
      }
    }
    if (containedObj == null) {
      return null;
    }
    // clone so that the contained object object cannot be modified from the outside
    IDataObject obj;
    try {
      obj = DataObjectUtils.cloneDataObject(containedObj);
    } catch (Exception e) {
      throw new RuntimeException("INTERNAL ERROR", e);
    }
    // set revision on object
    IVersionedDataObject verObj = DataObjectUtils.getVersionedDataObjectExtension(obj, getDocumentStorage()
        .getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver());
    // The clone carries the document's revision, while its location is given without a revision.
    verObj.setRevision(getLocation().getRevision());
    // set location of object
    ILocatedDataObject locObj = DataObjectUtils.getLocatedDataObjectExtension(obj);
    locObj.setLocation(getAbsoluteLocation().removeRevision());
    // Set sticky revisions
    if (stickyRevision) {
      // Only with stickyRevision are references pinned to the document's revision.
      setStickyRevisionsForDataObject(obj, getLocation().getRevision());
    }
    return obj;
  }
  
  // Update the location according to ID of the contained object
  protected void relocate() {
    ILocation loc = getLocation();
    if (Type.WORKITEM_ATT.equals(type)) {
      loc = loc.getParentLocation().append(AttachmentDocumentProcessor.ATTACHMENT_PREFIX + containedObjId.getObjectName());
    } else {
      loc = loc.getParentLocation().append(containedObjId.getObjectName());
    }
    setLocation(loc);
  }
  
  // Creates a copy of this document that shares the contained object
  public IDocument cloneDocument() {
    // The constructor resolves the prototype URIs again. The customProperties cache is not copied,
    // so the clone reloads it on demand.
    AttachmentDocument cloned = new AttachmentDocument(getDocumentStorage(), getLocation(), getDocumentFormat(),
        isModified(), type);
    cloned.shouldParse = this.shouldParse;
    // Both documents reference the same contained object instance.
    cloned.containedObj = this.containedObj;
    cloned.containedObjId = this.containedObjId;
    // copy the state of the original document
    cloned.setInvalid(isInvalid());
    cloned.setModified(isModified());
    cloned.setPromoted(isPromoted());
    return cloned;
  }
  
  @Override
  public void store(IFileStorage storage, ILocation loc) throws PersistenceException {
    store(storage, loc, null);
  }
  
  @Override
  public void store(IFileStorage storage, ILocation loc, Boolean locExists) throws PersistenceException {
    if (shouldParse && containedObj == null) { // don't overwrite the original document
      throw new IllegalArgumentException("Can't save unloaded objeect (we have no input stream)");
    }
    // The stream is written once and then cleared from the object, so a second store writes no
    // content.
    InputStream is = (InputStream) containedObj.getValue("content");
    if (is != null) {
      storage.setContent(loc, is);
      containedObj.setValue("content", null); // avoid possibly unwanted usage of the closed stream
    }
    String title = (String) containedObj.getValue("title");
    if (title != null) {
      storage.setCustomProperty(loc, PROP_TITLE, title);
    }
    
    String fileName = (String) containedObj.getValue("fileName");
    if (fileName != null) {
      storage.setCustomProperty(loc, PROP_FILENAME, fileName);
    }
    
    // The type is looked up from the target file name's extension via the JDK file name map. When
    // the extension is unknown, the result is null and no property is written.
    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(loc.getLastComponent());
    if (mimeType != null) {
      storage.setCustomProperty(loc, PROP_MIME_TYPE, mimeType);
    }
  }
  
}
