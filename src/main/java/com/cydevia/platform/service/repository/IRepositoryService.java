package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * Access to the repository that holds the files.
 */
public interface IRepositoryService {

    /**
     * A connection for reading at the location.
     */
    IRepositoryConnection getReadOnlyConnection(ILocation location);
}
