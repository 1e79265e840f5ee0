package com.cydevia.core.util.types;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A calendar day without a time, written as "yyyy-MM-dd" (e.g. "2024-01-15").
 */
public class DateOnly {

    private final LocalDate day;

    private DateOnly(LocalDate day) {
        this.day = day;
    }

    /**
     * Parses the "yyyy-MM-dd" form.
     *
     * @throws IllegalArgumentException if the text is not such a day
     */
    public static DateOnly valueOf(String s) {
        try {
            return new DateOnly(LocalDate.parse(s.trim()));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /**
     * The start of the day in the default time zone.
     */
    public Date getDate() {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateOnly && day.equals(((DateOnly) o).day);
    }

    @Override
    public int hashCode() {
        return day.hashCode();
    }

    /**
     * The "yyyy-MM-dd" form.
     */
    @Override
    public String toString() {
        return day.toString();
    }
}
