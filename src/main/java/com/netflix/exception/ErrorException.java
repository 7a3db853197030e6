/*
 * Checked exception that carries an integer error code alongside the usual message and cause.
 * Every constructor sets the code, and it cannot change after construction.
 */
package com.netflix.exception;

public class ErrorException extends Exception {

    private final int errorCode;

    private static final long serialVersionUID = -231168975790352100L;

    /**
     * With no message or cause, getMessage returns null and only the code identifies the error.
     */
    public ErrorException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ErrorException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
