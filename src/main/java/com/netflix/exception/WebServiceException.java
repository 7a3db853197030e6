package com.netflix.exception;

public class WebServiceException extends NetflixException {
    public static enum ErrorType {
        CRITICAL, UNAVAILABLE, RETRIABLE, PARTIAL, CLIENT, REQUIERED_VALUE_MISSING;
    }

    private ErrorType type = ErrorType.RETRIABLE;


    /**
     * Passes the message and cause to the superclass and stores the given type.
     */
    public WebServiceException(Throwable e, ErrorType type, String message) {
        super(message, e);
        if (e != null) {
            // Copies the cause's stack trace onto this exception, so its trace shows where the
            // cause was thrown.
            setStackTrace(e.getStackTrace());
        }
        this.type = type;
    }

    public WebServiceException(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * Falls back to the type name, such as "UNAVAILABLE", when no message was given.
     */
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) {
            message = this.type.toString();
        }
        return message;
    }
}
