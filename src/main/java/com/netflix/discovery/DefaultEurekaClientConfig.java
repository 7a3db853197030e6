/*
 * Reads discovery client settings from the shared configuration instance on every call, so changed
 * properties take effect without building a new object. Each key is the namespace followed by a
 * fixed suffix, and each getter supplies its own default.
 */
package com.netflix.discovery;

import org.apache.commons.configuration.AbstractConfiguration;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.NetflixConfiguration;

/**
 * Discovery client settings read from the configuration under a prefix (e.g.
 * "netflix.discovery."): serviceUrl, registration.enabled, shouldFetchRegistry,
 * client.refresh.interval (seconds), region and backupregistry.
 */
public class DefaultEurekaClientConfig implements EurekaClientConfig {

    private final String namespace;

    public DefaultEurekaClientConfig(String namespace) {
        // Adds the separating dot when it is missing, so the namespaces a.b and a.b. both read
        // keys such as a.b.serviceUrl.
        this.namespace = namespace.endsWith(".") ? namespace : namespace + ".";
    }

    private AbstractConfiguration config() {
        return ConfigurationManager.getConfigInstance();
    }

    @Override
    public String getEurekaServerServiceUrl() {
        String url = config().getString(namespace + "serviceUrl");
        // Ensures a trailing slash so callers can append paths such as apps directly. A value
        // ending in v2 becomes one ending in v2/, and null stays null.
        return (url == null || url.endsWith("/")) ? url : url + "/";
    }

    @Override
    public boolean shouldRegisterWithEureka() {
        return config().getBoolean(namespace + "registration.enabled", true);
    }

    @Override
    public boolean shouldFetchRegistry() {
        return config().getBoolean(namespace + "shouldFetchRegistry", true);
    }

    @Override
    public int getRegistryFetchIntervalSeconds() {
        // Defaults to 30 seconds when the property is unset.
        return config().getInt(namespace + "client.refresh.interval", 30);
    }

    @Override
    public String getRegion() {
        String region = config().getString(namespace + "region");
        // Falls back first to the platform-wide region, then to us-east-1 when neither is set.
        if (region == null) {
            region = NetflixConfiguration.getRegion();
        }
        return region == null ? "us-east-1" : region;
    }

    @Override
    public String getBackupRegistryImpl() {
        // Null when unset; the client then skips the backup registry.
        return config().getString(namespace + "backupregistry");
    }
}
