/*
 * Stand-in for the outside appinfo PropertiesInstanceConfig: an instance config read from the
 * configuration under a prefix (name, version, port, securePort, port.enabled, securePort.enabled,
 * vipAddress, secureVipAddress, asgName, statusPageUrlPath, homePageUrlPath, healthCheckUrlPath,
 * lease.renewalInterval, lease.duration), with this machine's host name and address.
 */
package com.netflix.appinfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.configuration.AbstractConfiguration;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.NetflixConfiguration;

public abstract class PropertiesInstanceConfig implements EurekaInstanceConfig {

    private final String namespace;

    protected PropertiesInstanceConfig(String namespace) {
        this.namespace = namespace.endsWith(".") ? namespace : namespace + ".";
    }

    private static AbstractConfiguration config() {
        return ConfigurationManager.getConfigInstance();
    }

    @Override
    public String getAppname() {
        return config().getString(namespace + "name", NetflixConfiguration.getAppId());
    }

    @Override
    public String getAppVersion() {
        return config().getString(namespace + "version", null);
    }

    @Override
    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    @Override
    public String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    @Override
    public int getNonSecurePort() {
        return config().getInt(namespace + "port", 80);
    }

    @Override
    public int getSecurePort() {
        return config().getInt(namespace + "securePort", 443);
    }

    @Override
    public boolean isNonSecurePortEnabled() {
        return config().getBoolean(namespace + "port.enabled", true);
    }

    @Override
    public boolean getSecurePortEnabled() {
        return config().getBoolean(namespace + "securePort.enabled", false);
    }

    @Override
    public String getVirtualHostName() {
        return config().getString(namespace + "vipAddress", null);
    }

    @Override
    public String getSecureVirtualHostName() {
        return config().getString(namespace + "secureVipAddress", null);
    }

    @Override
    public String getASGName() {
        return config().getString(namespace + "asgName", NetflixConfiguration.getAsg());
    }

    @Override
    public String getStatusPageUrlPath() {
        return config().getString(namespace + "statusPageUrlPath", "/Status");
    }

    @Override
    public String getHomePageUrlPath() {
        return config().getString(namespace + "homePageUrlPath", "/");
    }

    @Override
    public String getHealthCheckUrlPath() {
        return config().getString(namespace + "healthCheckUrlPath", "/healthcheck");
    }

    @Override
    public int getLeaseRenewalIntervalInSeconds() {
        return config().getInt(namespace + "lease.renewalInterval", 30);
    }

    @Override
    public int getLeaseExpirationDurationInSeconds() {
        return config().getInt(namespace + "lease.duration", 90);
    }
}
