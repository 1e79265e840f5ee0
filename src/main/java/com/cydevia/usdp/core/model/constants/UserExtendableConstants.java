/*
 * Holds the UserExtendable prototype name.
 */
package com.cydevia.usdp.core.model.constants;

public class UserExtendableConstants
{
    public static final String CLASS_NAME = "UserExtendable";
}
