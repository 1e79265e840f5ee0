package com.cydevia.subterra.base.data.model;

/**
 * A reference to an object; its values are object URIs.
 */
public interface IReferenceType extends IType {

    /**
     * The name of the prototype of the referenced objects.
     */
    String getPrototype();
}
