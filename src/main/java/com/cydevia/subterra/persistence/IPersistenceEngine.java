/*
 * Gathers the engine-wide services behind one interface. A document storage reaches it through its
 * module's getPersistenceEngine. It then asks for the resolver, prototypes, serializer, contexts,
 * configuration, file storage or objects. Each member only returns one of these services.
 */
package com.cydevia.subterra.persistence;

import com.cydevia.core.util.configuration.IConfiguration;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

/**
 * The persistence engine: the services that documents reach through their storage's module.
 */
public interface IPersistenceEngine {

    IObjectResolver getObjectResolver();

    IDataPrototypeProvider getDataPrototypeProvider();

    ICustomFieldsProvider getCustomFieldsProvider();

    /**
     * The provider of derived fields, or null when there is none.
     */
    IDerivedFieldsProvider getDerivedFieldsProvider();

    IReferenceResolver getReferenceResolver();

    IPrimitiveValueSerializer getPrimitiveValueSerializer();

    IContextManager getContextManager();

    IConfiguration getConfiguration();

    IFileStorage getFileStorage();

    /**
     * The provider leaves unknown URIs out of its batch results, so a result can be smaller than
     * the request.
     */
    IDataObjectProvider getDataObjectProvider();
}
