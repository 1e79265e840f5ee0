/*
 * Names the UniqueObject prototype and its project and id keys.
 */
package com.cydevia.usdp.core.model.constants;

public class UniqueObjectConstants
{
    public static final String CLASS_NAME = "UniqueObject";
    
    public static final String PROJECT = "project";
    public static final String ID = "id";
}
