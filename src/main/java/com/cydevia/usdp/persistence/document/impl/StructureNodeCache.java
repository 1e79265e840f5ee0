/*
 * Keeps structure node maps in a HashMap under one string key built from a project ID and a node
 * ID.
 */
package com.cydevia.usdp.persistence.document.impl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureNodeCache {

    private Map<String, Map<String, Map>> cache = new HashMap<String, Map<String, Map>>();
    
    public Map<String, Map> get(String projectId, String id) {
        return cache.get(createKey(projectId, id));
    }
    
    public boolean containsKey(@Nullable String projectId, @NotNull String id) {
        return cache.containsKey(createKey(projectId, id));
    }
    
    
    /**
     * Joins with '/', so a null projectId gives the key "null/" followed by the ID.
     */
    private String createKey(String projectId, String id) {
        return projectId + "/" + id;
    }
    
    public void put(String projectId, String id, Map<String, Map> node) {
        cache.put(createKey(projectId, id), node);        
    }
    
}
