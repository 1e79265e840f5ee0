package com.cydevia.subterra.base.data.identification;

/**
 * Identifies an object: a local id in a context. Ids are compared by value.
 */
public interface IObjectId {

    IContextId getContextId();

    ILocalId getLocalId();

    /**
     * An id of the given local id in the same context.
     */
    IObjectId setLocalId(ILocalId localId);
}
