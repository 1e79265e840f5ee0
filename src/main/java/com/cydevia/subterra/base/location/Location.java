/*
 * Models a repository path as an immutable value. The static factories split a path string into
 * components. Every path operation builds a new instance through the private with, which keeps the
 * repository and the revision. Equality, hashing and toString all use the same four fields.
 */
package com.cydevia.subterra.base.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A location: an optional repository name, the components of the path (split on '/', empty parts
 * dropped), an absolute or relative flag (a leading '/') and an optional revision. The path
 * operations keep the repository and the revision.
 */
public final class Location implements ILocation {

    /**
     * Null when the location names no repository; toString then leaves out the "name:" prefix.
     */
    private final String repository;

    private final List<String> components;

    private final boolean relative;

    private final String revision;

    private Location(String repository, List<String> components, boolean relative, String revision) {
        this.repository = repository;
        this.components = Collections.unmodifiableList(components);
        this.relative = relative;
        this.revision = revision;
    }

    /**
     * The location of the path: absolute when it starts with '/', relative otherwise.
     */
    public static ILocation getLocation(String path) {
        return getLocationWithRepository(null, path);
    }

    /**
     * The location of the path in the named repository.
     */
    public static ILocation getLocationWithRepository(String repository, String path) {
        // A null path throws here. A path "/a//b/" gives [a, b], absolute, and "" gives no
        // components, relative.
        return new Location(repository, split(path), !path.startsWith("/"), null);
    }

    private static List<String> split(String path) {
        // Arrays.asList is fixed-size and its removeIf would throw on removal, so it is copied
        // first; the leading empty part from "/" and the empties from "//" are then dropped.
        List<String> list = new ArrayList<String>(Arrays.asList(path.split("/")));
        list.removeIf(String::isEmpty);
        return list;
    }

    /**
     * Every derived location goes through here, so it keeps this location's repository and
     * revision.
     */
    private Location with(List<String> comps, boolean rel) {
        return new Location(repository, comps, rel, revision);
    }

    public List<String> getComponents() {
        return components;
    }

    public int getComponentCount() {
        return components.size();
    }

    public String getFirstComponent() {
        return components.isEmpty() ? null : components.get(0);
    }

    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    public boolean isRelative() {
        return relative;
    }

    public String getLocationPath() {
        // An empty absolute location gives "/", and an empty relative one gives "".
        return (relative ? "" : "/") + String.join("/", components);
    }

    public String getRevision() {
        return revision;
    }

    public ILocation setRevision(String revision) {
        return new Location(repository, components, relative, revision);
    }

    public ILocation removeRevision() {
        return setRevision(null);
    }

    public ILocation append(String component) {
        List<String> comps = new ArrayList<String>(components);
        // The argument is split too, so "c/d" appends two components and "" appends none.
        comps.addAll(split(component));
        return with(comps, relative);
    }

    public ILocation getParentLocation() {
        return components.isEmpty() ? null : with(components.subList(0, components.size() - 1), relative);
    }

    public ILocation removeFirstComponents(int count) {
        // The result is always relative. A count above the component count makes subList throw
        // IndexOutOfBoundsException; for /a/b/c and 1 the result is b/c.
        return with(components.subList(count, components.size()), true);
    }

    public boolean containsComponent(String component) {
        return components.contains(component);
    }

    public int findComponentSequence(String sequence) {
        // For [a, b, c] and "b/c" the result is 1. An empty sequence matches at 0.
        return Collections.indexOfSubList(components, split(sequence));
    }

    public boolean containsComponentSequence(String sequence) {
        return findComponentSequence(sequence) != -1;
    }

    public boolean containsComponentSequence(List<String> sequence) {
        // This overload takes the list as it is, without splitting its elements on '/'.
        return Collections.indexOfSubList(components, sequence) != -1;
    }

    public boolean startsWithComponentSequence(String sequence) {
        List<String> seq = split(sequence);
        // The size check comes first so that subList cannot throw.
        return seq.size() <= components.size() && components.subList(0, seq.size()).equals(seq);
    }

    public boolean hasRootLocation(ILocation root) {
        List<String> rootComps = root.getComponents();
        // The relative flags must be equal, and the repository and revision are not compared:
        // /a/b/c lies in /a/b, but a/b does not lie in /a.
        return relative == root.isRelative() && rootComps.size() <= components.size()
                && components.subList(0, rootComps.size()).equals(rootComps);
    }

    public ILocation getRelativeLocation(ILocation root) {
        // Cuts as many leading components as the root has, without comparing them with the root's.
        return removeFirstComponents(root.getComponentCount());
    }

    public ILocation getAbsoluteLocation(ILocation root) {
        if (!relative) {
            return this;
        }
        List<String> comps = new ArrayList<String>(root.getComponents());
        comps.addAll(components);
        // The result takes the root's relative flag, but this location's repository and revision.
        return with(comps, root.isRelative());
    }

    @Override
    public boolean equals(Object obj) {
        // Only Location instances compare equal, so another ILocation with the same path never
        // does.
        if (!(obj instanceof Location)) {
            return false;
        }
        Location loc = (Location) obj;
        return relative == loc.relative && components.equals(loc.components) && Objects.equals(repository, loc.repository)
                && Objects.equals(revision, loc.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repository, components, relative, revision);
    }

    @Override
    public String toString() {
        // Gives a form such as "repo:/a/b@12".
        return (repository == null ? "" : repository + ":") + getLocationPath() + (revision == null ? "" : "@" + revision);
    }
}
