package com.cydevia.standin;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IDataObjectProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.usdp.persistence.document.impl.AttachmentDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.IExtendedDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.XMLDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.word.WordDocumentProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the engine's document persistence module and its data object provider. It makes
 * the document storage of each context, offers a file to the four processors and opens it with
 * the one that claims it, and finds an object by opening the files of its context (of the global
 * context: those outside the project folders) until a document lists the object's id. The revision
 * metadata of an object is that of the file holding it; no revision is unpromoted.
 */
public class FolderModule implements IDocumentPersistenceModule, IDataObjectProvider {

    private static final List<IExtendedDocumentProcessor> PROCESSORS = List.of(new XMLDocumentProcessor(),
            new AttachmentDocumentProcessor(), new WordDocumentProcessor(), new ExcelDocumentProcessor());

    private final Engine engine;
    private final Map<IContextId, DocumentStorage> storages = new HashMap<IContextId, DocumentStorage>();

    public FolderModule(Engine engine) {
        this.engine = engine;
    }

    public IPersistenceEngine getPersistenceEngine() {
        return engine;
    }

    /** The document storage of the context (one per context). */
    public DocumentStorage getStorage(IContextId contextId) {
        return storages.computeIfAbsent(contextId, ctx -> new DocumentStorage(this, ctx));
    }

    /** The processor that claims the file at the location (relative to the context), or null. */
    public IExtendedDocumentProcessor claim(IContextId contextId, ILocation location, byte[] content)
            throws PersistenceException {
        for (IExtendedDocumentProcessor processor : PROCESSORS) {
            if (processor.isMyDocument(getStorage(contextId), location, new RestartableInputStream(content))) {
                return processor;
            }
        }
        return null;
    }

    /** The document of the file at the location (relative to the context), or null when no processor claims it. */
    public IStructuredDocument open(IContextId contextId, ILocation location, byte[] content) throws PersistenceException {
        IExtendedDocumentProcessor processor = claim(contextId, location, content);
        return processor == null ? null
                : (IStructuredDocument) processor.parseDocument(getStorage(contextId), location, new RestartableInputStream(content));
    }

    /** The document of the context that holds the object, or null. */
    public IStructuredDocument find(IContextId contextId, ILocalId localId) throws PersistenceException {
        ILocation root = engine.getContextManager().getContext(contextId).getLocation();
        FolderFileStorage files = engine.getFileStorage();
        for (ILocation location : files.getSubLocations(root, true)) {
            boolean inProject = location.getComponentCount() > 1 && !location.getFirstComponent().startsWith(".");
            if (files.getFile(location).isFile() && (contextId.getContextName() != null || !inProject)) {
                IStructuredDocument doc = open(contextId, location.getRelativeLocation(root), read(location));
                if (doc != null && doc.getContainedObjectIds(false).contains(localId.removeRevision())) {
                    return doc;
                }
            }
        }
        return null;
    }

    /** The current objects with the URIs (revisions are not kept); unknown ones are left out. */
    public Collection<IDataObject> getObjects(Collection<SubterraURI> uris) throws PersistenceException {
        List<IDataObject> objects = new ArrayList<IDataObject>();
        for (SubterraURI uri : uris) {
            IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);
            try {
                IStructuredDocument doc = id == null ? null : find(id.getContextId(), id.getLocalId());
                if (doc != null) {
                    objects.add(doc.getContainedObject(id.getLocalId().removeRevision(), false));
                }
            } catch (UnknownContextException e) {
                // an object of an unknown context is unknown
            }
        }
        return objects;
    }

    public IRevisionMetaData[] getRevisionMetaData(IContextId contextId, ILocalId localId) {
        try {
            IStructuredDocument doc = find(contextId, localId);
            return doc == null ? null : engine.getFileStorage().getRevisionMetaData(
                    doc.getLocation().getAbsoluteLocation(engine.getContextManager().getContext(contextId).getLocation()));
        } catch (PersistenceException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasUnpromotedRevisions(IContextId contextId, ILocation location) {
        return false;
    }

    /** The content of the file at the absolute location. */
    public byte[] read(ILocation location) throws PersistenceException {
        try {
            return engine.getFileStorage().getContent(location).readAllBytes();
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }
}
