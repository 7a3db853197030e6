package com.netflix.discovery;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.discovery.shared.LookupService;
import com.netflix.platform.components.IComponent;

import java.util.Properties;

/**
 * Holds the discovery client of this instance, made by {@link #initComponent}. Until then there
 * is no client, and callers use URLs as they are. As the platform component DISCOVERY (named in
 * netflix.platform.components) it starts the client as the dependency-injection start does.
 */
public class DiscoveryManager implements IComponent {

    public static final String NAME = "DISCOVERY";

    private static final DiscoveryManager s_instance = new DiscoveryManager();

    private volatile DiscoveryClient discoveryClient;
    private volatile EurekaInstanceConfig eurekaInstanceConfig;
    private volatile EurekaClientConfig eurekaClientConfig;
    private volatile Status status = Status.UNTOUCHED;
    private volatile Properties props = new Properties();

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

    /** Starts the client through {@link EurekaInjectionManager}'s initialization. */
    @Override
    public void initComponent() {
        new EurekaInjectionManager();
        status = Status.INITIALIZED;
    }

    @Override
    public synchronized void shutdownComponent() {
        status = Status.SHUTDOWN;
        if (discoveryClient != null) {
            discoveryClient.shutdown();
            discoveryClient = null;
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public void setProperties(Properties props) {
        this.props = props;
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
