/*
 * Stand-in for the outside circuit-breaker library's runtime exception: thrown when a command fails
 * and its fallback gives no value; carries the cause and what the fallback threw.
 */
package com.netflix.hystrix.exception;

import com.netflix.hystrix.HystrixCommand;

public class HystrixRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum FailureType {
        COMMAND_EXCEPTION, TIMEOUT, SHORTCIRCUIT, REJECTED_THREAD_EXECUTION, REJECTED_SEMAPHORE_EXECUTION, REJECTED_SEMAPHORE_FALLBACK
    }

    private final Throwable fallbackException;

    @SuppressWarnings("rawtypes")
    public HystrixRuntimeException(FailureType failureType, Class<? extends HystrixCommand> commandClass, String message, Throwable cause, Throwable fallbackException) {
        super(message, cause);
        this.fallbackException = fallbackException;
    }

    public Throwable getFallbackException() {
        return fallbackException;
    }
}
