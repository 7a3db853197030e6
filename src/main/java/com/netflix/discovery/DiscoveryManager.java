package com.netflix.discovery;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.discovery.shared.LookupService;

/**
 * Holds the discovery client of this instance, made by {@link #initComponent}. Until then there
 * is no client, and callers use URLs as they are.
 */
public class DiscoveryManager {

    private static final DiscoveryManager s_instance = new DiscoveryManager();

    private volatile DiscoveryClient discoveryClient;
    private volatile EurekaInstanceConfig eurekaInstanceConfig;
    private volatile EurekaClientConfig eurekaClientConfig;

    public static DiscoveryManager getInstance() {
        return s_instance;
    }

    /**
     * Builds this instance's info from the instance config, and a discovery client that
     * registers it and fetches the registry.
     */
    public synchronized void initComponent(EurekaInstanceConfig instanceConfig, EurekaClientConfig clientConfig) {
        this.eurekaInstanceConfig = instanceConfig;
        this.eurekaClientConfig = clientConfig;
        ApplicationInfoManager.getInstance().initComponent(instanceConfig);
        setDiscoveryClient(new DiscoveryClient(ApplicationInfoManager.getInstance().getInfo(), clientConfig));
    }

    public synchronized void shutdownComponent() {
        if (discoveryClient != null) {
            discoveryClient.shutdown();
            discoveryClient = null;
        }
    }

    public DiscoveryClient getDiscoveryClient() {
        return discoveryClient;
    }

    public synchronized void setDiscoveryClient(DiscoveryClient discoveryClient) {
        if (this.discoveryClient != null && this.discoveryClient != discoveryClient) {
            this.discoveryClient.shutdown();
        }
        this.discoveryClient = discoveryClient;
    }

    public LookupService getLookupService() {
        return discoveryClient;
    }

    public EurekaInstanceConfig getEurekaInstanceConfig() {
        return eurekaInstanceConfig;
    }

    public EurekaClientConfig getEurekaClientConfig() {
        return eurekaClientConfig;
    }
}
