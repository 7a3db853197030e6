/*
 * Builds or reuses the process-wide DiscoveryManager when the injector constructs this object,
 * then forwards every getter to it. If a discovery client already exists, setup is skipped and the
 * existing manager is kept. Otherwise an instance config is picked by deployment datacenter and
 * passed, with a client config, to initComponent. The getters dereference the stored manager, so
 * they rely on the constructor having run initialize.
 */
package com.netflix.discovery;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.appinfo.CloudInstanceConfig;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.shared.LookupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We have this intermediate manager to make guice injection work
 * with java idioms
 *
 */
@Singleton
public class EurekaInjectionManager {
    private static final String DISCOVERY_PREFIX = "netflix.discovery.";
    private static final String INSTANCE_CONFIG_PREFIX = "netflix.appinfo.";
    private static final String DATACENTER_CLOUD = "cloud";

    private static final Logger logger = LoggerFactory.getLogger(EurekaInjectionManager.class);

    /**
     * Assigned on both branches of initialize; all four getters read through it.
     */
    private DiscoveryManager discoveryManager;

    @Inject
    public EurekaInjectionManager() {
        initialize();
    }

    private void initialize() {
        // A non-null client means the shared manager was already set up, so only the reference is
        // captured and initComponent is not called again.
        if (DiscoveryManager.getInstance().getDiscoveryClient() != null) {
            logger.warn("Eureka client seems to be initialized already ! Returning without initialization");
            discoveryManager = DiscoveryManager.getInstance();
        } else {
            EurekaInstanceConfig config;
            // Pick the instance config by the deployment datacenter
            if (DATACENTER_CLOUD.equals(ConfigurationManager.getDeploymentContext().getDeploymentDatacenter())) {
                config = new CloudInstanceConfig(INSTANCE_CONFIG_PREFIX);
            } else {
                // For non-cloud deployments the instance config gets an inline DataCenterInfo
                // whose name is always Name.Netflix.
                config = new MyDataCenterInstanceConfig(INSTANCE_CONFIG_PREFIX, new DataCenterInfo() {
                    @Override
                    public Name getName() {
                        return Name.Netflix;
                    }
                });
            }
            // The instance config carries the netflix.appinfo. prefix and the client config the
            // netflix.discovery. prefix before both go to the shared manager.
            DiscoveryManager.getInstance().initComponent(
                config,
                new DefaultEurekaClientConfig(DISCOVERY_PREFIX)
            );
            discoveryManager = DiscoveryManager.getInstance();
        }

    }

    public LookupService getLookupService() {
        return discoveryManager.getLookupService();
    }

    public DiscoveryClient getDiscoveryClient() {
        return discoveryManager.getDiscoveryClient();
    }

    public EurekaClientConfig getEurekaClientConfig() {
        return discoveryManager.getEurekaClientConfig();
    }

    public EurekaInstanceConfig getEurekaInstanceConfig() {
        return discoveryManager.getEurekaInstanceConfig();
    }

}
