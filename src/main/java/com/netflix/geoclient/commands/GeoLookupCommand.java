/*
 * Runs a geo lookup as a dependency command and hands failures to a second command. run() copies
 * the request with native mode on and SaaS fallback off, gets a status from the policy's location
 * check and the geo data from CurrentGeoData.get(), and tags the result NATIVE. A
 * GeoClientException is counted as a native failure and rethrown as an NFDependencyException.
 * getFallback() makes another copy with native mode off and the caller's SaaS flag, then runs
 * GeoLookupFallbackCommand synchronously under fallbackOwner. Every outcome is counted in the
 * shared GeoLookupStats instance.
 */
package com.netflix.geoclient.commands;

import com.google.common.annotations.VisibleForTesting;
import com.netflix.geoclient.CurrentGeoData;
import com.netflix.geoclient.GeoClient;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDependencyOwners;
import com.netflix.geoclient.GeoPolicy;
import com.netflix.geoclient.GeoRequest;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.NFDependencyOwner;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

@NFDependencyCommandInfo(
    commandDetails = "Primary/Native Geo Lookup",
    fallbackStyle = NFDependencyCommandInfo.FallbackStyle.RemoteCache,
    fallbackDetails = "see GeoLookupFallbackCommand",
    customerImpact = NFDependencyCommandInfo.CustomerImpact.Insignificant)
public class GeoLookupCommand extends NFDependencyCommand<GeoLookupResult> {
    private static final ILog LOG = LogManager.getLogger(GeoLookupCommand.class);

    private final GeoPolicy policy;
    private final GeoRequest request;
    private final GeoClient client;
    private final NFDependencyOwner owner;

    /**
     * Used only when getFallback builds the fallback command, so a setFallbackOwner call must come
     * before execution to have any effect.
     */
    private NFDependencyOwner fallbackOwner = GeoDependencyOwners.GEO_LOOKUP_FALLBACK;

    public GeoLookupCommand(GeoRequest request, GeoPolicy policy, GeoClient client) {
        this(request, policy, client, GeoDependencyOwners.GEO_LOOKUP);
    }

    /**
     * The owner goes to the base command and is also kept, so that the NFDependencyException
     * thrown from run names the same owner.
     */
    public GeoLookupCommand(
            GeoRequest request, GeoPolicy policy, GeoClient client, NFDependencyOwner owner) {
        super(owner);
        this.request = request;
        this.policy = policy;
        this.client = client;
        this.owner = owner;
    }

    /**
     * Returns this so it can be chained, as in new GeoLookupCommand(r, p, c).setFallbackOwner(o).
     */
    public GeoLookupCommand setFallbackOwner(NFDependencyOwner fallbackOwner) {
        this.fallbackOwner = fallbackOwner;
        return this;
    }

    protected GeoRequest request() {
        return request;
    }

    protected GeoPolicy policy() {
        return policy;
    }

    protected NFDependencyOwner fallbackOwner() {
        return fallbackOwner;
    }

    @Override
    protected GeoLookupResult run() throws NFDependencyException {
        try {
            // Looks up with a copy whose settings force nativeModeEnabled=true and
            // fallbackToSaaSEnabled=false, and the stored request is passed on to getFallback.
            GeoRequest requestCopy = copyRequest(request(), true, false);
            GeoLookupResult r = geoLookup(requestCopy);
            GeoLookupStats.instance().incrementNativeSuccess();
            return r;
        } catch (GeoClientException e) {
            GeoLookupStats.instance().incrementNativeFailure();
            // Only GeoClientException is caught and counted as a native failure.
            throw new NFDependencyException(owner, getClass(), "error performing geo lookup", e);
        }
    }

    @VisibleForTesting
    protected GeoLookupResult geoLookup(GeoRequest request) throws GeoClientException {
        GeoPolicy.Status status = policy().checkLocation(request);
        GeoData geoData = CurrentGeoData.get();
        return new GeoLookupResult(geoData, status, GeoLookupResult.Source.NATIVE);
    }

    /** Default fallback returned in case of failure */
    @Override
    protected GeoLookupResult getFallback() {
        GeoRequest request = request();
        GeoRequest.Settings settings = request.getSettings();
        // Treats missing settings or a null flag as false. For example, settings with the flag
        // unset give false, and a flag of TRUE gives true.
        Boolean fallbackToSaas =
                settings != null && settings.isFallbackToSaaSEnabled() != null
                        ? settings.isFallbackToSaaSEnabled()
                        : false;
        // The fallback copy turns native mode off. GeoLookupFallbackCommand.run reads the SaaS
        // flag to decide whether to try a SaaS lookup before the request's fallback countries or
        // the default-country property.
        GeoRequest fallbackRequest = copyRequest(request, false, fallbackToSaas);
        return new GeoLookupFallbackCommand(fallbackRequest, policy, client, fallbackOwner())
                .execute();
    }

    /**
     * Rebuilds the copy's settings from their own builder and overrides only the two mode flags.
     * It then builds a new request that carries those settings.
     */
    private static final GeoRequest copyRequest(
            GeoRequest request, boolean nativeModeEnabled, boolean fallbackToSaasEnabled) {
        GeoRequest requestCopy = request.copy();
        GeoRequest.Builder builder = requestCopy.getBuilder();
        GeoRequest.Settings settings =
                requestCopy
                        .getSettings()
                        .getBuilder()
                        .nativeModeEnabled(nativeModeEnabled)
                        .fallbackToSaaSEnabled(fallbackToSaasEnabled)
                        .build();
        return builder.settings(settings).build();
    }
}
