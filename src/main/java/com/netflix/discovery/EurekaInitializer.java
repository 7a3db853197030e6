/*
 * Connects an injected server to Eureka. On post-construction it copies deployment-context values
 * (auto-scale group, region, environment, datacenter type) into configuration properties. It then
 * obtains the EurekaHandler from its provider and caches the DiscoveryManager singleton that backs
 * the getters. Status updates and shutdown are delegated to the handler. The static
 * createEurekaInstanceConfig repeats the property setup for callers outside injection.
 */
package com.netflix.discovery;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.netflix.appinfo.CloudInstanceConfig;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.shared.LookupService;
import com.netflix.governator.guice.lazy.LazySingleton;
import com.netflix.karyon.server.eureka.EurekaHandler;
import com.netflix.karyon.spi.ServiceRegistryClient;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the Eureka properties from the deployment context, starts the Eureka handler
 * and exposes the discovery services through DiscoveryManager.
 */
@LazySingleton
public class EurekaInitializer implements ServiceRegistryClient {
    private static final String DISCOVERY_PREFIX = "netflix.discovery.";
    private static final String INSTANCE_CONFIG_PREFIX = "netflix.appinfo.";
    private static final String DATACENTER_CLOUD = "cloud";

    private static final Logger logger = LoggerFactory.getLogger(EurekaInitializer.class);


    /**
     * A Provider, so the handler is obtained on demand, each time get() is called, rather than at
     * construction.
     */
    private Provider<EurekaHandler> eurekaHandlerProvider;
    /**
     * Null until postConstruct runs, so the getters below throw NullPointerException if called
     * earlier.
     */
    private DiscoveryManager discoveryManager;

    @Inject
    public EurekaInitializer(Provider<EurekaHandler> eurekaHandler) {
        this.eurekaHandlerProvider = eurekaHandler;
    }

    @PostConstruct
    public void postConstruct() {
        // Runs first, so the properties are in place before the handler is first obtained.
        setEurekaProperties();
        // Called for its effect; the returned handler is not kept.
        eurekaHandlerProvider.get();
        discoveryManager = DiscoveryManager.getInstance();
    }

    @PreDestroy
    public void shutdown() {
        // At container shutdown the instance is marked down through the handler.
        eurekaHandlerProvider.get().markAsDown();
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

    /**
     * Static and independent of injection, so it sets the properties itself before choosing a
     * config. A "cloud" datacenter gives CloudInstanceConfig. Any other value, including null,
     * gives MyDataCenterInstanceConfig with a fixed data-center name. Both use the appinfo prefix.
     */
    public static EurekaInstanceConfig createEurekaInstanceConfig() {
        setEurekaProperties();
        EurekaInstanceConfig eurekaInstanceConfig;
        if (DATACENTER_CLOUD.equals(ConfigurationManager.getDeploymentContext().getDeploymentDatacenter())) {
            eurekaInstanceConfig = new CloudInstanceConfig(INSTANCE_CONFIG_PREFIX);
        } else {
            eurekaInstanceConfig = new MyDataCenterInstanceConfig(INSTANCE_CONFIG_PREFIX, new DataCenterInfo() {
                @Override
                public DataCenterInfo.Name getName() {
                    return DataCenterInfo.Name.Netflix;
                }
            });
        }
        return eurekaInstanceConfig;
    }

    /**
     * Set all Eureka properties based on deployments.
     */
    private static void setEurekaProperties() {
        // Each source value is copied only when present, so existing properties stay unchanged
        // when the deployment context lacks one.
        String asgName = ConfigurationManager.getConfigInstance().getString("NETFLIX_AUTO_SCALE_GROUP");
        if (asgName != null) {
            logger.info("The asg name specified for the instance is :" + asgName);
            ConfigurationManager.getConfigInstance().setProperty(INSTANCE_CONFIG_PREFIX + "asgName", asgName);
        }
        String region = ConfigurationManager.getDeploymentContext().getDeploymentRegion();
        if (region != null) {
            logger.info("The region name specified for the instance is : " + region);
            ConfigurationManager.getConfigInstance().setProperty("eureka.region", region);
        }
        String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
        if (environment != null) {
            logger.info("The region name specified for the instance is : " + environment);
            ConfigurationManager.getConfigInstance().setProperty("eureka.environment", environment);
        }
        setEurekaKaryonProperties();
    }
    
    private static void setEurekaKaryonProperties() {
        // These prefixes match INSTANCE_CONFIG_PREFIX and DISCOVERY_PREFIX.
        ConfigurationManager.getConfigInstance().setProperty("com.netflix.karyon.eureka.properties.prefix", "netflix.appinfo.");
        ConfigurationManager.getConfigInstance().setProperty("com.netflix.karyon.eureka.client.properties.prefix", "netflix.discovery.");

        DataCenterInfo.Name dcType;
        // Uses the same "cloud" test as createEurekaInstanceConfig, so the type written here
        // agrees with the config class chosen there.
        if (DATACENTER_CLOUD.equals(ConfigurationManager.getDeploymentContext().getDeploymentDatacenter())) {
            dcType = DataCenterInfo.Name.Amazon;
        } else {
            dcType = DataCenterInfo.Name.Netflix;
        }

        ConfigurationManager.getConfigInstance().setProperty("com.netflix.karyon.eureka.datacenter.type", dcType.toString());
    }

    @Override
    public void updateStatus(ServiceStatus serviceStatus) {
        // Each status change goes straight to the handler from the provider.
        eurekaHandlerProvider.get().updateStatus(serviceStatus);
    }
}
