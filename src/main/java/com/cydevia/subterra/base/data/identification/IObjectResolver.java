package com.cydevia.subterra.base.data.identification;

import com.cydevia.subterra.base.SubterraURI;

/**
 * Maps object ids and prototype names to URIs and back.
 */
public interface IObjectResolver {

    /**
     * The id of the object with the URI, or null for a URI that names no object.
     */
    IObjectId getObjectIdForSubterraURI(SubterraURI uri);

    SubterraURI getSubterraURIForObjectId(IObjectId objectId);

    /**
     * The URI of the object as seen from the given context; equal to
     * {@link #getSubterraURIForObjectId(IObjectId)}.
     */
    SubterraURI getSubterraURIForObjectId(IObjectId objectId, IContextId contextId);

    /**
     * The URI of the object with the local id in the context.
     */
    SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId);

    String getDataPrototypeNameForSubterraURI(SubterraURI uri);

    SubterraURI getSubterraURIForDataPrototypeName(String name);
}
