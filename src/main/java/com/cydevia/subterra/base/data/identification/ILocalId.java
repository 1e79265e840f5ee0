package com.cydevia.subterra.base.data.identification;

/**
 * Identifies an object inside its context: prototype, object name, optional container object and
 * optional revision. Ids are compared by value.
 */
public interface ILocalId {

    String getPrototypeName();

    String getObjectName();

    /**
     * The id of the containing object, or null for a top level object.
     */
    ILocalId getContainerId();

    /**
     * The revision, or null for the current one.
     */
    String getRevision();

    /**
     * Whether the object name is a temporary one (it starts with '*') that waits for its final id.
     */
    boolean isTemporary();

    /**
     * A copy with the given revision.
     */
    ILocalId setRevision(String revision);

    /**
     * A copy without a revision.
     */
    ILocalId removeRevision();
}
