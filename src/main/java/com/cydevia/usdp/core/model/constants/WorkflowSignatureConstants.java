/*
 * Names the workflow signature prototypes, the file prefix, the directory, and the owner and
 * container reference keys. It also answers whether a prototype name is one of the two concrete
 * signature kinds. CommentConstants keys its map on the same two class names.
 */
package com.cydevia.usdp.core.model.constants;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class WorkflowSignatureConstants
{
    @NotNull
    public static final String BASE_CLASS_NAME = "WorkflowSignature";

    @NotNull
    public static final String MODULE_CLASS_NAME = "DocumentWorkflowSignature";

    @NotNull
    public static final String TEST_RUN_CLASS_NAME = "TestRunWorkflowSignature";

    @NotNull
    public static final String FILENAME_PREFIX = "workflowsignature-";

    @NotNull
    public static final String DIR = "workflowsignatures";

    @NotNull
    public static final String WORKFLOW_OBJECT = "workflowObject";

    public static final String REFERENCE_FROM_CONTAINER = "workflowSignatures";

    /**
     * Arrays.asList gives a fixed-size list of the two concrete prototype names; BASE_CLASS_NAME
     * is not in it.
     */
    @NotNull
    private static final Collection<String> signaturePrototypes = Arrays.asList(MODULE_CLASS_NAME, TEST_RUN_CLASS_NAME);

    /**
     * An exact, case-sensitive match against the two names. "DocumentWorkflowSignature" returns
     * true, while "WorkflowSignature" and "Module" return false.
     */
    public static boolean isWorkflowSignaturePrototype(@NotNull String protoName)
    {
        return signaturePrototypes.contains(protoName);
    }
}
