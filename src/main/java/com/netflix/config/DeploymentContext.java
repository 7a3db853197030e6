package com.netflix.config;

/**
 * Where this application is deployed: its environment, datacenter and region.
 */
public interface DeploymentContext {
    String getDeploymentEnvironment();

    String getDeploymentDatacenter();

    String getDeploymentRegion();
}
