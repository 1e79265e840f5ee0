package com.cydevia.core.util.configuration;

/**
 * Read access to named configuration values.
 */
public interface IConfiguration {

    /**
     * The value of the key as an int, or the default when the key is not set.
     */
    int getInt(String key, int defaultValue);
}
