package com.netflix.platform.components;

/**
 * Checked exception of the platform components ({@link IComponent}): a message, an optional cause,
 * or the kind of error.
 */
public class ComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The kind of error a component reports. */
    public enum ErrorType {
        GENERAL
    }

    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The error code is not kept. */
    public ComponentException(int errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public ComponentException(ErrorType errorType) {
        super(String.valueOf(errorType));
    }
}
