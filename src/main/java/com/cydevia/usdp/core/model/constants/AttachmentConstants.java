/*
 * Declares the string constants for attachment objects: one prototype class name per owning kind
 * (work item, module, rich page, wiki page, test run), field key strings including one key per
 * possible owner, and a property name for auth properties.
 */
package com.cydevia.usdp.core.model.constants;

public class AttachmentConstants
{
	/**
	 * Each owner kind has its own prototype name, so code that picks an attachment prototype must
	 * choose among these five strings rather than using CLASS_NAME alone.
	 */
	public static final String CLASS_NAME = "Attachment";
	public static final String MODULE_CLASS_NAME = "ModuleAttachment";
    public static final String RICH_PAGE_CLASS_NAME = "RichPageAttachment";
    public static final String WIKI_PAGE_CLASS_NAME = "WikiPageAttachment";
    public static final String TEST_RUN_CLASS_NAME = "TestRunAttachment";
    
    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String WORK_ITEM = "workItem";
    public static final String MODULE = "module";
    public static final String WIKI_PAGE = "wikiPage";
    public static final String RICH_PAGE = "richPage";
    public static final String TEST_RUN = "testRun";
    public static final String FILE_NAME = "fileName";
    public static final String UPDATED = "updated";
    public static final String AUTHOR = "author";
    public static final String LENGTH = "length";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String CONTENT = "content";
    
    public static final String AUTH_PROPERTY_NAME = "auth-properties";
    
}
