package com.cydevia.subterra.base.data.identification;

/**
 * Identifies a context: the global context of a cluster, a project, or a project group (whose name
 * starts with "--"). Ids are compared by value.
 */
public interface IContextId {

    /**
     * The name of the cluster, or null for the default cluster.
     */
    String getClusterName();

    /**
     * The name of the context, or null for the global context.
     */
    String getContextName();
}
