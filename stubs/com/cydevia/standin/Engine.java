package com.cydevia.standin;

import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.TypeMaper;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the server's persistence engine, over a local folder that stands in for its
 * repository. It is also the engine's configuration ({@code getInt} reads system properties), its
 * derived-fields provider (it derives no fields) and its custom-fields provider: the custom fields
 * of a context are those that {@code .cydevia/tracker/custom-fields.xml} in the context's folder
 * defines ({@code <field id="…" type="…" multi="true"/>} elements of any root, for every prototype),
 * there is no control field, and a key with no definition is a single string field.
 */
public class Engine implements IPersistenceEngine, IConfiguration, IDerivedFieldsProvider, ICustomFieldsProvider {

    private final ObjectResolver resolver = new ObjectResolver();
    private final References references = new References(resolver);
    private final Values values = new Values();
    private final Prototypes prototypes = new Prototypes(resolver);
    private final Contexts contexts;
    private final FolderFileStorage files;
    private final FolderModule module = new FolderModule(this);
    private final Map<IContextId, Map<String, ICustomField>> customFields = new HashMap<IContextId, Map<String, ICustomField>>();

    public Engine(File folder) {
        contexts = new Contexts(folder, resolver);
        files = new FolderFileStorage(folder);
    }

    public FolderModule getModule() {
        return module;
    }

    public ObjectResolver getObjectResolver() {
        return resolver;
    }

    public Prototypes getDataPrototypeProvider() {
        return prototypes;
    }

    public ICustomFieldsProvider getCustomFieldsProvider() {
        return this;
    }

    public IDerivedFieldsProvider getDerivedFieldsProvider() {
        return this;
    }

    public References getReferenceResolver() {
        return references;
    }

    public Values getPrimitiveValueSerializer() {
        return values;
    }

    public Contexts getContextManager() {
        return contexts;
    }

    public IConfiguration getConfiguration() {
        return this;
    }

    public FolderFileStorage getFileStorage() {
        return files;
    }

    public FolderModule getDataObjectProvider() {
        return module;
    }

    public int getInt(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public void setDerivedFields(IObjectId objectId, IDataObject obj) {
    }

    public void removeDerivedFields(IObjectId objectId, IDataObject obj) {
    }

    public String getControlField(String prototypeName) {
        return null;
    }

    public ICustomField getCustomField(String id, String prototypeName, IContextId contextId, Object controlValue) {
        ICustomField defined = definitions(contextId).get(id);
        return defined != null ? defined : new CustomField(id, id, TypeMaper.STRING, false);
    }

    public boolean isCustomFieldDefined(String id, String prototypeName, IContextId contextId, Object controlValue) {
        return definitions(contextId).containsKey(id);
    }

    public List<ICustomField> getDefinedCustomFields(String prototypeName, IContextId contextId, Object controlValue) {
        return new ArrayList<ICustomField>(definitions(contextId).values());
    }

    /** The custom fields that the context's definitions file defines, by id, read once. */
    private Map<String, ICustomField> definitions(IContextId contextId) {
        return customFields.computeIfAbsent(contextId, ctx -> {
            Map<String, ICustomField> defined = new LinkedHashMap<String, ICustomField>();
            String name = ctx.getContextName();
            File file = files.getFile(Location.getLocation("/" + (name == null ? "" : name + "/") + ".cydevia/tracker/custom-fields.xml"));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    for (Element field : DOMHelper.getContainedElements(DOMHelper.parseDocument(in, null).getDocumentElement(), "field")) {
                        ICustomField cf = CustomField.parseField(field, null);
                        defined.put(cf.getId(), cf);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read the custom field definitions " + file, e);
                }
            }
            return defined;
        });
    }
}
