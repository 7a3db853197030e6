package com.netflix.eventbus.resource;

/**
 * A resource named in a request does not exist; sent as 404.
 */
public class MissingResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingResourceException(String resourceType, String resourceName) {
        super(resourceType + " not found: " + resourceName);
    }
}
