package com.netflix.pool;

/**
 * The factory could not provide a resource for the pool.
 */
public class ResourceCreationException extends ResourcePoolException {
    private static final long serialVersionUID = 1L;

    public ResourceCreationException(String message) {
        super(message);
    }

    public ResourceCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceCreationException(Throwable cause) {
        super(cause);
    }
}
