package com.cydevia.subterra.base.data.identification;

/**
 * An object id written as the service-specific part of a URI:
 * {@code prefix cluster "/" context "/" enc(localId) ["%" revision]}, where a null cluster or
 * context is empty and {@code enc(id) = prototype ":" [enc(container) "#"] name} (the revisions of
 * containers are not written). So the text of a contained object ends with "#name".
 */
public class EncapsulatedObjectid {

    private final String prefix;

    private final IObjectId objectId;

    public EncapsulatedObjectid(String prefix, IObjectId objectId) {
        this.prefix = prefix;
        this.objectId = objectId;
    }

    /**
     * Reads the object id back from the text written by {@link #toString()} with the prefix, or
     * null when the text does not start with the prefix.
     */
    public static IObjectId parseObjectId(String prefix, String text) {
        if (!text.startsWith(prefix)) {
            return null;
        }
        String s = text.substring(prefix.length());
        int ix1 = s.indexOf('/');
        int ix2 = s.indexOf('/', ix1 + 1);
        int ixRev = s.lastIndexOf('%');
        String rev = ixRev < 0 ? null : s.substring(ixRev + 1);
        ILocalId localId = decode(s.substring(ix2 + 1, ixRev < 0 ? s.length() : ixRev));
        IContextId contextId = ContextId.getContextIdFromClusterAndContext(emptyToNull(s.substring(0, ix1)),
                emptyToNull(s.substring(ix1 + 1, ix2)));
        return ObjectId.getCrossContextObjectId(contextId, localId.setRevision(rev));
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    private static String encode(ILocalId id) {
        String container = id.getContainerId() == null ? "" : encode(id.getContainerId()) + "#";
        return id.getPrototypeName() + ":" + container + id.getObjectName();
    }

    private static ILocalId decode(String s) {
        int ixProto = s.indexOf(':');
        int ixName = s.lastIndexOf('#');
        String proto = s.substring(0, ixProto);
        if (ixName < 0) {
            return LocalId.getLocalId(proto, s.substring(ixProto + 1));
        }
        return LocalId.getLocalIdWithContainer(proto, decode(s.substring(ixProto + 1, ixName)), s.substring(ixName + 1));
    }

    @Override
    public String toString() {
        IContextId ctx = objectId.getContextId();
        ILocalId lid = objectId.getLocalId();
        return prefix + (ctx.getClusterName() == null ? "" : ctx.getClusterName()) + "/"
                + (ctx.getContextName() == null ? "" : ctx.getContextName()) + "/" + encode(lid)
                + (lid.getRevision() == null ? "" : "%" + lid.getRevision());
    }
}
