package com.cydevia.core.config;

/**
 * Platform settings, read from system properties on each call.
 */
public class PlatformConfiguration {

    /**
     * System property that enables the 2010 live documents (Word and Excel XML files with work
     * items); off unless set to "true".
     */
    public static final String LIVEDOCS_2010_ENABLED = "com.cydevia.livedocs2010.enabled";

    /**
     * Whether the 2010 live documents are processed.
     */
    public boolean liveDocs2010Enabled() {
        return Boolean.getBoolean(LIVEDOCS_2010_ENABLED);
    }
}
