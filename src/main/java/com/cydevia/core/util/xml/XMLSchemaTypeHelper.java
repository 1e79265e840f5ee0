package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Text forms of XML Schema types.
 */
public class XMLSchemaTypeHelper {

    /**
     * xsd:dateTime in local time without a zone, e.g. "2024-01-15T13:45:00.000" (the form that
     * Excel XML uses for DateTime cells). Safe for concurrent use.
     */
    public static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
}
