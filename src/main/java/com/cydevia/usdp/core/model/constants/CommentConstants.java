/*
 * Declares the string constants for comments and maps a container prototype name to the matching
 * comment prototype name. The map is filled once when the class is initialized and is only read
 * afterwards by getCommentPrototype, which rejects any container that has no comment prototype.
 */
package com.cydevia.usdp.core.model.constants;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CommentConstants
{
    public static final String BASE_CLASS_NAME = "CommentBase";
    public static final String CLASS_NAME = "Comment";
    
    public static final String MODULE_CLASS_NAME = "ModuleComment";
    public static final String TEST_RUN_CLASS_NAME = "TestRunComment";
    
    /**
     * These two strings form a prefix and an extension pair for comment file names.
     */
    public static final String FILE_NAME_PREFIX = "comment-";
    public static final String FILE_NAME_EXTENSION = ".xml";

    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String AUTHOR = "author";
    public static final String MASTER_COMMENT = "masterComment";
    public static final String SUBCOMMENT = "subcomment";
    public static final String WORK_ITEM = "workItem";
    public static final String MODULE = "module";
    public static final String TEST_RUN = "testRun";
    public static final String TEXT = "text";
    public static final String TEXT_TYPE = "textType";
    public static final String CREATED = "created";

    /**
     * Parent and child keys link a reply to its thread, alongside the master-comment and
     * subcomment keys above.
     */
    public static final String PARENT_COMMENT = "parentComment";
    public static final String CHILD_COMMENTS = "childComments";
    
    public static final String REFERENCE_FROM_CONTAINER = "comments";
    
    /**
     * Keyed by the workflow signature prototype names, not by the Module or TestRun class names.
     * The map is private and is never changed after the static block below, so its two entries are
     * fixed.
     */
    private static final Map<String, String> protoMap = new HashMap<>();
    static
    {
        protoMap.put(WorkflowSignatureConstants.MODULE_CLASS_NAME, MODULE_CLASS_NAME);
        protoMap.put(WorkflowSignatureConstants.TEST_RUN_CLASS_NAME, TEST_RUN_CLASS_NAME);
    }

    /**
     * Looks up the comment prototype for a container prototype name. For example,
     * "DocumentWorkflowSignature" yields "ModuleComment" and "TestRunWorkflowSignature" yields
     * "TestRunComment". Any other name, including "Module", gets a null from the map and makes the
     * method throw IllegalArgumentException. So the result is never null.
     */
    @NotNull
    public static String getCommentPrototype(@NotNull String containerPrototype)
    {
        String proto = protoMap.get(containerPrototype);
        if(proto == null)
        {
            throw new IllegalArgumentException("containerPrototype is not a prototype with comment references: "
                    + containerPrototype);
        }
        return proto;
    }
}
