package com.cydevia.standin;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.net.URI;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for the engine's primitive value serializer: the text forms of values in the files.
 * A date is written "yyyy-MM-dd HH:mm:ss.SSS Z" and read also without the zone, the millis, the
 * seconds or the time; DateOnly is "yyyy-MM-dd", DurationTime "1d 2h 30m", a Text its content
 * (read back as a String, which the documents wrap with its text type). Blank text is no value,
 * except for strings; a type it does not know gives a ParseException.
 */
public class Values implements IPrimitiveValueSerializer {

    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS Z", "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    public String serializeValue(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
        }
        return value instanceof Text ? ((Text) value).getContent() : value == null ? null : value.toString();
    }

    public Object deserializeValue(String str, String typeName) throws ParseException {
        try {
            return deserializeValue(str, Class.forName(typeName));
        } catch (ClassNotFoundException e) {
            throw new ParseException("Unknown type " + typeName, e);
        }
    }

    public Object deserializeValue(String str, Class type) throws ParseException {
        if (str == null || (str.trim().isEmpty() && type != String.class && type != Text.class)) {
            return null;
        }
        String s = str.trim();
        try {
            if (type == String.class || type == Text.class) {
                return str;
            } else if (type == Boolean.class && (s.equals("true") || s.equals("false"))) {
                return Boolean.valueOf(s);
            } else if (type == Integer.class) {
                return Integer.valueOf(s);
            } else if (type == Long.class) {
                return Long.valueOf(s);
            } else if (type == Float.class) {
                return Float.valueOf(s);
            } else if (type == Double.class) {
                return Double.valueOf(s);
            } else if (type == Date.class) {
                for (String format : DATE_FORMATS) {
                    ParsePosition pos = new ParsePosition(0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                    dateFormat.setLenient(false);
                    Date date = dateFormat.parse(s, pos);
                    if (date != null && pos.getIndex() == s.length()) {
                        return date;
                    }
                }
            } else if (type == DateOnly.class) {
                return DateOnly.valueOf(s);
            } else if (type == DurationTime.class) {
                return DurationTime.valueOf(s);
            } else if (type == URL.class) {
                return new URL(s);
            } else if (type == URI.class) {
                return new URI(s);
            }
        } catch (Exception e) {
            throw new ParseException("Not a " + type.getName() + ": " + str, e);
        }
        throw new ParseException("Cannot read a " + type.getName() + " from: " + str);
    }
}
