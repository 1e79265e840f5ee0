package com.cydevia.platform.core;

/**
 * Holds the platform that hosts the code. A host sets it at start (before the code that uses it
 * is loaded); without one the code runs without platform services.
 */
public class PlatformContext {

    private static volatile IPlatform platform;

    /**
     * Whether a host has set the platform.
     */
    public static boolean isInitialized() {
        return platform != null;
    }

    /**
     * The platform, or null when none is set.
     */
    public static IPlatform getPlatform() {
        return platform;
    }

    public static void setPlatform(IPlatform p) {
        platform = p;
    }
}
