package com.netflix.pool;

/**
 * Base of the checked exceptions a {@link ResourcePool} throws.
 */
public class ResourcePoolException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourcePoolException(String message) {
        super(message);
    }

    public ResourcePoolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourcePoolException(Throwable cause) {
        super(cause);
    }
}
