package com.cydevia.alm.projects.internal;

import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

/**
 * Persistence of projects and project groups.
 */
public final class ProjectsPersitenceModule {

    /**
     * Name of the group object of a cluster's global context (the root group).
     */
    private static final String ROOT_GROUP_NAME = "root";

    private ProjectsPersitenceModule() {
    }

    /**
     * The id of the "ProjectGroup" object of a group context (null: the global context), kept in
     * that context and named by the context name without its leading "--".
     */
    public static IObjectId createProjectGroupObjectId(IContextId contextId) {
        IContextId ctx = contextId == null ? ContextId.getGlobalContextId() : contextId;
        String name = ctx.getContextName() == null ? ROOT_GROUP_NAME : ctx.getContextName().replaceFirst("^--", "");
        return ObjectId.getCrossContextObjectId(ctx, LocalId.getLocalId("ProjectGroup", name));
    }
}
