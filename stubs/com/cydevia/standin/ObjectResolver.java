package com.cydevia.standin;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.EncapsulatedObjectid;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.ObjectId;

/**
 * Stands in for the engine's object resolver. An object URI is
 * "subterra:objects:&lt;cluster&gt;/&lt;context&gt;/&lt;Prototype&gt;:[&lt;container&gt;#]&lt;name&gt;[%rev]"
 * (see {@link EncapsulatedObjectid}), the same whichever form asks for it; a prototype URI is
 * "subterra:prototypes:&lt;Name&gt;", for any name.
 */
public class ObjectResolver implements IObjectResolver {

    static final String LOCATOR = "subterra";
    private static final String OBJECTS = "objects:";
    private static final String PROTOTYPES = "prototypes:";

    public IObjectId getObjectIdForSubterraURI(SubterraURI uri) {
        return uri != null && LOCATOR.equals(uri.getServiceLocator())
                ? EncapsulatedObjectid.parseObjectId(OBJECTS, uri.getServiceSpecificPart()) : null;
    }

    public SubterraURI getSubterraURIForObjectId(IObjectId objectId) {
        return SubterraURI.getSubterraURI(LOCATOR, new EncapsulatedObjectid(OBJECTS, objectId));
    }

    public SubterraURI getSubterraURIForObjectId(IObjectId objectId, IContextId contextId) {
        return getSubterraURIForObjectId(objectId);
    }

    public SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId) {
        return getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(contextId, localId));
    }

    public String getDataPrototypeNameForSubterraURI(SubterraURI uri) {
        return uri != null && LOCATOR.equals(uri.getServiceLocator()) && uri.getServiceSpecificPart().startsWith(PROTOTYPES)
                ? uri.getServiceSpecificPart().substring(PROTOTYPES.length()) : null;
    }

    public SubterraURI getSubterraURIForDataPrototypeName(String name) {
        return new SubterraURI(LOCATOR, PROTOTYPES + name);
    }
}
