package com.cydevia.standin;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.EncapsulatedObjectid;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

/**
 * Stands in for the engine's reference resolver. A reference is written as the object name
 * ("WI-1", "jdoe"), as "&lt;container&gt;#&lt;name&gt;" for a contained object ("WorkItem:WI-1#3"),
 * with "%rev" when it is pinned, and prefixed with "&lt;context&gt;$" when the object lives in
 * another context than the one it is read in ("P2$WI-2"; "$name" for the global context). Users
 * live in the global context.
 */
public class References implements IReferenceResolver {

    private final ObjectResolver resolver;

    public References(ObjectResolver resolver) {
        this.resolver = resolver;
    }

    public String serializeReference(SubterraURI uri, IContextId contextId) throws ParseException {
        if (uri == null) {
            return null;
        }
        IObjectId oid = resolver.getObjectIdForSubterraURI(uri);
        if (oid == null) {
            throw new ParseException("Not an object: " + uri);
        }
        // "<cluster>/<context>/<Prototype>:<reference>"
        String text = new EncapsulatedObjectid("", oid).toString();
        text = text.substring(text.indexOf('/', text.indexOf('/') + 1) + oid.getLocalId().getPrototypeName().length() + 2);
        IContextId ctx = oid.getContextId();
        String ctxName = ctx.getContextName();
        return ctx.equals(home(oid.getLocalId().getPrototypeName(), contextId)) ? text
                : (ctxName == null ? "" : ctxName) + "$" + text;
    }

    public SubterraURI deserializeReference(String ref, SubterraURI prototypeId, IContextId contextId)
            throws ParseException {
        String proto = resolver.getDataPrototypeNameForSubterraURI(prototypeId);
        if (ref == null || ref.trim().isEmpty() || proto == null) {
            throw new ParseException("Not a reference to " + prototypeId + ": " + ref);
        }
        ref = ref.trim();
        int ix = ref.indexOf('$');
        IContextId ctx = ix < 0 ? home(proto, contextId)
                : ContextId.getContextIdFromClusterAndContext(contextId.getClusterName(), ix == 0 ? null : ref.substring(0, ix));
        IObjectId oid = EncapsulatedObjectid.parseObjectId("", "//" + proto + ":" + ref.substring(ix + 1));
        return resolver.getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(ctx, oid.getLocalId()));
    }

    /**
     * The context a plain reference names an object of the prototype in.
     */
    private static IContextId home(String prototype, IContextId contextId) {
        return "User".equals(prototype) ? ContextId.getGlobalContextId(contextId.getClusterName()) : contextId;
    }
}
