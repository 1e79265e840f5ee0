package com.cydevia.subterra.base.data.model;

/**
 * A code (script) type; its values are texts.
 */
public interface ICodeType extends IType {
}
