package com.cydevia.core.boot;

import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.base.location.ILocation;

/**
 * Names of the fixed folders of a repository, as relative locations.
 */
public class CydeviaProperties {

    /**
     * The folder of documents (modules) in the old layout.
     */
    public static final ILocation MODULES_DIR_OLD = Location.getLocation("documents");

    /**
     * The folder of documents (modules).
     */
    public static final ILocation MODULES_DIR_NEW = Location.getLocation("modules");

    /**
     * The folder of rich pages.
     */
    public static final ILocation RICHPAGE_DIR_NAME = Location.getLocation("pages");
}
