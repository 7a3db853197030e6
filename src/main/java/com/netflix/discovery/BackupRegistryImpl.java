/*
 * Fetches the service registry from a fallback cluster. A secure REST client is first built
 * through BootstrapFallbackClientFactory, and an https URL is derived from the configured region
 * and discovery domain. GET requests are then retried with exponential backoff until one returns a
 * 2xx status, whose body is deserialized into Applications. A Tracer times the retry loop. Client
 * creation failure, exhausted retries and an interrupt all end in a RuntimeException.
 */
package com.netflix.discovery;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.shared.Applications;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to obtain eureka registry of last resort
 * from the bootstrap fallback cluster.
 */
public class BackupRegistryImpl implements BackupRegistry {
    private static final String PREFIX = "DiscoveryClient :";

    private static final ILog s_logger = LogManager
            .getLogger(BackupRegistryImpl.class);

    private static final String PROP_DISCOVERY_DOMAIN_NAME = "netflix.discovery.eurekaServer.domainName";

    /**
     * Tracer name for fetches from the fallback cluster
     */
    private static final String TRACER_FALLBACK_FETCH_REGISTRY = PREFIX
            + "Fallback:FetchRegistry";

    /**
     * Replaced by a new client on every fetchRegistry call and used only within that call.
     */
    private RestClient _bootstrapFallbackClient;

    /**
     *  The default region to use if region is not found in the netflix configuration
     */
    private static final String DEFAULT_REGION = "us-east-1";


    /**
     * A counter to keep track of the number of successful fallback fetches
     */
    private static final String COUNTER_FALLBACK_FETCH_REGISTRY_SUCCESS = PREFIX
            + "Fallback_Success";

    private static final String PROP_REGION = "EC2_REGION";

    @Override
    public Applications fetchRegistry() {
        try {
            _bootstrapFallbackClient = BootstrapFallbackClientFactory
                    .createClient();
        } catch (Exception e) {
            s_logger.error(
                    "Failed to create Boostrap fallback Discovery RestClient!  Not attempting to fetch from fallback.",
                    e);
            // Rethrown unchecked, and no request is made when the client cannot be built.
            throw new RuntimeException(e);
        }

        int attempts = 0;

        // get() is re-evaluated on each loop pass, so a property change during retries alters the
        // remaining count.
        FastProperty.IntProperty maxRetries = new FastProperty.IntProperty(
                "netflix.discovery.bootstrap.fallback.retries", 10);
        // Starting backoff, doubled after every failure including the last. With defaults the
        // sleeps are 200, 400 … 102400 ms, totalling 200 × 1023 = 204,600 ms.
        int sleepTimeMillis = NetflixConfiguration.getConfigInstance().getInt(
                "netflix.discovery.bootstrap.fallback.retrySleepMillis", 200);

        String region = getRegion();

        String bootstrapFallbackUrl = "https://"
                + region
                + ".bootfallback."
                + FastProperty.getInstance(PROP_DISCOVERY_DOMAIN_NAME)
                        .getString() + ":7102/v1/apps";

        // Stopped in the outer finally, whether the loop returns, is interrupted or runs out of
        // attempts.
        Tracer t = Tracer.startNewTracer(TRACER_FALLBACK_FETCH_REGISTRY);

        IClientResponse response = null;
        try {
            long start = System.currentTimeMillis();

            while (attempts < maxRetries.get()) {
                try {
                    response = getUrl(_bootstrapFallbackClient,
                            bootstrapFallbackUrl);
                    int httpStatus = response.getStatus();
                    // A non-2xx status is turned into an exception, so it takes the same catch
                    // path as a transport error and uses up one attempt.
                    if (httpStatus < 200 || httpStatus >= 300) {
                        s_logger.warn("Fetch from bootstrap fallback  => returned status of "
                                + response.getStatus()
                                + " from "
                                + bootstrapFallbackUrl);
                        throw new RuntimeException("Bad status: "
                                + response.getStatus());
                    }

                    s_logger.info("Successfully fetched discovery registry from fallback cluster in "
                            + (System.currentTimeMillis() - start) + " millis");
                    Counter.increment(COUNTER_FALLBACK_FETCH_REGISTRY_SUCCESS);
                    // The entity is read here, before the finally block releases the response's
                    // resources.
                    return response.getEntity(Applications.class);
                } catch (Exception e) {
                    attempts++;
                    s_logger.info("Encountered problem while fetching registry from bootstrap fallback cluster ("
                            + bootstrapFallbackUrl
                            + "), will retry "
                            + (maxRetries.get() - attempts) + " more times", e);
                    try {
                        TimeUnit.MILLISECONDS.sleep(sleepTimeMillis);
                    } catch (InterruptedException ignore) {
                        // Restores the interrupt flag and leaves the loop, which falls through to
                        // the final RuntimeException.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // Doubles the wait for the next failure, as traced at the initial value above.
                    sleepTimeMillis = sleepTimeMillis * 2;
                } finally {
                    if (response != null) {
                        response.releaseResources();
                    }
                }
            }
        } finally {
            t.stopAndLogTracer();
        }
        throw new RuntimeException(
                "Unable to fetch registry from bootstrap fallback cluster ("
                        + bootstrapFallbackUrl + ")");
    }

    /**
     * Returns the configured netflix deployment region
     */
    public static String getRegion() {
        // Reads EC2_REGION as trimmed lowercase, so " US-East-1 " becomes "us-east-1". A missing
        // value falls back to us-east-1 with a warning. If the configuration instance cannot be
        // obtained, the original exception is replaced by a RuntimeException that carries no
        // cause.
        NetflixConfiguration config = null;
        try {
            config = NetflixConfiguration.getInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot get NetflixConfiguration instance");
        }
        String region = config.getString(PROP_REGION);
        if (region == null) {
            s_logger.warnf("Region not supplied, default it to %s",
                    new Object[]{DEFAULT_REGION});
            region = DEFAULT_REGION;
        } else {
            region = region.trim().toLowerCase();
        }
        return region;
    }

    private IClientResponse getUrl(RestClient client, String fullServiceUrl)
            throws NIWSClientException, URISyntaxException {
        NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();
        // Asks for a JSON body. The third argument to get is passed as null.
        headers.add("Accept", "application/json");

        s_logger.debug("URL: refresh: " + fullServiceUrl);
        return client.get(new URI(fullServiceUrl), headers,
                null);
    }
}
