package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;

/**
 * Gives the engine's objects by URI.
 */
public interface IDataObjectProvider {

    /**
     * Loads the objects with the given URIs; unknown URIs are left out.
     */
    Collection<IDataObject> getObjects(Collection<SubterraURI> uris) throws PersistenceException;
}
