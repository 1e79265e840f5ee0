package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.impl.DBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Creates, copies, fills and merges data objects ({@link DataObject}s), gives the field types of
 * prototypes, and reaches the revision and location extensions of an object.
 */
public final class DataObjectUtils {

    /**
     * The type of a field together with the prototype that declares it.
     */
    public static class TypeWithPrototype {

        private final IType type;

        private final IDataPrototype prototype;

        public TypeWithPrototype(IType type, IDataPrototype prototype) {
            this.type = type;
            this.prototype = prototype;
        }

        public IType getType() {
            return type;
        }

        /**
         * The prototype that declares the field.
         */
        public IDataPrototype getPrototype() {
            return prototype;
        }
    }

    private DataObjectUtils() {
    }

    /**
     * A new object of the prototype, without id and values.
     */
    public static IDataObject createDataObject(SubterraURI prototypeId) {
        return new DataObject(prototypeId);
    }

    /**
     * A new object of the prototype, without id, with the given values.
     */
    public static IDataObject createDataObject(SubterraURI prototypeId, Map values) {
        IDataObject obj = new DataObject(prototypeId);
        for (Object e : values.entrySet()) {
            obj.setValue((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
        return obj;
    }

    /**
     * A deep copy: id, prototype, values, custom values with their incompatible definitions and
     * the extensions; lists, sets, maps, dates and nested objects are copied.
     */
    public static IDataObject cloneDataObject(IDataObject obj) {
        DataObject copy = new DataObject(obj.getPrototype());
        copy.setId(obj.getId());
        for (String key : obj.getKeySet()) {
            copy.setValue(key, cloneValue(obj.getValue(key)));
        }
        for (String key : obj.getCustomKeySet()) {
            copy.setCustomValue(key, cloneValue(obj.getCustomValue(key)), obj.getIncompatibleCustomField(key));
        }
        if (obj instanceof DataObject) {
            copy.revision = ((DataObject) obj).revision;
            copy.location = ((DataObject) obj).location;
            copy.idFieldFromId = ((DataObject) obj).idFieldFromId;
        }
        return copy;
    }

    private static Object cloneValue(Object value) {
        if (value instanceof IDataObject) {
            return cloneDataObject((IDataObject) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), cloneValue(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            Collection<Object> coll = value instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                coll.add(cloneValue(item));
            }
            return coll;
        }
        return value instanceof Date ? ((Date) value).clone() : value;
    }

    /**
     * Gives every list field of the object's prototype that has no value an empty list.
     */
    public static void fillEmptyDataObject(IDataObject obj, IObjectResolver resolver, IDataPrototypeProvider provider) {
        for (Map.Entry<String, TypeWithPrototype> e : getDataTypes(obj, resolver, provider).entrySet()) {
            if (e.getValue().getType() instanceof IListType && obj.getValue(e.getKey()) == null) {
                obj.setValue(e.getKey(), new ArrayList<Object>());
            }
        }
    }

    /**
     * The fields of the prototype, inherited ones included, with their types and declaring
     * prototypes (a field declared again in a sub prototype counts as the sub prototype's).
     */
    public static Map<String, TypeWithPrototype> getDataTypes(IDataPrototype prototype, IObjectResolver resolver,
            IDataPrototypeProvider provider) {
        Map<String, TypeWithPrototype> types = new LinkedHashMap<String, TypeWithPrototype>();
        for (IDataPrototype p = prototype; p != null; p = getSuperPrototype(p, resolver, provider)) {
            for (String key : p.getKeyNames()) {
                types.putIfAbsent(key, new TypeWithPrototype(p.getKeyType(key), p));
            }
        }
        return types;
    }

    /**
     * The fields of the object's prototype (none when the provider does not know it).
     */
    public static Map<String, TypeWithPrototype> getDataTypes(IDataObject obj, IObjectResolver resolver,
            IDataPrototypeProvider provider) {
        return getDataTypes(getPrototype(obj, resolver, provider), resolver, provider);
    }

    private static IDataPrototype getPrototype(IDataObject obj, IObjectResolver resolver, IDataPrototypeProvider provider) {
        return provider.getDataPrototype(resolver.getDataPrototypeNameForSubterraURI(obj.getPrototype()));
    }

    private static IDataPrototype getSuperPrototype(IDataPrototype p, IObjectResolver resolver, IDataPrototypeProvider provider) {
        SubterraURI superId = p.getSuperPrototypeId();
        return superId == null ? null : provider.getDataPrototype(resolver.getDataPrototypeNameForSubterraURI(superId));
    }

    /**
     * Whether the prototype is the super prototype or extends it; false when either is null.
     */
    public static boolean isSubtypeOf(IDataPrototype prototype, IDataPrototype superPrototype,
            IDataPrototypeProvider provider, IObjectResolver resolver) {
        if (superPrototype == null) {
            return false;
        }
        for (IDataPrototype p = prototype; p != null; p = getSuperPrototype(p, resolver, provider)) {
            if (p.getName().equals(superPrototype.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the values and custom values of from into to; true when that changed to.
     */
    public static boolean mergeDataObjects(IDataObject from, IDataObject to) {
        boolean changed = false;
        for (String key : from.getKeySet()) {
            Object value = from.getValue(key);
            if (!Objects.equals(value, to.getValue(key)) || !to.getKeySet().contains(key)) {
                to.setValue(key, cloneValue(value));
                changed = true;
            }
        }
        for (String key : from.getCustomKeySet()) {
            Object value = from.getCustomValue(key);
            if (!Objects.equals(value, to.getCustomValue(key)) || !to.getCustomKeySet().contains(key)) {
                to.setCustomValue(key, cloneValue(value), from.getIncompatibleCustomField(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets the object's id to exactly the URI. When the object's prototype has an "id" field, that
     * field gets the object name (see {@link #removeDataObjectIdExtendedFields(IDataObject)}).
     */
    public static void setDataObjectId(IDataObject obj, SubterraURI uri, IObjectResolver resolver,
            IDataPrototypeProvider provider) {
        DataObject dataObj = (DataObject) obj;
        dataObj.setId(uri);
        IObjectId objId = uri == null ? null : resolver.getObjectIdForSubterraURI(uri);
        if (objId != null && getDataTypes(obj, resolver, provider).containsKey("id")) {
            dataObj.setValue("id", objId.getLocalId().getObjectName());
            dataObj.idFieldFromId = true;
        }
    }

    /**
     * Removes the fields that {@link #setDataObjectId} derived from the id.
     */
    public static void removeDataObjectIdExtendedFields(IDataObject obj) {
        DataObject dataObj = (DataObject) obj;
        if (dataObj.idFieldFromId) {
            dataObj.removeKey("id");
            dataObj.idFieldFromId = false;
        }
    }

    /**
     * The revision extension of the object. Its sticky id is the id with the revision, made by the
     * resolver, or from the URI text when the resolver is null.
     */
    public static IVersionedDataObject getVersionedDataObjectExtension(final IDataObject obj,
            final IObjectResolver resolver) {
        final DataObject dataObj = (DataObject) obj;
        return new IVersionedDataObject() {
            public void setRevision(String revision) {
                dataObj.revision = revision;
            }

            public SubterraURI getStickyId() {
                IObjectId objId = resolver == null ? null : resolver.getObjectIdForSubterraURI(dataObj.getId());
                if (objId == null) {
                    return DBHelper.setRevision(resolver, dataObj.getId(), dataObj.revision);
                }
                return resolver.getSubterraURIForObjectId(objId.setLocalId(objId.getLocalId().setRevision(dataObj.revision)));
            }
        };
    }

    public static void removeVersionedDataObjectExtension(IDataObject obj, IObjectResolver resolver) {
        ((DataObject) obj).revision = null;
    }

    /**
     * The location extension of the object.
     */
    public static ILocatedDataObject getLocatedDataObjectExtension(IDataObject obj) {
        final DataObject dataObj = (DataObject) obj;
        return new ILocatedDataObject() {
            public ILocation getLocation() {
                return dataObj.location;
            }

            public void setLocation(ILocation location) {
                dataObj.location = location;
            }
        };
    }

    public static void removeLocatedDataObjectExtension(IDataObject obj) {
        ((DataObject) obj).location = null;
    }
}
