/*
 * Declares the Project prototype name, the project file name, the project field keys, and a
 * default tracker prefix.
 */
package com.cydevia.usdp.core.model.constants;

public class ProjectConstants
{
    public static final String CLASS_NAME = "Project";
    
    public static final String FILE_NAME = "cydevia-project.xml";
    
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String START = "start";
    public static final String FINISH = "finish";
    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String URL = "url";
    public static final String LEAD = "lead";
    public static final String ACTIVE = "active";
    public static final String TRACKER_PREFIX = "trackerPrefix";
    /**
     * Unlike the key strings above, this is a value: "WI" is the prefix applied when no
     * trackerPrefix is given.
     */
    public static final String DEFAULT_TRACKER_PREFIX = "WI";
}
