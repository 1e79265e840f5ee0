/*
 * Holds the test case and iteration keys for test records; the class cannot be instantiated.
 */
package com.cydevia.usdp.core.model.constants;

public class TestRecordContants
{
    public static final String TEST_CASE = "testCase";
    public static final String ITERATION = "iteration";

    private TestRecordContants()
    {
    }
}
