/*
 * Declares the constants for test runs: prototype name, directory and file names, and keys for
 * updated time, attachments, records, step results, comments and signatures. The class cannot be
 * instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class TestRunConstants
{
	public static final String CLASS_NAME = "TestRun";
	public static final String UPDATED = "updated";
    public static final String DIR_NAME = "testruns";
    public static final String ATTACHMENTS = "attachments";
    
    public static final String RECORDS = "records";
    public static final String TEST_STEP_RESULTS = "testStepResults";
    public static final String FILE_NAME = "testrun.xml";
    /**
     * The comments and workflowSignatures values match the reference names that CommentConstants
     * and WorkflowSignatureConstants use from a container.
     */
    public static final String COMMENTS = "comments";
    public static final String WORKFLOW_SIGNATURES = "workflowSignatures";

    private TestRunConstants()
    {
    }
}
