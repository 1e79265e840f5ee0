package com.cydevia.subterra.base.data.model;

import java.util.Collection;

/**
 * A struct type; its values are maps from key names to values.
 */
public interface IStructType extends IType {

    Collection<String> getKeyNames();

    IType getKeyType(String key);

    /**
     * The serializer of the struct's values, or null for the generic form.
     */
    IStructValueSerializer getSerializer();
}
