/*
 * Stand-in for the outside appinfo CloudInstanceConfig: the config of a cloud instance, whose
 * AmazonInfo comes from the deployment configuration (EC2_INSTANCE_ID, EC2_AVAILABILITY_ZONE) and
 * this machine's address instead of from a metadata service.
 */
package com.netflix.appinfo;

import java.util.HashMap;
import java.util.Map;

import com.netflix.config.NetflixConfiguration;

public class CloudInstanceConfig extends PropertiesInstanceConfig {

    private final AmazonInfo info;

    public CloudInstanceConfig(String namespace) {
        super(namespace);
        Map<String, String> metadata = new HashMap<String, String>();
        putIfSet(metadata, AmazonInfo.MetaDataKey.instanceId, NetflixConfiguration.getServerId());
        putIfSet(metadata, AmazonInfo.MetaDataKey.availabilityZone, NetflixConfiguration.getAvailabilityZone());
        putIfSet(metadata, AmazonInfo.MetaDataKey.localIpv4, super.getIpAddress());
        putIfSet(metadata, AmazonInfo.MetaDataKey.localHostname, super.getHostName());
        info = new AmazonInfo(metadata);
    }

    private static void putIfSet(Map<String, String> metadata, AmazonInfo.MetaDataKey key, String value) {
        if (value != null) {
            metadata.put(key.getName(), value);
        }
    }

    @Override
    public DataCenterInfo getDataCenterInfo() {
        return info;
    }
}
