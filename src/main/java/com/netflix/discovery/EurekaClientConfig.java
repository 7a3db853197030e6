package com.netflix.discovery;

/**
 * The settings of the discovery client.
 */
public interface EurekaClientConfig {

    /** The discovery service's base URL, e.g. http://127.0.0.1:8077/discovery/v2/ */
    String getEurekaServerServiceUrl();

    boolean shouldRegisterWithEureka();

    boolean shouldFetchRegistry();

    int getRegistryFetchIntervalSeconds();

    String getRegion();

    /** The class name of the {@link BackupRegistry} used when the service cannot be reached, or null. */
    String getBackupRegistryImpl();
}
