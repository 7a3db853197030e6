/*
 * Stand-in for the outside appinfo EurekaInstanceConfig: what an instance says about itself when
 * it registers.
 */
package com.netflix.appinfo;

public interface EurekaInstanceConfig {

    String getAppname();

    String getAppVersion();

    String getHostName();

    String getIpAddress();

    int getNonSecurePort();

    int getSecurePort();

    boolean isNonSecurePortEnabled();

    boolean getSecurePortEnabled();

    String getVirtualHostName();

    String getSecureVirtualHostName();

    String getASGName();

    String getStatusPageUrlPath();

    String getHomePageUrlPath();

    String getHealthCheckUrlPath();

    int getLeaseRenewalIntervalInSeconds();

    int getLeaseExpirationDurationInSeconds();

    DataCenterInfo getDataCenterInfo();
}
