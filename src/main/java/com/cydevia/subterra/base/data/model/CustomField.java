package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.object.TypeMaper;

import org.w3c.dom.Element;

/**
 * A custom field definition.
 */
public final class CustomField implements ICustomField {

    private final String id;

    private final String name;

    private final IType type;

    private final boolean multi;

    public CustomField(String id, String name, IType type, boolean multi) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.multi = multi;
    }

    /**
     * The definition written on a stored field: {@code <field id="…" type="label" multi="true">}.
     * Without a known type the field is a string field; a multi field's type is the list of that
     * type; a null name gives the id as name.
     */
    public static ICustomField parseField(Element fieldElement, String name) {
        String id = fieldElement.getAttribute("id");
        IType type = TypeMaper.getInstance().getType(fieldElement.getAttribute("type"));
        final IType itemType = type == null ? TypeMaper.STRING : type;
        boolean multi = "true".equals(fieldElement.getAttribute("multi"));
        return new CustomField(id, name == null ? id : name, !multi ? itemType : new IListType() {
            public IType getItemType() {
                return itemType;
            }
        }, multi);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IType getType() {
        return type;
    }

    public boolean isMulti() {
        return multi;
    }

    @Override
    public String toString() {
        return "CustomField[id=" + id + ", type=" + type + (multi ? ", multi" : "") + "]";
    }
}
