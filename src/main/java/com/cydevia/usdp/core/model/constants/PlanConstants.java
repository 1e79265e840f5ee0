/*
 * Names the Plan prototype, the directory and file name where plans are stored, and its update
 * keys; the class cannot be instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class PlanConstants
{
    public static final String CLASS_NAME = "Plan";
    
    /**
     * A relative path with forward-slash separators, nested under a dot-directory.
     */
    public static final String DIR_PATH = ".cydevia/planning/plans";
    
    public static final String FILE_NAME = "plan.xml";
    public static final String UPDATED = "updated";
    public static final String UPDATEDBY = "updatedBy";

    private PlanConstants()
    {
    }
}
