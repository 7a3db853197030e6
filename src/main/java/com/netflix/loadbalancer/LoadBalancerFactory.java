/*
 * Holds load balancers in static state shared by every caller through the single instance: one
 * default, unnamed balancer plus a map from name to balancer. A null name, or a null appName with
 * a null version, maps to the default slot, while appName and version map to keys such as foo.v.2.
 * The discovery getters look up a key and, under the instance lock, create and register a
 * DiscoveryPingLoadBalancer only when none is stored yet, so repeated calls return the same
 * object.
 */
package com.netflix.loadbalancer;

import java.util.Map;

/**
 * Factory class, manages all LoadBalancers
 */
public class LoadBalancerFactory {
	/**
	 * Default balancer, used wherever the name is null.
	 */
	protected static ILoadBalancer loadBalancer = null;
	
	/**
	 * Named balancers; setLoadBalancerMap can replace this map with a caller's map, and
	 * getLoadBalancerMap returns it directly, so callers share the live map.
	 */
	private static Map<String,ILoadBalancer> namedLBMap = new LockMap<String,ILoadBalancer>();
	
	private static LoadBalancerFactory _instance = new LoadBalancerFactory();
	
	public static LoadBalancerFactory getInstance()
	{
		return _instance;
	}
	private LoadBalancerFactory()
	{
		
	}
	/**
	 * Default (unnamed) LoadBalancer
	 */
    protected ILoadBalancer getLoadBalancer()
    {
    	return loadBalancer;
    }
    /**
     * Default (unnamed) LoadBalancer
     * @param lb
     */
    protected void setLoadBalancer(ILoadBalancer lb)
    {
    	loadBalancer = lb;
    }
    
    /** 
     * Named LoadBalancers
     * @param name
     */
    public ILoadBalancer getNamedLoadBalancer(String name)
    {
    	if (null == name)
    		return getLoadBalancer();
    	
    	return namedLBMap.get(name);
    }
    
    /** 
     * Named LoadBalancers
     * @param appName
     * @param version
     */
    public ILoadBalancer getNamedLoadBalancer(String appName, String version)
    {
    	return getNamedLoadBalancer(getName(appName,version));
    }

    /**
     * Builds the key from appName and version: foo with version 2 gives foo.v.2, foo alone gives
     * foo, both null give null (the default slot), and a version without an appName throws.
     */
    private String getName(String appName, String version) {
        String name = null;
    	
        if ( (appName != null) && (version != null)) {
    		name = appName + ".v." + version;
    	} else if ( (appName != null) && (version == null)) {
    		name = appName;
    	} else if ( (appName == null) && (version != null)) {
    		throw new IllegalArgumentException("We dont support Loadbalancers with no appName");
    	}

		return name;
    }
    
    protected void removeLoadBalancer()
    {
    	loadBalancer = null;
    }
    
    public void removeNamedLoadBalancer(String name)
    {
    	if (null == name)
    	{
    		loadBalancer = null;
    	}
    	else
    	{
    		ILoadBalancer lb = getNamedLoadBalancer(name);
    		if (lb != null)
    			namedLBMap.remove(name);
    	}
    }
    
    public void setLoadBalancerMap(Map<String, ILoadBalancer> lbMap)
    {
    	
    		namedLBMap = lbMap;
    }
    
    public Map<String, ILoadBalancer> getLoadBalancerMap()
    {
    	return (namedLBMap);
    }
    public void setNamedLoadBalancer(String name, ILoadBalancer lb)
    {
    	if (null == name)
    	{
    		setLoadBalancer(lb);
    	}
    	else
    	{
    		namedLBMap.put(name, lb);
    	}
    }
    
    /**
     * Same as the name-based setter, with the key built by getName, so a null appName and a null
     * version set the default balancer.
     */
    public void setNamedLoadBalancer(String appName, String version, ILoadBalancer lb)
    {
    	String name = getName(appName,version);
    	
    	if (null == name)
    	{
    		setLoadBalancer(lb);
    	}
    	else
    	{
    		namedLBMap.put(name, lb);
    	}
    }
    
