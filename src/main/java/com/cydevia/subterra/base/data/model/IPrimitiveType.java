package com.cydevia.subterra.base.data.model;

/**
 * A primitive type, named by the Java class of its values (String, Boolean, Date, Text ...).
 */
public interface IPrimitiveType extends IType {

    String getTypeName();
}
