package com.cydevia.subterra.base.data.model;

/**
 * A primitive type, equal to any primitive type of the same type name.
 */
public final class PrimitiveType implements IPrimitiveType {

    private final String typeName;

    public PrimitiveType(Class<?> valueClass) {
        this.typeName = valueClass.getName();
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IPrimitiveType && typeName.equals(((IPrimitiveType) obj).getTypeName());
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }

    @Override
    public String toString() {
        return typeName;
    }
}
