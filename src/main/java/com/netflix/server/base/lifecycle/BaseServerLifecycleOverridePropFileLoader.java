package com.netflix.server.base.lifecycle;

/**
 * A loader of effective application properties to be applied onto the Configuration manager.
 * Configuration Override properties loaders load the file by delegating to the parent loader
 * to enforce the property naming convention established.
 * 
 */
public interface BaseServerLifecycleOverridePropFileLoader {
    
    /**
     * Load properties from a specified file name.
     */
    public boolean loadOverridePropFile(ParentOverridePropFileLoader parentLoader, String fileName)
            throws Exception;

}
