/*
 * Checked exception whose constructors hand their message and cause to Exception unchanged.
 */
package com.netflix.exception;

public class LazyLoadException extends Exception {
    public LazyLoadException() {
    }

    public LazyLoadException(String s) {
        super(s);
    }

    public LazyLoadException(Throwable throwable) {
        super(throwable);
    }

    public LazyLoadException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
