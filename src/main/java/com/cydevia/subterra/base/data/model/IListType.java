package com.cydevia.subterra.base.data.model;

/**
 * A list type; its values are java.util.List.
 */
public interface IListType extends IType {

    IType getItemType();
}
