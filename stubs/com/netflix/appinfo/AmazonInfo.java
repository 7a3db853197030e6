/*
 * Stand-in for the outside appinfo AmazonInfo: the cloud metadata of an instance (id, zone,
 * local address), taken from the configuration of this machine rather than from a metadata
 * service.
 */
package com.netflix.appinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AmazonInfo implements DataCenterInfo {

    public enum MetaDataKey {
        instanceId("instance-id"),
        availabilityZone("availability-zone"),
        localIpv4("local-ipv4"),
        localHostname("local-hostname");

        private final String name;

        MetaDataKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Map<String, String> metadata;

    /** metadata by MetaDataKey name. */
    public AmazonInfo(Map<String, String> metadata) {
        this.metadata = Collections.unmodifiableMap(new HashMap<String, String>(metadata));
    }

    public String get(MetaDataKey key) {
        return metadata.get(key.getName());
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public Name getName() {
        return Name.Amazon;
    }

    @Override
    public String toString() {
        return "Amazon" + metadata;
    }
}
