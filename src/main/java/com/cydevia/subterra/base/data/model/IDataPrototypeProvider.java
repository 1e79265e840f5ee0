package com.cydevia.subterra.base.data.model;

/**
 * Gives the prototypes by name.
 */
public interface IDataPrototypeProvider {

    /**
     * The prototype with the name, or null when there is none.
     */
    IDataPrototype getDataPrototype(String name);
}
