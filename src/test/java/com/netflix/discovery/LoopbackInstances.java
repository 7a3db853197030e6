package com.netflix.discovery;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.discoveryservice.DiscoveryService;

/**
 * Instances on 127.0.0.1 registered with a discovery service stand-in on loopback.
 */
public class LoopbackInstances {

    public static final String DISCOVERY_NS = "netflix.discovery.";

    /** Starts the stand-in and points the discovery settings at it. */
    public static DiscoveryService startDiscovery() throws Exception {
        DiscoveryService service = new DiscoveryService(0);
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty(DISCOVERY_NS + "serviceUrl", service.getServiceUrl());
        config.setProperty(DISCOVERY_NS + "client.refresh.interval", "1");
        return service;
    }

    /** The config of an instance of app at 127.0.0.1:port, with a VIP address, in a zone. */
    public static MyDataCenterInstanceConfig config(String app, final int port, String vip, final String zone) {
        final String ns = "test.instance." + app + "." + port + ".";
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty(ns + "name", app);
        config.setProperty(ns + "port", String.valueOf(port));
        config.setProperty(ns + "vipAddress", vip);
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put(AmazonInfo.MetaDataKey.instanceId.getName(), "i-" + port);
        metadata.put(AmazonInfo.MetaDataKey.availabilityZone.getName(), zone);
        final DataCenterInfo dc = new AmazonInfo(metadata);
        return new MyDataCenterInstanceConfig(ns, dc) {
            @Override
            public String getHostName() {
                return "127.0.0.1";
            }

            @Override
            public String getIpAddress() {
                return "127.0.0.1";
            }
        };
    }

    /** Registers an UP instance through its own discovery client; shut the client down to unregister. */
    public static DiscoveryClient register(String app, int port, String vip, String zone) {
        InstanceInfo info = new InstanceInfo(config(app, port, vip, zone));
        info.setStatus(InstanceInfo.InstanceStatus.UP);
        return new DiscoveryClient(info, new DefaultEurekaClientConfig(DISCOVERY_NS));
    }

    /**
     * Gives DiscoveryManager a discovery client (registered as app "TESTCLIENT") that has fetched
     * the registry. This JVM's own ApplicationInfoManager info is left as it is.
     */
    public static DiscoveryClient initDiscoveryManager() {
        InstanceInfo info = new InstanceInfo(config("testclient", 1, "testclient:1", "us-east-1a"));
        info.setStatus(InstanceInfo.InstanceStatus.UP);
        DiscoveryManager.getInstance().setDiscoveryClient(new DiscoveryClient(info, new DefaultEurekaClientConfig(DISCOVERY_NS)));
        return DiscoveryManager.getInstance().getDiscoveryClient();
    }
}
