/*
 * Unchecked base exception of the messaging library that can carry a numeric error code, which
 * stays 0 unless the int constructor sets it.
 */
package com.netflix.messaging;

/**
 * Exception class that consumers must catch.
 *
 */
public class NFMessagingException 
       extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int errorCode;

    public NFMessagingException() {}
    
    public NFMessagingException(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public NFMessagingException(String message) {
        super(message);
    }

    public NFMessagingException(Throwable error) {
        // Uses the cause's own message as this exception's message; a null error throws
        // NullPointerException here.
        super(error.getMessage());
        initCause(error);
    }

    public NFMessagingException(String message, Throwable error) {
        super(message, error);
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
}
