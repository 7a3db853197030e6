package com.netflix.client;

import java.net.URI;

import com.netflix.client.config.IClientConfig;

/**
 * A request of a client call: the target URI, the entity, the load balancer key and the
 * per-request override configuration.
 */
public class ClientRequest {

    protected URI uri;
    protected Object entity;
    protected Object loadBalancerKey;
    protected IClientConfig overrideConfig;

    public URI getUri() {
        return uri;
    }

    public Object getEntity() {
        return entity;
    }

    public Object getLoadBalancerKey() {
        return loadBalancerKey;
    }

    public IClientConfig getOverrideConfig() {
        return overrideConfig;
    }
}
