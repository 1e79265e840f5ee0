package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.List;

/**
 * A document that contains data objects, addressed by their local ids.
 */
public interface IStructuredDocument extends IDocument {

    /**
     * Whether the content could not be read.
     */
    boolean isInvalid();

    /**
     * The local ids of the contained objects.
     */
    List getContainedObjectIds(boolean isCreate);

    /**
     * The local ids of the contained objects of the given prototype.
     */
    List getContainedObjectIds(IDataPrototype dataPrototype);

    boolean isContainedObject(ILocalId localId);

    /**
     * A copy of the contained object; stickyRevision pins its references to the document's
     * revision.
     */
    IDataObject getContainedObject(ILocalId localId, boolean stickyRevision) throws UnknownObjectException;

    boolean canContainObject(IDataObject obj);

    boolean canContainPrototype(String protoName);

    /**
     * Puts the object into the document under the given id.
     */
    boolean setContainedObject(ILocalId localId, IDataObject obj);

    /**
     * Adds a new object and returns the local id it gets.
     */
    ILocalId addContainedObject(IDataObject obj);

    void mergeContainedObject(ILocalId localId, IDataObject obj) throws UnknownObjectException;

    void removeContainedObject(ILocalId localId) throws UnknownObjectException;

    void removeContainedObjectAsMoved(ILocalId localId) throws UnknownObjectException;

    boolean isRemovedAsMovedContainedObject(ILocalId localId, String fromRevision);

    void moveContainedObjectFrom(IStructuredDocument doc, ILocalId localId) throws UnknownObjectException;

    boolean isMovedFromContainedObject(ILocalId localId, String fromRevision);

    /**
     * Gives a contained object (usually a temporary one) its final id.
     */
    void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException;

    /**
     * The final id that was assigned to the old one.
     */
    ILocalId getAssignedObjectId(ILocalId oldLocalId) throws UnknownObjectException;

    boolean hasTemporaryLocalIds();

    List getTemporaryLocalIds();

    /**
     * Re-reads the values of the contained object that come from outside the document.
     */
    void refreshDerivedContent(ILocalId localId) throws UnknownObjectException;
}
