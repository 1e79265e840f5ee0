package com.cydevia.subterra.base.data.identification;

/**
 * An object id: a local id in a context.
 */
public final class ObjectId implements IObjectId {

    private final IContextId contextId;

    private final ILocalId localId;

    private ObjectId(IContextId contextId, ILocalId localId) {
        this.contextId = contextId;
        this.localId = localId;
    }

    /**
     * The id of the object with the local id in the context.
     */
    public static IObjectId getCrossContextObjectId(IContextId contextId, ILocalId localId) {
        return new ObjectId(contextId, localId);
    }

    public IContextId getContextId() {
        return contextId;
    }

    public ILocalId getLocalId() {
        return localId;
    }

    public IObjectId setLocalId(ILocalId localId) {
        return new ObjectId(contextId, localId);
    }
}
