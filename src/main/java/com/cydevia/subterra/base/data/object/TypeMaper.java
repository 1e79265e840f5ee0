package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.model.EnumType;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.PrimitiveType;
import com.cydevia.subterra.base.data.model.ReferenceType;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the types of custom fields to the labels written in the files and back: "string", "text",
 * "boolean", "integer", "float", "date", "date-only", "duration", "enum:&lt;id&gt;" and
 * "ref:&lt;prototype&gt;".
 */
public final class TypeMaper {

    public static final IPrimitiveType STRING = new PrimitiveType(String.class);

    private static final TypeMaper INSTANCE = new TypeMaper();

    private final Map<String, IPrimitiveType> primitives = new LinkedHashMap<String, IPrimitiveType>();

    private TypeMaper() {
        primitives.put("string", STRING);
        primitives.put("text", new PrimitiveType(Text.class));
        primitives.put("boolean", new PrimitiveType(Boolean.class));
        primitives.put("integer", new PrimitiveType(Integer.class));
        primitives.put("float", new PrimitiveType(Float.class));
        primitives.put("date", new PrimitiveType(Date.class));
        primitives.put("date-only", new PrimitiveType(DateOnly.class));
        primitives.put("duration", new PrimitiveType(DurationTime.class));
    }

    public static TypeMaper getInstance() {
        return INSTANCE;
    }

    /**
     * The type with the label, or null for an empty or unknown label.
     */
    public IType getType(String label) {
        if (label == null) {
            return null;
        }
        if (label.startsWith("enum:")) {
            return new EnumType(label.substring(5));
        }
        if (label.startsWith("ref:")) {
            return new ReferenceType(label.substring(4));
        }
        return primitives.get(label);
    }

    /**
     * The label of the type (of a multi field's list type, that of its items); IllegalArgumentException
     * for a type without one.
     */
    public String getTypeLabel(IType type) {
        if (type instanceof IListType) {
            return getTypeLabel(((IListType) type).getItemType());
        }
        if (type instanceof IEnumType) {
            return "enum:" + ((IEnumType) type).getEnumId();
        }
        if (type instanceof IReferenceType) {
            return "ref:" + ((IReferenceType) type).getPrototype();
        }
        for (Map.Entry<String, IPrimitiveType> e : primitives.entrySet()) {
            if (e.getValue().equals(type)) {
                return e.getKey();
            }
        }
        throw new IllegalArgumentException("No label for type " + type);
    }
}
