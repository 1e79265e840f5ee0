package com.cydevia.subterra.base;

import com.cydevia.subterra.base.data.identification.EncapsulatedObjectid;

/**
 * The URI of an object or prototype: "serviceLocator:serviceSpecificPart". The service locator
 * names the service (repository) that holds the object; an object revision is the text after the
 * last '%' of the service-specific part. URIs are compared by value.
 */
public final class SubterraURI {

    private final String serviceLocator;

    private final String serviceSpecificPart;

    public SubterraURI(String serviceLocator, String serviceSpecificPart) {
        this.serviceLocator = serviceLocator;
        this.serviceSpecificPart = serviceSpecificPart;
    }

    /**
     * The URI of the encapsulated object id in the service.
     */
    public static SubterraURI getSubterraURI(String serviceLocator, EncapsulatedObjectid id) {
        return new SubterraURI(serviceLocator, id.toString());
    }

    public String getServiceLocator() {
        return serviceLocator;
    }

    public String getServiceSpecificPart() {
        return serviceSpecificPart;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SubterraURI && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return serviceLocator + ":" + serviceSpecificPart;
    }
}
