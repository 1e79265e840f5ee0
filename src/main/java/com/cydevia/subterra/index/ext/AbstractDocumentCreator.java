package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.index.IObjectAccessor;

/**
 * Base of the index's document creators.
 */
public abstract class AbstractDocumentCreator {

    /**
     * The accessor the index currently reads objects through, or null when none is set.
     */
    public static IObjectAccessor actuallyUsedObjectAccessor;
}
