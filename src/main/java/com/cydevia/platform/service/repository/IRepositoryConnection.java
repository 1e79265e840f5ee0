package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A connection to the repository.
 */
public interface IRepositoryConnection {

    /**
     * The last revision in which the location (without a revision) changed.
     */
    String getLastRevision(ILocation location);
}
