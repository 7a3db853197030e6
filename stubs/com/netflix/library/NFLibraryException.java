/*
 * Stand-in for the outside library start-up API (com.netflix.library): the failure of a
 * library's start, properties or shutdown.
 */
package com.netflix.library;

public class NFLibraryException extends Exception {
    private static final long serialVersionUID = 1L;

    public NFLibraryException(String message) {
        super(message);
    }

    public NFLibraryException(String message, Throwable cause) {
        super(message, cause);
    }

    public NFLibraryException(Throwable cause) {
        super(cause);
    }
}
