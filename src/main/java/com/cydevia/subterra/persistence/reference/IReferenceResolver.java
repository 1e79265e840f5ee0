package com.cydevia.subterra.persistence.reference;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.ParseException;

/**
 * Converts references between object URIs and the text written in the files.
 */
public interface IReferenceResolver {

    /**
     * The text of a reference to the object, as written in the given context.
     */
    String serializeReference(SubterraURI uri, IContextId contextId) throws ParseException;

    /**
     * The URI of the object of the given prototype that the text, read in the given context,
     * refers to.
     */
    SubterraURI deserializeReference(String ref, SubterraURI prototypeId, IContextId contextId)
            throws ParseException;
}
