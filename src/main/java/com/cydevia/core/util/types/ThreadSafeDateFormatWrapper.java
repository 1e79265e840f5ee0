package com.cydevia.core.util.types;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * A date format that may be shared by threads: it formats and parses with the wrapped format, one
 * thread at a time.
 */
public class ThreadSafeDateFormatWrapper extends DateFormat {

    private final DateFormat format;

    public ThreadSafeDateFormatWrapper(DateFormat format) {
        this.format = format;
        // copies, so that the methods inherited from DateFormat work
        this.calendar = (Calendar) format.getCalendar().clone();
        this.numberFormat = (NumberFormat) format.getNumberFormat().clone();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        synchronized (format) {
            return format.format(date, toAppendTo, pos);
        }
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        synchronized (format) {
            return format.parse(source, pos);
        }
    }
}
