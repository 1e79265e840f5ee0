/*
 * Declares the constants for wiki pages: prototype name, directory and file names, and field keys,
 * including type and linked pages. The class cannot be instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class WikiPageConstants
{
    public static final String CLASS_NAME = "WikiPage";
    
    /**
     * The leading underscore sets this directory apart from the "pages" directory of rich pages;
     * both use "page.xml" as the file name.
     */
    public static final String DIR_NAME = "_wiki";
    
    public static final String FILE_NAME = "page.xml";
    
    public static final String PAGENAME = "pageName";
    public static final String TITLE = "title";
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
    public static final String TYPE = "type";
    /**
     * This key and TYPE have no counterpart among the rich page constants.
     */
    public static final String LINKED_PAGES = "linkedPages";
    public static final String ATTACHMENTS = "attachments";

    private WikiPageConstants()
    {
    }
}
