package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes and reads the values of a struct type in a form of its own.
 */
public interface IStructValueSerializer {

    /**
     * Reads the value of the field from its element.
     */
    Object deserializeValue(IObjectResolver resolver, IReferenceResolver refResolver, IContextId contextId,
            String featureName, Element value, IStructType type);

    /**
     * Writes the value of the object's field below the parent element and returns the written node.
     */
    Node serializeValue(IObjectResolver resolver, IObjectAccessor accessor, Element parent, IDataObject obj,
            IStructType type, Map value);

    /**
     * Whether the value counts as empty (and is not written).
     */
    boolean isNullValueOrEmptyCollection(Map<String, Object> value);
}
