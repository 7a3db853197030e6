/*
 * A deprecated zone-aware load balancer that lets same-package code set the up-server list and
 * otherwise defers to its superclass.
 */
package com.netflix.niws.client;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import java.util.List;
import java.util.Map;

@Deprecated
public class ZoneAwareNIWSDiscoveryLoadBalancer<T extends Server> extends ZoneAwareLoadBalancer<T> {
    
     void setUpServerList(List<Server> upList) {
        // Stores the given list reference itself as the up-server list.
        upServerList = upList;
    }

     @Override
     protected void setServerListForZones(Map<String, List<Server>> zoneServersMap){
     	super.setServerListForZones(zoneServersMap);
     }
}
