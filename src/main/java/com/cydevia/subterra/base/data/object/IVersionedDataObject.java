package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

/**
 * The revision extension of an object: the revision it was read in.
 */
public interface IVersionedDataObject {

    /**
     * Sets the revision (null: the current one).
     */
    void setRevision(String revision);

    /**
     * The object's id pinned to its revision.
     */
    SubterraURI getStickyId();
}
