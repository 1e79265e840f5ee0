package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Computes the fields of an object that are derived from other data and are not stored.
 */
public interface IDerivedFieldsProvider {

    /**
     * Sets the derived fields of the object.
     */
    void setDerivedFields(IObjectId objectId, IDataObject obj);

    /**
     * Removes the derived fields from the object.
     */
    void removeDerivedFields(IObjectId objectId, IDataObject obj);
}
