package com.cydevia.subterra.persistence.serialization;

import com.cydevia.subterra.base.data.object.ParseException;

/**
 * Converts primitive values (strings, numbers, booleans, dates, durations, texts) to text and back.
 */
public interface IPrimitiveValueSerializer {

    String serializeValue(Object value);

    /**
     * Reads a value of the type with the given Java class name.
     */
    Object deserializeValue(String str, String typeName) throws ParseException;

    /**
     * Reads a value of the given class.
     */
    Object deserializeValue(String str, Class type) throws ParseException;
}
