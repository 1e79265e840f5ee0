package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.util.Collection;

/**
 * The engine's module that keeps objects in documents; the document storages ask it for what only
 * the engine knows.
 */
public interface IDocumentPersistenceModule {

    /**
     * The engine this module belongs to.
     */
    IPersistenceEngine getPersistenceEngine();

    /**
     * Loads the objects with the given URIs; unknown URIs are left out.
     */
    Collection<IDataObject> getObjects(Collection<SubterraURI> uris) throws PersistenceException;

    /**
     * {created, last changed} revision metadata of the object, or null when there is none.
     */
    IRevisionMetaData[] getRevisionMetaData(IContextId contextId, ILocalId localId);

    /**
     * Whether the document at the location has revisions that are not promoted yet.
     */
    boolean hasUnpromotedRevisions(IContextId contextId, ILocation location);
}
