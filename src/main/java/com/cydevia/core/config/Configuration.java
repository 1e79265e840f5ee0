package com.cydevia.core.config;

/**
 * The configuration of the server, by area.
 */
public class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    private final PlatformConfiguration platform = new PlatformConfiguration();

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /**
     * The platform settings.
     */
    public PlatformConfiguration platform() {
        return platform;
    }
}
