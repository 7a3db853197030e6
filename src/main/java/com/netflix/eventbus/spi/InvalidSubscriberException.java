package com.netflix.eventbus.spi;

/**
 * Thrown on registration of an object that has no valid {@link Subscribe} method.
 */
public class InvalidSubscriberException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSubscriberException(String message) {
        super(message);
    }
}
