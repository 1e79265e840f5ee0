package com.cydevia.platform.core;

/**
 * The platform that hosts the code, giving access to its services.
 */
public interface IPlatform {

    /**
     * The service registered for the interface, or null.
     */
    Object lookupService(Class serviceClass);
}
