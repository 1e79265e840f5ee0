/*
 * Signals that an id or described object matches nothing known; the id form puts the id's string
 * form after a fixed prefix.
 */
package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.persistence.PersistenceException;

/**
 * Thrown when an id names no known object.
 */
public class UnknownObjectException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownObjectException(ILocalId localId) {
        super("Unknown object: " + localId);
    }

    public UnknownObjectException(String message) {
        super(message);
    }
}
