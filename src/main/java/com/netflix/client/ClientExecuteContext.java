/*
 * Holds per-request state that client components share. Each component, looked up by object
 * identity, gets its own concurrent map. The map registered under the object passed to the
 * constructor is also the global context that the typed getters read. Components get or lazily
 * create their own map with getSubContext, and can take a snapshot of the global map with
 * getReadOnlyGlobalContext.
 */
package com.netflix.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An object (context) containing context information when
 * making a client request using {@link LoadBalancerExecutor}
 */
public class ClientExecuteContext {

    public static String TARGET_APP = "targetApp";
    public static String CLIENT_APP = "clientApp";
    public static String VIP = "vip";
    public static String RESTCLIENT_NAME = "restClientName";
    
    /**
     * Keyed by identity rather than equals, so two equal but distinct objects get separate maps.
     */
    private Map<Object, Map<String, Object>> subContexts;
    /**
     * Global context, can be used by any client component. 
     */
    private Map<String, Object> globalContext;

    public ClientExecuteContext(Object restClient) {
        subContexts = Maps.newIdentityHashMap();
        globalContext = Maps.newConcurrentMap();
        // The constructor's object and globalContext share one map, so entries written through
        // getSubContext(restClient) are what the getters below return.
        subContexts.put(restClient, globalContext);
    }

    public Map<String, Object> getSubContext(Object obj) {
        Map<String, Object> subContext = subContexts.get(obj);
        if (subContext == null) {
            subContext = Maps.newConcurrentMap();
            subContexts.put(obj, subContext);
        }
        return subContext;
    }
    
    
    public Map<String, Object> getReadOnlyGlobalContext() {
        // Takes a snapshot, so later writes to the global context do not appear in the returned
        // map.
        return ImmutableMap.<String, Object>copyOf(globalContext);
    }
    
    public final String getTargetApp() {
        return (String) globalContext.get(TARGET_APP);
    }
    
    public final String getClientApp() {
        return (String) globalContext.get(CLIENT_APP);        
    }
    
    public final String getClientName() {
        return (String) globalContext.get(RESTCLIENT_NAME);                
    }
    
    public final String getVipAddresses() {
        return (String) globalContext.get(VIP);                
    }
}
