package com.netflix.niws.client;

import com.netflix.loadbalancer.NFLoadBalancer;

/**
 * This class implements a ping based on current status of the instances in
 * discovery.
 */
public class NIWSDiscoveryPing extends com.netflix.niws.loadbalancer.NIWSDiscoveryPing{
    /**
     * Accepts the legacy NiwsClientConfig type and passes it unchanged to the parent
     * implementation.
     */
    public void initWithNiwsConfig(NiwsClientConfig niwsClientConfig) {
        super.initWithNiwsConfig(niwsClientConfig);
    }

    public void setLb(@SuppressWarnings("rawtypes") NFLoadBalancer lb) {
        super.setLb(lb);
    }

}
