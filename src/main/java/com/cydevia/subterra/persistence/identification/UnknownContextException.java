package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.PersistenceException;

/**
 * Thrown when a context id names no known context.
 */
public class UnknownContextException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownContextException(IContextId contextId) {
        super("Unknown context: " + contextId);
    }
}
