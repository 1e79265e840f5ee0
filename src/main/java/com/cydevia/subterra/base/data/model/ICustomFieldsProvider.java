package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Gives the custom fields of the prototypes in a context. The fields can depend on the value of a
 * control field of the object (e.g. its type).
 */
public interface ICustomFieldsProvider {

    /**
     * The prototype field that selects the custom fields, or null.
     */
    String getControlField(String prototypeName);

    /**
     * The definition of the custom field; a default one for a field that is not defined.
     */
    ICustomField getCustomField(String id, String prototypeName, IContextId contextId, Object controlValue);

    boolean isCustomFieldDefined(String id, String prototypeName, IContextId contextId, Object controlValue);

    List<ICustomField> getDefinedCustomFields(String prototypeName, IContextId contextId, Object controlValue);
}
