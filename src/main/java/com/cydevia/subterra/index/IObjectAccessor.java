package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

/**
 * Reads objects by URI, possibly from a cache.
 */
public interface IObjectAccessor {

    IDataObject getObject(SubterraURI uri);

    /**
     * The objects with the given URIs, in the same order.
     */
    List getObjects(List uris);
}
