/*
 * Immutable local id whose four factories differ only in which of container and revision stay
 * null. The revision methods return new instances instead of changing this one. Equality and
 * hashing cover all four parts, so ids that differ only in revision are distinct map keys.
 */
package com.cydevia.subterra.base.data.identification;

import java.util.Objects;

/**
 * A local id: prototype name, object name, optional container id and optional revision.
 */
public final class LocalId implements ILocalId {

    private final String prototypeName;

    private final ILocalId containerId;

    private final String objectName;

    private final String revision;

    private LocalId(String prototypeName, ILocalId containerId, String objectName, String revision) {
        this.prototypeName = prototypeName;
        this.containerId = containerId;
        this.objectName = objectName;
        this.revision = revision;
    }

    public static ILocalId getLocalId(String prototypeName, String objectName) {
        return new LocalId(prototypeName, null, objectName, null);
    }

    public static ILocalId getLocalIdWithContainer(String prototypeName, ILocalId containerId, String objectName) {
        return new LocalId(prototypeName, containerId, objectName, null);
    }

    public static ILocalId getLocalIdWithRevision(String prototypeName, String objectName, String revision) {
        return new LocalId(prototypeName, null, objectName, revision);
    }

    public static ILocalId getLocalIdWithContainerAndRevision(String prototypeName, ILocalId containerId,
            String objectName, String revision) {
        return new LocalId(prototypeName, containerId, objectName, revision);
    }

    public String getPrototypeName() {
        return prototypeName;
    }

    public String getObjectName() {
        return objectName;
    }

    public ILocalId getContainerId() {
        return containerId;
    }

    public String getRevision() {
        return revision;
    }

    /**
     * Needs a non-null object name: "*t1" is temporary, "t1" is not.
     */
    public boolean isTemporary() {
        return objectName.startsWith("*");
    }

    public ILocalId setRevision(String revision) {
        return new LocalId(prototypeName, containerId, objectName, revision);
    }

    public ILocalId removeRevision() {
        // With no revision there is nothing to drop, and returning this is equal by value to a
        // fresh copy.
        return revision == null ? this : new LocalId(prototypeName, containerId, objectName, null);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another LocalId can be equal, never a different ILocalId implementation. Prototype
        // and object names are compared directly, so they must be non-null; container and revision
        // may be null.
        if (!(obj instanceof LocalId)) {
            return false;
        }
        LocalId id = (LocalId) obj;
        return prototypeName.equals(id.prototypeName) && objectName.equals(id.objectName)
                && Objects.equals(containerId, id.containerId) && Objects.equals(revision, id.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prototypeName, containerId, objectName, revision);
    }

    @Override
    public String toString() {
        // Prototype Task, a container printing as Folder:root, object t1 and revision 5 give
        // Task:Folder:root#t1%5; with neither container nor revision it is just Task:t1.
        return prototypeName + ":" + (containerId == null ? "" : containerId + "#") + objectName
                + (revision == null ? "" : "%" + revision);
    }
}
