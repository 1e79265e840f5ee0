package com.cydevia.subterra.base.data.model;

/**
 * An enumeration type; its values are the ids of the options (strings).
 */
public interface IEnumType extends IType {

    /**
     * The id of the enumeration.
     */
    String getEnumId();
}
