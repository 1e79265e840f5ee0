/*
 * Immutable enumeration type whose equality and hash both come from the enumeration id alone, so
 * that id must be non-null.
 */
package com.cydevia.subterra.base.data.model;

/**
 * An enumeration type, compared by its enumeration id.
 */
public final class EnumType implements IEnumType {

    private final String enumId;

    public EnumType(String enumId) {
        this.enumId = enumId;
    }

    public String getEnumId() {
        return enumId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EnumType && enumId.equals(((EnumType) obj).enumId);
    }

    @Override
    public int hashCode() {
        return enumId.hashCode();
    }

    @Override
    public String toString() {
        // Matches the enum: label form that TypeMaper reads.
        return "enum:" + enumId;
    }
}
