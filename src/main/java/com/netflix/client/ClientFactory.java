/*
 * Keeps one load balancer per client name for the life of the JVM. The first call for a name
 * builds it from that name's properties and stores it both here and in LoadBalancerFactory. Later
 * calls return the stored instance whatever config class they pass.
 */
package com.netflix.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerFactory;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;

/**
 * Creates named load balancers from the properties of a named client: the class named by
 * NFLoadBalancerClassName is instantiated and initialized with the client's configuration.
 */
public class ClientFactory {

    private static final Map<String, ILoadBalancer> namedLBMap = new ConcurrentHashMap<String, ILoadBalancer>();

    /**
     * Synchronized, so concurrent first calls for one name build a single balancer.
     */
    public static synchronized ILoadBalancer getNamedLoadBalancer(String name, Class<? extends IClientConfig> configClass) {
        ILoadBalancer lb = namedLBMap.get(name);
        if (lb != null) {
            return lb;
        }
        try {
            IClientConfig clientConfig = configClass.newInstance();
            clientConfig.loadProperties(name);
            // With no NFLoadBalancerClassName set, ZoneAwareLoadBalancer is built; the named class
            // needs a public no-argument constructor.
            String className = String.valueOf(clientConfig.getProperty(NiwsClientConfigKey.NFLoadBalancerClassName,
                    ZoneAwareLoadBalancer.class.getName()));
            lb = (ILoadBalancer) Class.forName(className).newInstance();
            if (lb instanceof IClientConfigAware) {
                ((IClientConfigAware) lb).initWithNiwsConfig(clientConfig);
            }
        } catch (Exception e) {
            // A failure stores nothing, so the next call for the name tries again.
            throw new RuntimeException("Unable to create load balancer " + name, e);
        }
        namedLBMap.put(name, lb);
        LoadBalancerFactory.getInstance().setNamedLoadBalancer(name, lb);
        return lb;
    }
}