    /**
     * Key for discovery balancers, in the same format as DiscoveryPingLoadBalancer.getIdentifier;
     * nulls print as the text null, so foo with no version, no vipAddress and not secure gives
     * foo[v:null][vip:null][s:nonSecure].
     */
    public String getIdentifier(String appName, String version, String vipAddress, boolean isSecure)
    {
    	String secureInfo = isSecure ? "Secure" : "nonSecure";
    	return appName + "[v:" + version + "][vip:" + vipAddress + "][s:" + secureInfo + "]";
    }
    /**
     * Returns Discovery Based LB for the given appid
     * @param appName
     */
    public ILoadBalancer getDiscoveryPingLoadBalancerForApp(String appName)
    {
    	return getDiscoveryPingLoadBalancerForApp(appName,null,false);	
    }
    
    /**
     * Returns Discovery Based LB for the given appid
     * @param appName
     * @param version
     * @param isSecure
     */
    public ILoadBalancer getDiscoveryPingLoadBalancerForApp(String appName, String version, boolean isSecure)
    {
    	return getDiscoveryPingLoadBalancerForApp(appName,version,null,isSecure);	
    }
    
    /**
     * Returns Discovery Based LB for the given appid
     * @param appName
     * @param version
     * @param vipAddress
     * @param isSecure
     */
    public synchronized ILoadBalancer getDiscoveryPingLoadBalancerForApp(String appName, String version, String vipAddress, boolean isSecure)
    {
    	ILoadBalancer lb = null;
    	if ( null == appName )
    		throw new IllegalArgumentException("appName cannot be null");

        // Keyed by the full identifier, so the same app with a different version, vipAddress or
        // security setting gets its own balancer.
        String name = getIdentifier(appName,version,vipAddress,isSecure);
        	
    	lb = namedLBMap.get(name);
    	if ( lb == null)
    	{
    		{
                // The constructor fetches the first server list, and enabling then starts the
                // 30-second refresh before the balancer is stored in the map.
                lb = new DiscoveryPingLoadBalancer(appName,version,vipAddress,isSecure);
                ((DiscoveryPingLoadBalancer)lb).enableAndInitLearnNewServersFeature();
                setNamedLoadBalancer(name, lb);        			
    		}
    	}
    	return lb;
    }
    
    /**
     * Get Discovery based LB for the given hostandPort
     * @param hostAndPort
     */
    @Deprecated
    public ILoadBalancer getDiscoveryPingLoadBalancerForHostAndPort(String hostAndPort)
    {
    	boolean isSecure = false;
    	// Security is inferred from the string itself: only a value starting with https is treated
    	// as secure.
    	if ( (hostAndPort != null) && hostAndPort.startsWith("https"))
    	{
    		isSecure = true;
    	}    
        return getDiscoveryPingLoadBalancerForHostAndPort(hostAndPort, isSecure);	
    }

    /**
     * Returns Discovery Based LB for the given hostAndPort
     * @param hostAndPort
     * @param isSecure
     */
    public synchronized ILoadBalancer getDiscoveryPingLoadBalancerForHostAndPort(String hostAndPort, boolean isSecure)
    {
    	ILoadBalancer lb = null;
    	if ( null == hostAndPort )
    		throw new IllegalArgumentException("hostAndPort cannot be null");

        // The raw hostAndPort string is the key and isSecure takes no part in it, so a second call
        // with the same string but a different flag returns the first balancer; unlike the app
        // path, no background refresh is started.
        String name = hostAndPort;
        	
    	lb = namedLBMap.get(name);
    	if ( lb == null)
    	{
            lb = new DiscoveryPingLoadBalancer(hostAndPort, true,  isSecure);
            namedLBMap.put(name, lb);        			
    	}
    	return lb;
    }
    	
}
