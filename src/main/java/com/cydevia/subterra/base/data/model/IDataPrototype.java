package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.SubterraURI;

import java.util.Collection;

/**
 * A prototype (object type): its name, URI, fields and the prototype it extends.
 */
public interface IDataPrototype {

    SubterraURI getId();

    String getName();

    /**
     * The names of the fields this prototype declares itself.
     */
    Collection<String> getKeyNames();

    /**
     * The type of a field this prototype declares or inherits, or null.
     */
    IType getKeyType(String key);

    /**
     * The URI of the prototype this one extends, or null.
     */
    SubterraURI getSuperPrototypeId();
}
