package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Set;

/**
 * An object: its id and prototype URIs, the values of its fields and of its custom fields. A custom
 * value can carry the definition it was read with when that does not fit the configured one
 * (an incompatible custom field).
 */
public interface IDataObject {

    /**
     * The object's URI, or null for an object without id.
     */
    SubterraURI getId();

    /**
     * The URI of the object's prototype.
     */
    SubterraURI getPrototype();

    Object getValue(String key);

    void setValue(String key, Object value);

    void removeKey(String key);

    Set<String> getKeySet();

    Set<String> getCustomKeySet();

    Object getCustomValue(String key);

    /**
     * Sets a custom value that fits the configured definition.
     */
    void setCustomValue(String key, Object value);

    /**
     * Sets a custom value; incompatibleField is the definition it was read with when it does not
     * fit the configured one, else null.
     */
    void setCustomValue(String key, Object value, ICustomField incompatibleField);

    /**
     * The custom keys whose values carry an incompatible definition.
     */
    Set<String> getIncompatibleCustomKeySet();

    ICustomField getIncompatibleCustomField(String key);

    /**
     * The value of an incompatible custom field, or null when the key is not incompatible.
     */
    Object getIncompatibleCustomValue(String key);
}
