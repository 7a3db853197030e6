/*
 * A REST client of the discovery service. At construction it fetches the registry, using the
 * configured backup class if that fetch fails, and then registers this instance. It then schedules
 * one daemon thread that renews the lease and refetches the registry at the configured interval.
 * Lookups read only the last fetched registry, which each fetch replaces in a single assignment to
 * a volatile field. Shutdown stops the thread, removes the registration and releases the HTTP
 * client.
 */
package com.netflix.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MediaType;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.provider.DiscoveryJerseyProvider;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.discovery.shared.LookupService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the discovery service: registers this instance and renews its lease, and keeps
 * a copy of the registry, fetched at start and then at the refresh interval, to answer lookups.
 * When the service cannot be reached at start, the registry comes from the configured
 * {@link BackupRegistry}.
 */
public class DiscoveryClient implements LookupService {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryClient.class);

    private final InstanceInfo myInfo;
    private final EurekaClientConfig clientConfig;
    private final Client jerseyClient;
    private final ScheduledExecutorService scheduler;
    /**
     * Starts as an empty registry so lookups work before any fetch. The class only ever reassigns
     * this field.
     */
    private volatile Applications localRegionApps = new Applications();

    public DiscoveryClient(InstanceInfo myInfo, EurekaClientConfig clientConfig) {
        this.myInfo = myInfo;
        this.clientConfig = clientConfig;
        this.jerseyClient = Client.create(new DefaultClientConfig(DiscoveryJerseyProvider.class));
        // The 5-second connect and read timeouts also bound how long construction can block on a
        // service that cannot be reached.
        this.jerseyClient.setConnectTimeout(5000);
        this.jerseyClient.setReadTimeout(5000);
        // A single thread runs renew and then fetch in sequence, so the two never overlap. The
        // thread is a daemon so the pool does not keep the JVM alive, and its name carries the app
        // name or nothing when there is no instance info.
        this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DiscoveryClient-" + (DiscoveryClient.this.myInfo == null ? "" : DiscoveryClient.this.myInfo.getAppName()));
                t.setDaemon(true);
                return t;
            }
        });
        // The backup is used only when this first fetch fails, including when no service URL is
        // set. Failed refreshes later on keep the last registry instead.
        if (clientConfig.shouldFetchRegistry() && !fetchRegistry()) {
            fetchRegistryFromBackup();
        }
        // Registration follows the first fetch, so construction waits on both calls.
        if (myInfo != null && clientConfig.shouldRegisterWithEureka()) {
            register();
        }
        // Raises an interval below 1 to 1, since the scheduler rejects a period of zero or less;
        // for example, a configured 0 gives 1 second. The first run comes one interval after
        // construction.
        int interval = Math.max(1, clientConfig.getRegistryFetchIntervalSeconds());
        // With a fixed delay, a slow call pushes the next run back instead of letting runs pile
        // up.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (DiscoveryClient.this.myInfo != null && DiscoveryClient.this.clientConfig.shouldRegisterWithEureka()) {
                    renew();
                }
                if (DiscoveryClient.this.clientConfig.shouldFetchRegistry()) {
                    fetchRegistry();
                }
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Read from configuration on every call, so a changed URL applies to the next request.
     */
    private String serviceUrl() {
        return clientConfig.getEurekaServerServiceUrl();
    }

    boolean register() {
        if (serviceUrl() == null) {
            return false;
        }
        try {
            // Posts the instance as JSON to apps/<appName>; a status of 200 or 204 counts as
            // success.
            ClientResponse r = jerseyClient.resource(serviceUrl() + "apps/" + myInfo.getAppName())
                    .type(MediaType.APPLICATION_JSON).post(ClientResponse.class, myInfo);
            // Closes the response at once, since only its status is used.
            r.close();
            return r.getStatus() == 204 || r.getStatus() == 200;
        } catch (Exception e) {
            logger.warn("Unable to register " + myInfo + " with the discovery service at " + serviceUrl(), e);
            return false;
        }
    }

    /** Renews the lease and sends the current status; registers again when the service does not know the instance. */
    boolean renew() {
        if (serviceUrl() == null) {
            return false;
        }
        try {
            ClientResponse r = jerseyClient.resource(serviceUrl() + "apps/" + myInfo.getAppName() + "/" + myInfo.getId())
                    .queryParam("status", myInfo.getStatus().name()).put(ClientResponse.class);
            r.close();
            // A 404 means the service holds no lease for this instance, so it registers again and
            // returns that result.
            if (r.getStatus() == 404) {
                return register();
            }
            return r.getStatus() == 200;
        } catch (Exception e) {
            logger.warn("Unable to renew the lease of " + myInfo, e);
            return false;
        }
    }

    /** Fetches the whole registry; true when it was fetched. */
    boolean fetchRegistry() {
        if (serviceUrl() == null) {
            return false;
        }
        try {
            // The field is assigned only after the whole GET succeeds, so a failure leaves the
            // previous registry in place.
            localRegionApps = jerseyClient.resource(serviceUrl() + "apps").accept(MediaType.APPLICATION_JSON).get(Applications.class);
            return true;
        } catch (Exception e) {
            logger.warn("Unable to fetch the registry from the discovery service at " + serviceUrl(), e);
            return false;
        }
    }

    private void fetchRegistryFromBackup() {
        String backupRegistryImpl = clientConfig.getBackupRegistryImpl();
        if (backupRegistryImpl == null) {
            return;
        }
        try {
            // Creates the class by name through its no-argument constructor. A null result keeps
            // the current registry. Any error, including a class that is not a BackupRegistry, is
            // logged rather than thrown.
            Applications apps = ((BackupRegistry) Class.forName(backupRegistryImpl).newInstance()).fetchRegistry();
            if (apps != null) {
                localRegionApps = apps;
            }
        } catch (Exception e) {
            logger.error("Unable to fetch the registry from the backup registry " + backupRegistryImpl, e);
        }
    }

    @Override
    public Application getApplication(String appName) {
        return localRegionApps.getRegisteredApplications(appName);
    }

    @Override
    public Applications getApplications() {
        return localRegionApps;
    }

    public Applications getApplicationsForARegion(String region) {
        // Any region other than the local one gets a new, empty Applications.
        return isLocalRegion(region) ? localRegionApps : new Applications();
    }

    public Set<String> getAllKnownRegions() {
        Set<String> regions = new HashSet<String>();
        // Only the configured region is known, so the set always has one entry.
        regions.add(clientConfig.getRegion());
        return regions;
    }

    private boolean isLocalRegion(String region) {
        // Null or blank means the local region; otherwise the region is trimmed and compared
        // ignoring case, so " US-EAST-1 " matches us-east-1.
        return region == null || region.trim().length() == 0 || region.trim().equalsIgnoreCase(clientConfig.getRegion());
    }

    @Override
    public List<InstanceInfo> getInstancesById(String id) {
        List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
        // Collects a match from every application, so one id shared by several applications gives
        // several entries.
        for (Application app : localRegionApps.getRegisteredApplications()) {
            InstanceInfo info = app.getByInstanceId(id);
            if (info != null) {
                instances.add(info);
            }
        }
        return instances;
    }

    public List<InstanceInfo> getInstancesByVipAddress(String vipAddress, boolean secure) {
        return getInstancesByVipAddress(vipAddress, secure, null);
    }

    /**
     * The instances whose (secure) VIP address list holds the given VIP address, in the given
     * regions (comma separated; null for the local region). Only the local region's registry is
     * kept, so other regions have no instances.
     */
    public List<InstanceInfo> getInstancesByVipAddress(String vipAddress, boolean secure, String regions) {
        // A null list means the local region. A list counts as local if any entry matches; for
        // example, "eu-west-1, us-east-1" counts as local when the local region is us-east-1.
        boolean local = regions == null;
        if (!local) {
            for (String region : regions.split(",")) {
                local |= isLocalRegion(region);
            }
        }
        // A list with no local region, or a null VIP address, returns an immutable empty list.
        if (!local || vipAddress == null) {
            return Collections.emptyList();
        }
        List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
        for (Application app : localRegionApps.getRegisteredApplications()) {
            for (InstanceInfo info : app.getInstances()) {
                String vips = secure ? info.getSecureVipAddress() : info.getVIPAddress();
                if (vips != null) {
                    // Each comma-separated VIP entry is trimmed and compared ignoring case. The
                    // break adds an instance at most once, even if several of its entries match.
                    for (String vip : vips.split(",")) {
                        if (vip.trim().equalsIgnoreCase(vipAddress.trim())) {
                            instances.add(info);
                            break;
                        }
                    }
                }
            }
        }
        return instances;
    }

    /**
     * The availability zone of an instance in the cloud, else null.
     */
    public static String getZone(InstanceInfo info) {
        // Only cloud data-center info carries an availability zone; any other kind gives null.
        if (info.getDataCenterInfo() instanceof AmazonInfo) {
            return ((AmazonInfo) info.getDataCenterInfo()).get(AmazonInfo.MetaDataKey.availabilityZone);
        }
        return null;
    }

    /** Stops the refresh and removes this instance's registration. */
    public void shutdown() {
        // Stops the scheduler first, interrupting any running task, before the unregister call.
        scheduler.shutdownNow();
        if (myInfo != null && clientConfig.shouldRegisterWithEureka() && serviceUrl() != null) {
            try {
                // Sends a DELETE for this instance's entry and closes the response unread; a
                // failure is only logged.
                jerseyClient.resource(serviceUrl() + "apps/" + myInfo.getAppName() + "/" + myInfo.getId()).delete(ClientResponse.class).close();
            } catch (Exception e) {
                logger.warn("Unable to unregister " + myInfo, e);
            }
        }
        // Releases the HTTP client last, after the unregister call that needs it.
        jerseyClient.destroy();
    }
}
