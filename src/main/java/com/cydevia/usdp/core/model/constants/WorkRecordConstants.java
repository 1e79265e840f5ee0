/*
 * Names the WorkRecord prototype and the keys for one time-booking record: its id, owning work
 * item and project, user, date, time spent, type and comment.
 */
package com.cydevia.usdp.core.model.constants;

public class WorkRecordConstants
{
    public static final String CLASS_NAME = "WorkRecord";

    public static final String ID = "id";
    public static final String WORK_ITEM = "workItem";
    public static final String PROJECT = "project";
    public static final String USER = "user";
    public static final String DATE = "date";
    public static final String TIME_SPENT = "timeSpent";
    public static final String TYPE = "type";
    public static final String COMMENT = "comment";
}
