package com.cydevia.subterra.base.data.model;

/**
 * The definition of a custom field: id, display name, type and whether it holds several values.
 */
public interface ICustomField {

    String getId();

    String getName();

    IType getType();

    boolean isMulti();
}
