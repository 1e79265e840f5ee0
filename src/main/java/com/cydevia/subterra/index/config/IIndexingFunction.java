package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Computes the values that the index stores for a field of an object.
 */
public interface IIndexingFunction {

    String[] getIndexingData(IDataObject object, String fieldName, IFieldAttributes attribs);
}
