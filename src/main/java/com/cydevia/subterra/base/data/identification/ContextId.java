package com.cydevia.subterra.base.data.identification;

import java.util.Objects;

/**
 * A context id: cluster name (null: the default cluster) and context name (null: the cluster's
 * global context; a name starting with "--" is a project group).
 */
public final class ContextId implements IContextId {

    private final String clusterName;

    private final String contextName;

    private ContextId(String clusterName, String contextName) {
        this.clusterName = clusterName;
        this.contextName = contextName;
    }

    /**
     * The global context of the default cluster.
     */
    public static IContextId getGlobalContextId() {
        return new ContextId(null, null);
    }

    public static IContextId getGlobalContextId(String cluster) {
        return new ContextId(cluster, null);
    }

    public static IContextId getContextIdFromClusterAndContext(String cluster, String context) {
        return new ContextId(cluster, context);
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getContextName() {
        return contextName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContextId && Objects.equals(clusterName, ((ContextId) obj).clusterName)
                && Objects.equals(contextName, ((ContextId) obj).contextName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterName, contextName);
    }

    @Override
    public String toString() {
        return (clusterName == null ? "" : clusterName) + "/" + (contextName == null ? "" : contextName);
    }
}
