package com.netflix.pool;

/**
 * Makes and destroys the resources that a {@link ResourcePool} lends out.
 */
public interface PoolableResourceFactory<T> {

    T createPoolableResource() throws ResourceCreationException;

    void destroyPoolableResource(T resource);
}
