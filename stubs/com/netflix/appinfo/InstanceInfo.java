/*
 * Stand-in for the outside appinfo InstanceInfo: the identity, addresses, pages and status of an
 * application instance, taken from an EurekaInstanceConfig.
 */
package com.netflix.appinfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.netflix.config.NetflixConfiguration;
import com.netflix.sysutil.CountriesDefs;

public class InstanceInfo {

    public enum InstanceStatus {
        UP,
        DOWN,
        STARTING,
        OUT_OF_SERVICE,
        UNKNOWN
    }

    public enum PortType {
        SECURE,
        UNSECURE
    }

    private final String appName;
    private final String version;
    private final String hostName;
    private final String ipAddr;
    private final int port;
    private final int securePort;
    private final boolean portEnabled;
    private final boolean securePortEnabled;
    private final String vipAddress;
    private final String secureVipAddress;
    private final String asgName;
    private final String homePageUrl;
    private final String statusPageUrl;
    private final Set<String> healthCheckUrls;
    private final LeaseInfo leaseInfo;
    private final DataCenterInfo dataCenterInfo;
    private final int countryId;
    private volatile InstanceStatus status = InstanceStatus.STARTING;
    private volatile long lastUpdatedTimestamp = System.currentTimeMillis();

    /**
     * The library builds an InstanceInfo through its builder, not through a public constructor
     * that takes a config, whereas here every field is read from the config once, at construction.
     */
    public InstanceInfo(EurekaInstanceConfig config) {
        appName = config.getAppname();
        version = config.getAppVersion();
        hostName = config.getHostName();
        ipAddr = config.getIpAddress();
        port = config.getNonSecurePort();
        securePort = config.getSecurePort();
        portEnabled = config.isNonSecurePortEnabled();
        securePortEnabled = config.getSecurePortEnabled();
        vipAddress = config.getVirtualHostName();
        secureVipAddress = config.getSecureVirtualHostName();
        asgName = config.getASGName();
        String base = portEnabled ? "http://" + hostName + ":" + port : "https://" + hostName + ":" + securePort;
        homePageUrl = base + config.getHomePageUrlPath();
        statusPageUrl = base + config.getStatusPageUrlPath();
        Set<String> health = new LinkedHashSet<String>();
        if (portEnabled) {
            health.add("http://" + hostName + ":" + port + config.getHealthCheckUrlPath());
        }
        if (securePortEnabled) {
            health.add("https://" + hostName + ":" + securePort + config.getHealthCheckUrlPath());
        }
        healthCheckUrls = Collections.unmodifiableSet(health);
        leaseInfo = new LeaseInfo(config.getLeaseRenewalIntervalInSeconds(), config.getLeaseExpirationDurationInSeconds());
        dataCenterInfo = config.getDataCenterInfo();
        countryId = NetflixConfiguration.getConfigInstance().getInt("netflix.countries.country",
                CountriesDefs.COUNTRY_US);
    }

    /** The instance id in the cloud, else the host name. */
    public String getId() {
        if (dataCenterInfo instanceof AmazonInfo) {
            String id = ((AmazonInfo) dataCenterInfo).get(AmazonInfo.MetaDataKey.instanceId);
            if (id != null) {
                return id;
            }
        }
        return hostName;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIPAddr() {
        return ipAddr;
    }

    public int getPort() {
        return port;
    }

    public int getSecurePort() {
        return securePort;
    }

    public boolean isPortEnabled(PortType type) {
        return type == PortType.SECURE ? securePortEnabled : portEnabled;
    }

    public String getVIPAddress() {
        return vipAddress;
    }

    public String getSecureVipAddress() {
        return secureVipAddress;
    }

    public String getASGName() {
        return asgName;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public String getStatusPageUrl() {
        return statusPageUrl;
    }

    public Set<String> getHealthCheckUrls() {
        return healthCheckUrls;
    }

    public LeaseInfo getLeaseInfo() {
        return leaseInfo;
    }

    public DataCenterInfo getDataCenterInfo() {
        return dataCenterInfo;
    }

    public int getCountryId() {
        return countryId;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /** Sets the status, marking the instance updated when it changes. */
    public synchronized void setStatus(InstanceStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            lastUpdatedTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        return appName + "/" + getId() + " " + status;
    }
}
