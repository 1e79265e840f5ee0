package com.cydevia.core.util.types;

import java.util.Date;

/**
 * A time of day without a calendar day.
 */
public class TimeOnly {

    private final Date date;

    /**
     * The time of the given date; its day is not used.
     */
    public TimeOnly(Date date) {
        this.date = new Date(date.getTime());
    }

    /**
     * The time as a date.
     */
    public Date getDate() {
        return new Date(date.getTime());
    }
}
