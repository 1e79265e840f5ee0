package com.cydevia.subterra.base.location;

import java.util.List;

/**
 * A path in the repository: components, an absolute or relative flag and an optional revision.
 * Locations are immutable and compared by value.
 */
public interface ILocation {

    List<String> getComponents();

    int getComponentCount();

    /**
     * The first component, or null for an empty location.
     */
    String getFirstComponent();

    /**
     * The last component, or null for an empty location.
     */
    String getLastComponent();

    boolean isRelative();

    /**
     * The path without a revision: "/a/b" when absolute, "a/b" when relative.
     */
    String getLocationPath();

    /**
     * The revision, or null.
     */
    String getRevision();

    ILocation setRevision(String revision);

    ILocation removeRevision();

    /**
     * This location with one more component at the end.
     */
    ILocation append(String component);

    /**
     * This location without its last component, or null when it has no components.
     */
    ILocation getParentLocation();

    /**
     * The relative rest after the first count components.
     */
    ILocation removeFirstComponents(int count);

    boolean containsComponent(String component);

    /**
     * The index of the first component of the first occurrence of the '/'-separated sequence,
     * counted over all components, or -1.
     */
    int findComponentSequence(String sequence);

    boolean containsComponentSequence(String sequence);

    boolean containsComponentSequence(List<String> sequence);

    /**
     * Whether the components start with the '/'-separated sequence.
     */
    boolean startsWithComponentSequence(String sequence);

    /**
     * Whether this location lies in (or is) the root location.
     */
    boolean hasRootLocation(ILocation root);

    /**
     * This location relative to the root location it lies in.
     */
    ILocation getRelativeLocation(ILocation root);

    /**
     * A relative location resolved against the root; an absolute one unchanged.
     */
    ILocation getAbsoluteLocation(ILocation root);
}
