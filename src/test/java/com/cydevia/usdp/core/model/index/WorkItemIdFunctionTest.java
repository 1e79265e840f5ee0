/*
 * Checks the work item id index function on a created work item: the id field and its sort variant
 * both split an id like "WI-12" into prefix and number.
 */
package com.cydevia.usdp.core.model.index;

import static org.junit.Assert.assertArrayEquals;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.junit.Test;

/**
 * The index splits an id value into its parts.
 */
public class WorkItemIdFunctionTest {

    @Test
    public void splitsAnIdIntoItsParts() {
        IDataObject wi = DataObjectUtils.createDataObject(new SubterraURI("subterra", "prototypes:WorkItem"));
        wi.setValue("id", "WI-12");
        WorkItemIdFunction function = new WorkItemIdFunction();
        assertArrayEquals(new String[] {"WI", "12"}, function.getIndexingData(wi, "id", null));
        assertArrayEquals(new String[] {"WI", "12"}, function.getIndexingData(wi, "id.sort", null));
        // A field other than the id yields an empty array rather than null.
        assertArrayEquals(new String[0], function.getIndexingData(wi, "title", null));
    }
}
