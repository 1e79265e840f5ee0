package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * The repository's files, addressed by absolute locations.
 */
public interface IFileStorage {

    InputStream getContent(ILocation location) throws PersistenceException;

    void setContent(ILocation location, InputStream content) throws PersistenceException;

    /**
     * As {@link #setContent(ILocation, InputStream)}; locExists tells whether the file already
     * exists (null: unknown).
     */
    void setContent(ILocation location, InputStream content, Boolean locExists) throws PersistenceException;

    void setCustomProperty(ILocation location, String name, String value) throws PersistenceException;

    Map<String, String> getCustomProperties(ILocation location) throws PersistenceException;

    IResourceProperties getResourceProperties(ILocation location) throws PersistenceException;

    /**
     * The absolute locations of the children of a folder (all descendants when recursive); empty
     * when the folder does not exist.
     */
    Collection<ILocation> getSubLocations(ILocation location, boolean recursive) throws PersistenceException;
}
