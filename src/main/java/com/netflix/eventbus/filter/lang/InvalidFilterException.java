package com.netflix.eventbus.filter.lang;

/**
 * Thrown when a filter expression can not be compiled.
 */
public class InvalidFilterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFilterException(String message) {
        super(message);
    }

    public InvalidFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
