package com.cydevia.standin;

import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.TypeMaper;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the server's persistence engine, over a local folder that stands in for its
 * repository. It is also the engine's configuration ({@code getInt} reads system properties), its
 * derived-fields provider (it derives no fields) and its custom-fields provider: no custom fields
 * are configured, so there is no control field and none is defined, and every custom key asked
 * about is a single string field.
 */
public class Engine implements IPersistenceEngine, IConfiguration, IDerivedFieldsProvider, ICustomFieldsProvider {

    private final ObjectResolver resolver = new ObjectResolver();
    private final References references = new References(resolver);
    private final Values values = new Values();
    private final Prototypes prototypes = new Prototypes(resolver);
    private final Contexts contexts;
    private final FolderFileStorage files;
    private final FolderModule module = new FolderModule(this);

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
        return new CustomField(id, id, TypeMaper.STRING, false);
    }

    public boolean isCustomFieldDefined(String id, String prototypeName, IContextId contextId, Object controlValue) {
        return false;
    }

    public List<ICustomField> getDefinedCustomFields(String prototypeName, IContextId contextId, Object controlValue) {
        return Collections.emptyList();
    }
}
