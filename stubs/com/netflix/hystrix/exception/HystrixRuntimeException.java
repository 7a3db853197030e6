/*
 * Stand-in for the outside circuit-breaker library's runtime exception: thrown when a command fails
 * and its fallback gives no value; carries the kind of failure, the command class, the cause and
 * what the fallback threw.
 */
package com.netflix.hystrix.exception;

import com.netflix.hystrix.HystrixCommand;

public class HystrixRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum FailureType {
        COMMAND_EXCEPTION, TIMEOUT, SHORTCIRCUIT, REJECTED_THREAD_EXECUTION, REJECTED_SEMAPHORE_EXECUTION, REJECTED_SEMAPHORE_FALLBACK
    }

    @SuppressWarnings("rawtypes")
    private final Class<? extends HystrixCommand> commandClass;
    private final FailureType failureType;
    private final Throwable fallbackException;

    @SuppressWarnings("rawtypes")
    public HystrixRuntimeException(FailureType failureType, Class<? extends HystrixCommand> commandClass, String message, Throwable cause, Throwable fallbackException) {
        super(message, cause);
        this.failureType = failureType;
        this.commandClass = commandClass;
        this.fallbackException = fallbackException;
    }

    public FailureType getFailureType() {
        return failureType;
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends HystrixCommand> getImplementingClass() {
        return commandClass;
    }

    public Throwable getFallbackException() {
        return fallbackException;
    }
}
