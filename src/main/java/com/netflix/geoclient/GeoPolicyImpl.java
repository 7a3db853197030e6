/*
 * Decides whether a request may proceed based on the country it comes from, using a cache of
 * per-country metadata fetched from the geo service. When a discovery client exists, the singleton
 * constructor fills the cache once on the calling thread and then schedules the same refresh task
 * at a fixed delay. checkLocation asks the GeoClient for GeoData and uses a forced status from
 * overridden data if there is one; otherwise it derives the status from the current and signup
 * countries. Each refresh swaps in a new map and pushes a country-to-contract-country map into
 * GeoClientImpl.
 */
package com.netflix.geoclient;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.geoclient.dao.GeoCountryMetadata;
import com.netflix.geoclient.dao.GeoCountryMetadataResponse;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;
import com.netflix.util.concurrent.NFScheduledExecutorPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeoPolicyImpl implements GeoPolicy {
    private static final ILog LOGGER = LogManager.getLogger(GeoPolicyImpl.class);

    private static final String PROP_COUNTRIES_REFRESH_INTERVAL = 
            "netflix.geoclient.countries.refresh_interval_in_secs";

    /**
     * Only whole-map assignment touches this field, so readers see either the old or the new
     * snapshot. It starts empty, which makes getStatus fall back to its built-in US/CA default
     * until a refresh succeeds.
     */
    private volatile Map<ISOCountry, CountryMetadata> _countryToMetaMap = Collections.emptyMap();

    private final AtomicLong _callsCnt = new AtomicLong();
    private final GeoClient _client;

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and JVM class
     * initialization makes that construction happen once.
     */
    private static final class Holder {
        private static GeoPolicy s_instance = new GeoPolicyImpl();

        static GeoPolicy getInstance() {
            return s_instance;
        }
    }

    public static GeoPolicy getInstance() {
        return Holder.getInstance();
    }

    private GeoPolicyImpl() {
        _client = GeoClientImpl.getInstance();
        // Seconds between refreshes, and also the delay before the first scheduled one; defaults
        // to 90.
        int refreshDelay = NetflixConfiguration.getConfigInstance()
            .getInt(PROP_COUNTRIES_REFRESH_INTERVAL, 90);

        // the countries cache is only loaded when a discovery client is available
        if (DiscoveryManager.getInstance().getDiscoveryClient() != null) {
            CountriesCacheRefreshThread cacheRefreshThread = new CountriesCacheRefreshThread();
            // run() is called directly, so the warmup finishes before the constructor returns.
            // Failures are only logged inside run, which is why emptiness is checked afterwards.
            cacheRefreshThread.run();
            if (_countryToMetaMap.isEmpty()) {
                LOGGER.error(
                        "The Countries Cache warmup failed! " +
                        "The countries map will be empty for at least the next " +
                        refreshDelay + " seconds!");
            }
            // Also spin off a scheduled task to periodically refresh the countries cache!
            NFScheduledExecutorPool _scheduledCountriesCacheExecutor = new NFScheduledExecutorPool("GeoClient-CountriesRefresher", 1);
            // The first scheduled refresh starts refreshDelay seconds after construction, and each
            // later one starts refreshDelay seconds after the previous one ends, on a single
            // thread.
            _scheduledCountriesCacheExecutor.scheduleWithFixedDelay(
                    cacheRefreshThread,
                    refreshDelay,
                    refreshDelay,
                    TimeUnit.SECONDS);
        }
    }

    @VisibleForTesting
    GeoPolicyImpl(GeoClient client) {
        _client = client;
    }

    @Override
    public Status checkLocation(HttpServletRequest request, HttpServletResponse response) throws GeoClientException {
        GeoRequest.Builder requestBuilder = GeoRequest.Builder.newBuilder(request).httpResponse(response);
        return checkLocation(requestBuilder.build());
    }

    /*
     * @see com.netflix.geoclient.GeoPolicy#checkLocation(com.netflix.geoclient. GeoRequest)
     */
    @Override
    public Status checkLocation(GeoRequest request) throws GeoClientException {
        try {
            Status status = null;
            // A forced status from overridden data wins; a null forced status falls through to the
            // country-based rule below.
            GeoData data = _client.get(request);
            if (data.isOverriden()) {
                status = ((OverridenGeoData) data).getForcedCountryStatus();
            }
            if (status == null) {
                ISOCountry signupCountry = request.getSignupCountry();
                status = getStatus(data.getCountry(), signupCountry);
            }
            // The result is published through CurrentCountryStatus before it is returned.
            CurrentCountryStatus.set(status);
            return status;
        } finally {
            // enforce order of evaluation, making sure the counter is always
            // incremented
            _callsCnt.incrementAndGet();
        }
    }

    /**
     * Return the appropriate country status given the real (or fallback) country and the signup
     * country if available.
     *
     * Without a signup country the status of the current country is returned. With a signup
     * country, a request coming from the signup country itself is always allowed; otherwise the
     * status of the current country decides.
     */
    @VisibleForTesting
    Status getStatus(ISOCountry currentCountry, ISOCountry signupCountry) {
        // Example: with signup CA, a request from CA is ALLOW even if CA's metadata says REJECT. A
        // request from FR is ALLOW only if FR's own status is ALLOW. With no signup country the
        // result is simply FR's status.
        if (signupCountry == null) {
            return getStatus(currentCountry);
        } else if (signupCountry.equals(currentCountry) || Status.ALLOW == getStatus(currentCountry)) {
            return Status.ALLOW;
        }
        return Status.REJECT;
    }
    
    private class CountriesCacheRefreshThread implements Runnable {
        @Override
        public void run() {
            IClientResponse response = null;
            try {
                // Requires _client to be a GeoClientImpl; otherwise the cast throws and the catch
                // below logs it, leaving the cache unchanged.
                response = ((GeoClientImpl) _client).callGeoService(GeoClientImpl.ResourceType.COUNTRIES);
                if (response == null) {
                    LOGGER.error("Countries cache refresh failed - couldn't find any healthy geo nodes to talk to");
                    return;
                }
                GeoCountryMetadataResponse countries = response.getEntity(GeoCountryMetadataResponse.class);
                // A null entity or a null list leaves the current cache untouched. An empty list
                // is logged and also keeps the previous map rather than clearing it.
                if (countries != null && countries.getCountries() != null) {
                    if (countries.getCountries().size() == 0) {
                        LOGGER.error("Empty country response from: " + response.getRequestedURI());
                    } else {
                        updateCountriesCache(countries);
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Countries cache refresh failed ", t);
            } finally {
                if (response != null) {
                    // Released in finally so the response is freed on every path, including the
                    // early return and thrown errors.
                    response.releaseResources();
                }
            }
        }

        /**
         * Builds both maps off to the side and publishes them only at the end, so readers never
         * see a half-filled map. Entries that fail to build are skipped with a warning, and a
         * duplicate country id keeps the later entry. The contract map holds only countries whose
         * contract country differs from themselves.
         */
        private void updateCountriesCache(GeoCountryMetadataResponse response) {
            Map<ISOCountry, CountryMetadata> newMap = Maps.newHashMap();
            Map<ISOCountry, ISOCountry> newCntyToContractCntyMap = Maps.newHashMap();
            for (GeoCountryMetadata daoMeta : response.getCountries()) {
                try {
                    CountryMetadata.Builder builder = CountryMetadata.Builder.newBuilder(daoMeta.getId());
                    CountryMetadata countryMeta = builder
                            .status(daoMeta.getStatus())
                            .createTS(daoMeta.getCreateTS())
                            .lastUpdatedTS(daoMeta.getLastUpdateTS())
                            .description(daoMeta.getDescription())
                            .contractCountry(daoMeta.getContractCountry())
                            .build();
                    newMap.put(countryMeta.getCountry(), countryMeta);
                    if (!countryMeta.getCountry().equals(countryMeta.getContractCountry())) {
                        newCntyToContractCntyMap.put(countryMeta.getCountry(), countryMeta.getContractCountry());
                    }
                } catch (Throwable t) {
                    // skip invalid entries
                    LOGGER.warn("Invalid country override: " + t.getMessage());
                }
            }

            // now set the new countries
            _countryToMetaMap = newMap;
            // Update the country to contract country map in GeoClient.
            ((GeoClientImpl) _client).updateCntyToContractCntyMap(newCntyToContractCntyMap);
        }
    }

    @Override
    public Status getStatus(ISOCountry country) {
        // Known countries report their cached status; unknown countries are allowed only for US
        // and CA and rejected otherwise.
        CountryMetadata metadata = getMetadata(country);
        if (metadata != null) {
            return metadata.getStatus();
        } else if (country.equals(NFCountry.US) || country.equals(NFCountry.CA)) {
            return Status.ALLOW;
        }
        return Status.REJECT;
    }

    @Override
    public CountryMetadata getMetadata(ISOCountry currentCountry) {
        // Follows one level of contract-country indirection. If X's entry names contract country Y
        // ≠ X, Y's entry is returned, or null if Y is not cached. Y's own contract country is not
        // followed.
        CountryMetadata metadata = _countryToMetaMap.get(currentCountry);
        if (metadata == null) {
            return null;
        } else if (metadata.getCountry().equals(metadata.getContractCountry())) { 
            return metadata;
        }
        return _countryToMetaMap.get(metadata.getContractCountry());
    }

    public List<CountryMetadata> getCountries() {
        // Returns a fresh list sorted by CountryMetadata's natural order, taken from the current
        // snapshot, so callers may modify it.
        List<CountryMetadata> copy = new ArrayList<CountryMetadata>(_countryToMetaMap.values());
        Collections.sort(copy);
        return copy;
    }

    @Monitor(name = "callsCnt", type = DataSourceType.COUNTER)
    public long getCnt() {
        return _callsCnt.get();
    }
}
