package com.cydevia.subterra.base.data.model;

/**
 * The type of a field: primitive, enum, reference, list, struct or code.
 */
public interface IType {
}
