package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

/**
 * A context (the global one, a project or a project group) of the repository.
 */
public interface IContext {

    IContextId getId();

    /**
     * The absolute location of the context's root folder.
     */
    ILocation getLocation();

    /**
     * The URI of the object that stands for the context (a project's Project object).
     */
    SubterraURI getSubterraURI();
}
