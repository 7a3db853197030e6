package com.netflix.server.base.lifecycle;

import com.google.inject.ImplementedBy;

/**
 * Loads one application properties file into the configuration, under the naming the base server
 * sets.
 */
@ImplementedBy(DefaultParentOverridePropFileLoader.class)
public interface ParentOverridePropFileLoader {

    /**
     * @return false if the file does not exist.
     */
    boolean loadOverridePropFile(String name) throws Exception;
}
