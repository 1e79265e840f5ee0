package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object held in maps. Setting a value (null included) on an existing key does not change the
 * key set, so values can be replaced while the keys are iterated. The revision and location
 * extensions (see {@link DataObjectUtils}) are kept beside the values.
 */
public class DataObject implements IDataObject {

    private final SubterraURI prototype;

    private SubterraURI id;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private final Map<String, Object> customValues = new LinkedHashMap<String, Object>();

    private final Map<String, ICustomField> incompatibleFields = new LinkedHashMap<String, ICustomField>();

    /** Revision extension, null when absent. */
    String revision;

    /** Location extension, null when absent. */
    ILocation location;

    /** Whether the "id" value was set from the id by DataObjectUtils.setDataObjectId. */
    boolean idFieldFromId;

    public DataObject(SubterraURI prototype) {
        this.prototype = prototype;
    }

    public SubterraURI getId() {
        return id;
    }

    public void setId(SubterraURI id) {
        this.id = id;
    }

    public SubterraURI getPrototype() {
        return prototype;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public void removeKey(String key) {
        values.remove(key);
    }

    public Set<String> getKeySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Set<String> getCustomKeySet() {
        return Collections.unmodifiableSet(customValues.keySet());
    }

    public Object getCustomValue(String key) {
        return customValues.get(key);
    }

    public void setCustomValue(String key, Object value) {
        setCustomValue(key, value, null);
    }

    public void setCustomValue(String key, Object value, ICustomField incompatibleField) {
        customValues.put(key, value);
        if (incompatibleField == null) {
            incompatibleFields.remove(key);
        } else {
            incompatibleFields.put(key, incompatibleField);
        }
    }

    public Set<String> getIncompatibleCustomKeySet() {
        return Collections.unmodifiableSet(incompatibleFields.keySet());
    }

    public ICustomField getIncompatibleCustomField(String key) {
        return incompatibleFields.get(key);
    }

    public Object getIncompatibleCustomValue(String key) {
        return incompatibleFields.containsKey(key) ? customValues.get(key) : null;
    }

    @Override
    public String toString() {
        return "DataObject[id=" + id + ", prototype=" + prototype + ", values=" + values + ", custom=" + customValues + "]";
    }
}
