/*
 * Declares the constants for rich pages: prototype name, file and directory names, and field keys.
 * The class cannot be instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class RichPageConstants
{
    public static final String CLASS_NAME = "RichPage";
    
    /**
     * Same value as WikiPageConstants.FILE_NAME, so the file name alone does not tell a rich page
     * from a wiki page; their directory names differ.
     */
    public static final String FILE_NAME = "page.xml";
    
    public static final String PAGENAME = "pageName";
    public static final String LOCATION = "location";
    public static final String PAGELOCATION = "pageLocation";
    public static final String SPACEID = "spaceId";
    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String AUTHOR = "author";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String UPDATEDBY = "updatedBy";
    public static final String HOMEPAGECONTENT = "homePageContent";
    public static final String ATTACHMENTS = "attachments";
    
    /**
     * Rich pages use "pages", while wiki pages use "_wiki".
     */
    public static final String DIR_NAME = "pages";

    private RichPageConstants()
    {
    }
}
