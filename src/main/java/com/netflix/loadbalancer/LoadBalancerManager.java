/*
 * Exposes load balancing as a platform component named LOADBALANCER through one eagerly created
 * instance. Initialization only moves the status through INITIALIZING to INITIALIZED, and shutdown
 * empties the factory's named balancers and ends in SHUTDOWN.
 */
package com.netflix.loadbalancer;

import com.netflix.platform.components.ComponentException;
import com.netflix.platform.components.IComponent;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * LoadBalancerManager component
 */
public class LoadBalancerManager implements IComponent {
    public static final String NAME = "LOADBALANCER";
    private static volatile LoadBalancerManager s_instance = new LoadBalancerManager();
    private volatile Status _status = Status.UNTOUCHED;
    private Properties props = new Properties();
   
  
    /**
     * Constructor: singleton
     */
    private LoadBalancerManager() {
    }
    
    /**
     * get the singleton instance
     * @return LoadBalancerManager
     */
    public static LoadBalancerManager getInstance() {
        return s_instance;
    }

    public String getName() {
        return NAME;
    }

    public Properties getProperties() {
        return props;
    }

    public Status getStatus() {
        return _status;
    }

    public void initComponent() throws ComponentException {
        _status = Status.INITIALIZING;
        
        _status = Status.INITIALIZED;
    }

    public void shutdownComponent() throws ComponentException {
        _status = Status.SHUTTINGDOWN;
        
        try {
            Map<String,ILoadBalancer> lbMap = LoadBalancerFactory.getInstance().getLoadBalancerMap();
            // The names are copied first so that removing entries from the factory map does not
            // happen while its key set is being iterated.
            Set<String> lbNames = new HashSet<String>();
            lbNames.addAll(lbMap.keySet());
            for (String lbName : lbNames) {
                LoadBalancerFactory.getInstance().removeNamedLoadBalancer(lbName);
            }
        } catch (Exception e) {
            // Any failure is printed and shutdown still ends in SHUTDOWN; removal only drops map
            // entries and calls nothing on the balancers themselves.
            e.printStackTrace();
        }
        
        _status = Status.SHUTDOWN;
    }
    
    public void setProperties(Properties props) throws ComponentException {
        this.props = props;
    }
}
