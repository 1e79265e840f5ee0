/*
 * Names the GroupUniqueObject prototype and its group entity key.
 */
package com.cydevia.usdp.core.model.constants;

public class GroupUniqueObjectConstants
{
    public static final String CLASS_NAME = "GroupUniqueObject";
    
    public static final String GROUP_ENTITY = "groupEntity";
}
