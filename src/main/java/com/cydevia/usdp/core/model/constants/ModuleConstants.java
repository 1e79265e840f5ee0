/*
 * Declares the string constants for modules (documents): prototype name, file names, field keys,
 * and the keys for structure nodes and external work items. It also holds one boolean flag that is
 * read from a system property. A private constructor keeps the class from being instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class ModuleConstants
{
	public static final String CLASS_NAME = "Module";
    /**
     * There are two file names, old and new. Code that locates module files may have to check
     * both.
     */
    public static final String FILE_NAME_OLD = "module.xml";
    public static final String FILE_NAME_NEW = "document.xml";
    
    public static final String MODULENAME = "moduleName";
    public static final String LOCATION = "location";
    public static final String MODULELOCATION = "moduleLocation";
    public static final String MODULEABSOLUTELOCATION = "moduleAbsoluteLocation";
    public static final String MODULEFOLDER = "moduleFolder";
    public static final String ALLOWEDWITYPES = "allowedWITypes";
    public static final String STRUCTURELINKROLE = "structureLinkRole";
    public static final String ARELINKSFROMPARENTTOCHILD = "areLinksFromParentToChild";
    public static final String ROOTNODE = "rootNode";
    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String AUTHOR = "author";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String UPDATEDBY = "updatedBy";
    public static final String HOMEPAGECONTENT = "homePageContent";
    public static final String USESOUTLINENUMBERING = "usesOutlineNumbering";
    public static final String OUTLINENUMBERING = "outlineNumbering";
    public static final String OUTLINENUMBERINGDEF_PREFIX = "prefix";
    public static final String ATTACHMENTS = "attachments";
    public static final String COMMENTS = "comments";
    public static final String WORKFLOW_SIGNATURES = "workflowSignatures";
    
    /**
     * Boolean.getBoolean reads the system property once, when this class is initialized. It yields
     * true only if the property is set to "true" (case ignored); an absent property or any other
     * value gives false. Changing the property later has no effect.
     */
    public static final boolean OPTIMIZE_FOR_SPEED = Boolean.getBoolean("com.cydevia.modules.optimizeforspeed");
    /**
     * The SN_ keys hold the keys for structure node entries.
     */
    public static final String SN_SUSPECT = "suspect";
    public static final String SN_WORKITEM = "workItem";
    public static final String SN_EXTERNAL = "external";
    public static final String SN_FROZEN_REVISION = "frozenRevision";
    public static final String SN_CHILDREN = "children";
    public static final String SN_OUTLINENUMBER = "outlineNumber";
    /**
     * WI_EXTERNAL has the same value as SN_EXTERNAL, and WI_EXTERNAL_PROJECT equals PROJECT, so a
     * comparison on values cannot tell the two groups apart.
     */
    public static final String WI_EXTERNAL = "external";
    public static final String WI_EXTERNAL_PROJECT = "project";
    
    private ModuleConstants()
    {
    }
}
