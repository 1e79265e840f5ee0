package com.cydevia.standin;

import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.io.File;

/**
 * Stands in for the engine's context manager. Each top folder of the repository folder is a
 * context at "/&lt;name&gt;": a project, or a project group when the name starts with "--". The
 * root, with its hidden folders such as ".cydevia", is the global context. A project context
 * stands for its "Project" object, the global and group contexts for their "ProjectGroup" object.
 */
public class Contexts implements IContextManager {

    private final File folder;
    private final IObjectResolver resolver;

    public Contexts(File folder, IObjectResolver resolver) {
        this.folder = folder;
        this.resolver = resolver;
    }

    public IContext getContext(final IContextId contextId) throws UnknownContextException {
        final String name = contextId.getContextName();
        if (name != null && !new File(folder, name).isDirectory()) {
            throw new UnknownContextException(contextId);
        }
        return new IContext() {
            public IContextId getId() {
                return contextId;
            }

            public ILocation getLocation() {
                return Location.getLocation("/" + (name == null ? "" : name));
            }

            public SubterraURI getSubterraURI() {
                return resolver.getSubterraURIForObjectId(name == null || name.startsWith("--")
                        ? ProjectsPersitenceModule.createProjectGroupObjectId(contextId)
                        : ObjectId.getCrossContextObjectId(contextId, LocalId.getLocalId("Project", name)));
            }
        };
    }

    public IContextId getParentContextId(IContextId contextId) {
        return contextId.getContextName() == null ? null : ContextId.getGlobalContextId(contextId.getClusterName());
    }
}
