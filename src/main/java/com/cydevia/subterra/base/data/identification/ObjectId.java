package com.cydevia.subterra.base.data.identification;

import java.util.Objects;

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

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectId && Objects.equals(contextId, ((ObjectId) obj).contextId)
                && Objects.equals(localId, ((ObjectId) obj).localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextId, localId);
    }

    @Override
    public String toString() {
        return contextId + "/" + localId;
    }
}
