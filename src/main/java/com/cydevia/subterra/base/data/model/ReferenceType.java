/*
 * Immutable reference type identified only by the referenced prototype's name, which equals and
 * hashCode both use, so it must be non-null.
 */
package com.cydevia.subterra.base.data.model;

/**
 * A reference type, compared by the name of the referenced prototype.
 */
public final class ReferenceType implements IReferenceType {

    private final String prototype;

    public ReferenceType(String prototype) {
        this.prototype = prototype;
    }

    public String getPrototype() {
        return prototype;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ReferenceType && prototype.equals(((ReferenceType) obj).prototype);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode();
    }

    @Override
    public String toString() {
        // Prototype Task gives ref:Task, the label form TypeMaper.getType parses back.
        return "ref:" + prototype;
    }
}
