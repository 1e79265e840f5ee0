package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

/**
 * Knows the contexts of the repository.
 */
public interface IContextManager {

    /**
     * The context with the given id.
     */
    IContext getContext(IContextId contextId) throws UnknownContextException;

    /**
     * The id of the context that contains the given one, or null for the global context.
     */
    IContextId getParentContextId(IContextId contextId);
}
