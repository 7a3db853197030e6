package com.netflix.pool;

/**
 * The growth strategy named by ResourcePool.growthStrategy.name could not be loaded.
 */
public class PoolGrowerClassLoadException extends ResourcePoolException {
    private static final long serialVersionUID = 1L;

    public PoolGrowerClassLoadException(String message) {
        super(message);
    }
}
