package com.netflix.lazyload;

import com.netflix.exception.LazyLoadException;

/**
 * Interface Loader. Defines the Loader interface that needs to be implemented
 * by application code to return an object that needs to be lazy loaded. This is
 * called from LazyLoadInvocationHandler.
 * 
 * @param <T>
 */
public interface Loader<T>
{
    /**
     * @return an instance of Object Throws Exception.
     */
    T load() throws LazyLoadException;

}
