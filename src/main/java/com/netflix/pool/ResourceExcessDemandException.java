package com.netflix.pool;

/**
 * No resource could be lent: the pool is exhausted and cannot grow.
 */
public class ResourceExcessDemandException extends ResourcePoolException {
    private static final long serialVersionUID = 1L;

    public ResourceExcessDemandException(String message) {
        super(message);
    }

    public ResourceExcessDemandException(String message, Throwable cause) {
        super(message, cause);
    }
}
