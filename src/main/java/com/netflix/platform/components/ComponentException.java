package com.netflix.platform.components;

/**
 * Checked exception of the platform components ({@link IComponent}): a message, an optional cause,
 * an error code and the kind of error.
 */
public class ComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The kind of error a component reports. */
    public enum ErrorType {
        GENERAL
    }

    private final int errorCode;
    private final ErrorType errorType;

    public ComponentException(String message) {
        this(0, message, null);
    }

    public ComponentException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public ComponentException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorType = ErrorType.GENERAL;
    }

    public ComponentException(ErrorType errorType) {
        super(String.valueOf(errorType));
        this.errorCode = 0;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
