package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

/**
 * The documents of one context, as the persistence engine hands them to the document processors.
 */
public interface IDocumentStorage {

    /**
     * The context whose documents this storage holds.
     */
    IContextId getContextId();

    /**
     * The module that owns this storage; it leads to the persistence engine.
     */
    IDocumentPersistenceModule getDocumentPersistenceModule();

    /**
     * A property of the object with the given local id that only the engine knows, or null. For
     * "revision-meta-data" it is {@code IRevisionMetaData[2]} {created, last changed}.
     */
    Object[] getPrimaryObjectProperty(ILocalId localId, String name);

    /**
     * Whether the document at the location has revisions that are not promoted yet.
     */
    boolean hasUnpromotedRevisions(ILocation location);
}
