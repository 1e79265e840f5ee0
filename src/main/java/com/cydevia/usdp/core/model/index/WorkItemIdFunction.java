/*
 * Builds index terms for a field by reading the object's value under the field name's part before
 * the first dot, then splitting a string value at each '-'; other values give no terms.
 */
package com.cydevia.usdp.core.model.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class WorkItemIdFunction implements IIndexingFunction {
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName,
            @NotNull IFieldAttributes attribs) {
        String[] dotNames = fieldName.split("\\.");
        if (dotNames.length > 0) {
            fieldName = dotNames[0];
        }
        Object value = object.getValue(fieldName);
        if (value instanceof String) {
            String serialized = (String) value;
            // For example, "PRJ-42" yields {"PRJ", "42"}, while a value without '-' yields just
            // itself.
            return serialized.split(String.valueOf('-'));
        }

        return new String[0];
    }
}
