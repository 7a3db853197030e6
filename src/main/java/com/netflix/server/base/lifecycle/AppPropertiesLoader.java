package com.netflix.server.base.lifecycle;

import com.google.inject.ImplementedBy;

/**
 * Handles loading of the application properties from configuration sources.
 *
 * The sources would be governed by the arrangement employed by the base server 
 * or clients. Configuration sources are varied and the loader combines properties
 * picked from these different sources to arrive at the final configuration. In cases
 * when the same property is present in different source, the win of the source is 
 * the implementation and delegated to the implementor.  
 *
 */
@ImplementedBy(DefaultAppPropertiesLoader.class)
public interface AppPropertiesLoader {
    
    /**
     * Loads the properties for the base name configName. The default implementation appends
     * ".properties" and also tries environment and datacenter variants.
     */
    public void load(String configName) throws Exception;

}
