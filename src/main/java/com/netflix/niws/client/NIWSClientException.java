/*
 * Carries an ErrorType that says why a call failed. Constructors without a type use GENERAL, and
 * getMessage falls back to the type's name when there is no message, so the message is never null.
 */
package com.netflix.niws.client;

/**
 * The exception a REST call through the client ends with; its {@link ErrorType} tells why.
 */
public class NIWSClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        GENERAL, CONFIGURATION, NUMBEROF_RETRIES_EXEEDED, NUMBEROF_RETRIES_NEXTSERVER_EXCEEDED,
        SOCKET_TIMEOUT_EXCEPTION, READ_TIMEOUT_EXCEPTION, UNKNOWN_HOST_EXCEPTION, CONNECT_EXCEPTION,
        CLIENT_THROTTLED, SERVER_THROTTLED, NO_ROUTE_TO_HOST_EXCEPTION, CACHE_MISSING
    }

    private final ErrorType errorType;

    public NIWSClientException(String message) {
        this(ErrorType.GENERAL, message, null);
    }

    public NIWSClientException(String message, Throwable cause) {
        this(ErrorType.GENERAL, message, cause);
    }

    public NIWSClientException(Throwable cause) {
        // The cause's message becomes this exception's message; a null cause gives a null message,
        // which getMessage reports as "GENERAL".
        this(ErrorType.GENERAL, cause == null ? null : cause.getMessage(), cause);
    }

    public NIWSClientException(ErrorType errorType) {
        this(errorType, null, null);
    }

    public NIWSClientException(ErrorType errorType, String message) {
        this(errorType, message, null);
    }

    public NIWSClientException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * The code is the constant's ordinal, for example GENERAL is 0, CONFIGURATION is 1 and
     * CACHE_MISSING is 11. Reordering or inserting constants therefore changes the codes.
     */
    public int getErrorCode() {
        return errorType.ordinal();
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message == null ? errorType.name() : message;
    }
}
