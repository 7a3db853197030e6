package com.netflix.client;

import com.netflix.client.config.IClientConfig;

/**
 * Implemented by classes that are instantiated by name from a client's configuration and then
 * initialized with it (load balancers, rules, pings).
 */
public interface IClientConfigAware {

    void initWithNiwsConfig(IClientConfig clientConfig);
}
