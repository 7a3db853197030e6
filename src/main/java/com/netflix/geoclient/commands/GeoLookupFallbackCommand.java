package com.netflix.geoclient.commands;

import com.google.common.annotations.VisibleForTesting;
import com.netflix.config.FastProperty;
import com.netflix.geoclient.CurrentGeoData;
import com.netflix.geoclient.GeoClient;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoPolicy;
import com.netflix.geoclient.GeoRequest;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.NFDependencyOwner;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

import java.util.List;

/**
 * Command for attempting to get country info from SaaS based API, or in case of failure via static
 * fallback info.
 */
@NFDependencyCommandInfo(
    commandDetails = "Fallback Geo Lookup",
    fallbackStyle = NFDependencyCommandInfo.FallbackStyle.LocalCache,
    fallbackDetails =
            "tries Akamai fallback if enabled, else uses fallback countries provided in GeoRequest,"
                    + " else uses FastProperty",
    customerImpact = NFDependencyCommandInfo.CustomerImpact.Insignificant)
public class GeoLookupFallbackCommand extends NFDependencyCommand<GeoLookupResult> {
    private static final ILog LOG = LogManager.getLogger(GeoLookupFallbackCommand.class);
    /**
     * Must stay declared above DEFAULT_COUNTRY, because static fields initialize in textual order
     * and lookupDefaultCountry reads this property. The listener re-resolves the country on every
     * property change.
     */
    private static final FastProperty.StringProperty DEFAULT_COUNTRY_PROP =
            new FastProperty.StringProperty("geo.default-country", null) {
                @Override
                protected void propertyChanged() {
                    updateDefaultCountry();
                }
            };

    // accessed from multiple threads. Must be volatile
    private static volatile ISOCountry DEFAULT_COUNTRY = lookupDefaultCountry();

    private static final void updateDefaultCountry() {
        DEFAULT_COUNTRY = lookupDefaultCountry();
    }

    /**
     * Returns null when the property is unset or not a known country. A parse error is logged
     * rather than thrown, so a bad value disables the property fallback instead of failing class
     * loading.
     */
    private static final ISOCountry lookupDefaultCountry() {
        String rawCountry = DEFAULT_COUNTRY_PROP.get();
        ISOCountry newCountry = null;
        if (rawCountry != null) {
            try {
                newCountry = NFCountry.findInstance(rawCountry);
            } catch (IllegalArgumentException e) {
                LOG.error(e);
            }
        }
        return newCountry;
    }

    private final GeoPolicy policy;
    private final GeoRequest request;
    private final GeoClient client;
    private final NFDependencyOwner owner;

    /**
     * Constructs an instance of {@link GeoLookupFallbackCommand}
     *
     * @param request the geo request
     * @param policy geo policy
     * @param client geo client
     * @param owner dependency owner
     */
    public GeoLookupFallbackCommand(
            GeoRequest request, GeoPolicy policy, GeoClient client, NFDependencyOwner owner) {
        super(owner);
        this.request = request;
        this.policy = policy;
        this.client = client;
        this.owner = owner;
    }

    /** @return default country read from fast property */
    @VisibleForTesting
    ISOCountry getFallbackCountryFromProperty() {
        return DEFAULT_COUNTRY;
    }

    /**
     * Executes the geo lookup fallback command.
     *
     * <p>If SaaS fallback is enabled in the request settings, attempts {@link #geoLookup()}. If
     * that is disabled or fails, the result is built from the request's fallback countries or the
     * default country fast property, see {@link #loadFromRequestFallbacksOrProperty()}.
     *
     * @return a geo lookup result
     */
    @Override
    protected GeoLookupResult run() throws NFDependencyException {
        // GeoLookupCommand.getFallback always sets this flag explicitly. A request built elsewhere
        // must set it too, since a null Boolean cannot be unboxed here.
        if (request.getSettings().isFallbackToSaaSEnabled()) {
            try {
                GeoLookupResult r = geoLookup();
                GeoLookupStats.instance().incrementSaasSuccess();
                return r;
            } catch (GeoClientException e) {
                GeoLookupStats.instance().incrementSaasFailure();
                // A SaaS failure is logged and falls through to the static fallbacks instead of
                // failing the command.
                LOG.error(e);
            }
        }
        return loadFromRequestFallbacksOrProperty();
    }

    /**
     * Fallback for {@link #run()}.
     *
     * @return a geo lookup result
     */
    @Override
    protected GeoLookupResult getFallback() {
        return loadFromRequestFallbacksOrProperty();
    }

    /**
     * @return result for the first fallback country of the request, else for the default country
     *     fast property
     * @throws IllegalStateException if no fallback country is available
     */
    @VisibleForTesting
    protected GeoLookupResult loadFromRequestFallbacksOrProperty() {
        List<ISOCountry> requestFallbacks = request.getFallbackCountries();
        GeoLookupResult.Source source = null;
        ISOCountry fallback;

        if (requestFallbacks != null && !requestFallbacks.isEmpty()) {
            // Only the first entry is used, so callers order the list by preference.
            fallback = requestFallbacks.iterator().next(); // just use the first
            source = GeoLookupResult.Source.REQUEST_FALLBACK;
            GeoLookupStats.instance().incrementRequestFallback();
        } else {
            fallback = getFallbackCountryFromProperty();
            if (fallback != null) {
                source = GeoLookupResult.Source.PROPERTY_FALLBACK;
                GeoLookupStats.instance().incrementPropertyFallback();
            }
        }

        if (fallback != null) {
            // Status comes from the fallback country, not from checkLocation. The result describes
            // that country rather than the caller's location.
            GeoPolicy.Status status = policy.getStatus(fallback);
            GeoData geoData = client.get(fallback);
            return new GeoLookupResult(geoData, status, source);
        }

        // Reached only when the request lists no fallback countries and the property is unset or
        // unrecognized.
        GeoLookupStats.instance().incrementNoFallback();
        throw new IllegalStateException("Geo lookup failed and no fallback country was provided");
    }

    @VisibleForTesting
    protected GeoLookupResult geoLookup() throws GeoClientException {
        GeoPolicy.Status status = policy.checkLocation(request);
        GeoData geoData = CurrentGeoData.get();
        return new GeoLookupResult(geoData, status, GeoLookupResult.Source.SAAS);
    }
}
