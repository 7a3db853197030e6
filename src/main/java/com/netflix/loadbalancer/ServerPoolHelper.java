package com.netflix.loadbalancer;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;
import com.netflix.registry.resource.ApplicationEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides helper methods to get the 
 * pool of IPs given a client application name and half qualified url
 * 
 *
 */
public class ServerPoolHelper {

	static  Map<String, ApplicationEnum> hostAndPortToAppIdMap = new HashMap<String, ApplicationEnum>();

	private static final Logger logger;
	
	static {
		/* Build the mapping between the hostAndPort of the appEnum to the appEnum so we can find the enum given a load balancer hostAndPort */
		ApplicationEnum apps[] = ApplicationEnum.values();
		for( int i=0;i<apps.length;i++ ) {
			if (apps[i].getHostAndPort()==null||apps[i].getHostAndPort().trim().equals("")) 
				continue;
			hostAndPortToAppIdMap.put(apps[i].getHostAndPort(), apps[i]);
		}
		logger = LoggerFactory.getLogger(ServerPoolHelper.class);
	}
	
	/**
	 * Get the pool of Servers registered in eureka.
	 * 
	 * @param appName : Name of the Application that is registered with the discovery service.
	 * @param version : Version of that application in the registry service. Only servers that are up and have same version are selected.
	 * @return
	 */
	public static List<Server> getServerPoolFromDiscoveryClient(String appName, String version) { 
		return getServerPoolFromDiscoveryClient(appName, version, false);
	}
	
	public static List<Server> getServerPoolFromDiscoveryClient(String appName, String version, boolean isSecure) { 
		List<Server> serverList = new ArrayList<Server>();
		
		Application app = null;
		DiscoveryClient dClient = DiscoveryManager.getInstance().getDiscoveryClient();
		if (dClient != null) 
			app = dClient.getApplication(appName);

		if (app != null) {

			List<InstanceInfo> listOfinstanceInfo = app.getInstances();
			serverList = getServersFromInstances(version, listOfinstanceInfo, isSecure);
		}
		return serverList;
	}


	/**
	 * Get the pool of servers given a host and port. This looks up the information of the hostAndPort in ApplicationEnum 
	 * so we can find which application was being targeted. If an application 
	 * is not found for the registry than an empty list will be returned.
	 *
	 * @param hostAndPortOrUrl : This is the host and port of the application as defined in the ApplicationEnum class.
	 * @return
	 */
	public static List<Server> getServerPoolFromDiscoveryClientUsingHostAndPort(String hostAndPortOrUrl) {
		List<Server> serverList = new ArrayList<Server>();

		String sanitizedHostAndPort = hostAndPortOrUrl;
		if (sanitizedHostAndPort.startsWith("https://")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(sanitizedHostAndPort.indexOf("https://")+"https://".length()); 
		else if (sanitizedHostAndPort.startsWith("http://")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(sanitizedHostAndPort.indexOf("http://")+"http://".length()); 
		if (sanitizedHostAndPort.contains("/")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(0, sanitizedHostAndPort.indexOf("/"));
		
		/* Given the hostAndPort try to find the application Enum for the application. */
		ApplicationEnum ae = hostAndPortToAppIdMap.get(sanitizedHostAndPort);
		if (ae!=null) {
			serverList = getServerPoolFromDiscoveryClient(ae.getName(), null, hostAndPortOrUrl.startsWith("https"));
		}
		return serverList;
	}
	

	/**
	 * Get the pool of Servers from the vipAddress that has been registered in eureka. 
	 * 
	 * @param vipAddress
	 * @param version
	 * @param isSecure
	 * @return
	 */
	public static List<Server> getServerPoolFromDiscoveryClientUsingVipAddress(String vipAddress, String version, boolean isSecure) {
		return getServerPoolFromDiscoveryClientUsingVipAddress(vipAddress, version, isSecure, null); 
	}

	/**
	 * Get the pool of Servers from the vipAddress that has been registered in eureka. 
	 * 
	 * @param vipAddress
	 * @param version
	 * @param isSecure
	 * @param serviceRegions
	 * @return
	 */
	public static List<Server> getServerPoolFromDiscoveryClientUsingVipAddress(String vipAddress, String version, boolean isSecure, @Nullable String serviceRegions ) {
		String sanitizedHostAndPort = vipAddress;
		if (sanitizedHostAndPort.startsWith("https://")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(sanitizedHostAndPort.indexOf("https://")+"https://".length()); 
		else if (sanitizedHostAndPort.startsWith("http://")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(sanitizedHostAndPort.indexOf("http://")+"http://".length()); 
		if (sanitizedHostAndPort.contains("/")) 
			sanitizedHostAndPort = sanitizedHostAndPort.substring(0, sanitizedHostAndPort.indexOf("/"));
		
		return getServersGivenVipAddress(sanitizedHostAndPort, version, isSecure, serviceRegions);
	}

	
	private static List<Server> getServersGivenVipAddress(String vipAddress, String version, boolean isSecure,  @Nullable String serviceRegions) {
		List<Server> serverList = Collections.emptyList();
		try {

			DiscoveryClient dClient = DiscoveryManager.getInstance().getDiscoveryClient();
			if (null == dClient) {
				return new ArrayList<Server>();
			}
			List<InstanceInfo> listOfinstanceInfo = dClient.getInstancesByVipAddress(vipAddress, isSecure, serviceRegions);

			serverList = getServersFromInstances(version, listOfinstanceInfo, isSecure);

		} catch (Throwable e) {
			logger.error("Error getting servers from Discovery",e);
		}
		return serverList;
	}
	

	private static List<Server> getServersFromInstances(String version,
			List<InstanceInfo> listOfinstanceInfo, boolean isSecure) {
		List<Server> serverList = new ArrayList<Server>();
		if (listOfinstanceInfo != null) {
			for (InstanceInfo ii : listOfinstanceInfo) {
				/*
				 * Filter out the servers that belong to the same version we
				 * running and are up
				 */
				String iiV = ii.getVersion() == null ? "defaultVersion" : ii
						.getVersion();
				String v = version == null ? iiV : version;
				if (iiV
						.equals(v)
						&& ii.getStatus().equals(InstanceInfo.InstanceStatus.UP)) 
					serverList.add(getServer(isSecure, ii));	
			}
		}
		return serverList;
	}

	private static Server getServer(boolean isSecure, InstanceInfo ii) {
		String host = ii.getHostName();
		String ipAddr = ii.getIPAddr();
		int port = -1;
		if (!isSecure) 
			port = ii.getPort() == -1 ? 80 : ii.getPort();
		else 
			port = ii.getSecurePort() == -1 ? 443 : ii.getSecurePort();
		
		/* Build a server object based on the hostname/IP addr and Port */
		String sOrI = host!=null?host:ipAddr;
		if (sOrI!=null) {
			Server s = new Server(sOrI, port);
			
			/*
			 * Now that we got valid servers lets set the zone on it based on the instance info
			 */
			String zone = DiscoveryClient.getZone(ii);
			if (zone!=null) 
				s.setZone(zone);
			else 
				s.setZone("UNKNOWN");
	
			return s;
		}
		return null;
	}

	
}
