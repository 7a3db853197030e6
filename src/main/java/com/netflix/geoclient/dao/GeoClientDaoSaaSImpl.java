/*
 * Fetches geo data for an IP address from a remote HTTP endpoint through one process-wide instance
 * that shares a pooled HTTP client. get sends the address as a query parameter through
 * getRawResponse, which returns the body with '&' turned into tabs, and parses that text with
 * GeoDataImpl.buildFromRawResponse. A parsed default answer is counted by its source and turned
 * into a DEFAULT_ANSWER exception. Success, read-timeout and other-error counts are kept in atomic
 * counters that the @Monitor getters expose.
 */
package com.netflix.geoclient.dao;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDataImpl;
import com.netflix.geoclient.GeoRequest;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Loads geo location from SaaS endpoint.
 *
 * @see GeoClientDao
 */
public class GeoClientDaoSaaSImpl implements GeoClientDao {

    private static final ILog LOGGER = LogManager.getLogger(GeoClientDaoSaaSImpl.class);

    /**
     * The URL of the SaaS endpoint. It should be located close in network terms to the consumer to minimize latencies.
     * This will default to Edgesuite URL but should be configured as close as possible to the consumer using this library.
     */
    public static final FastProperty.StringProperty PROP_URL =
        new FastProperty.StringProperty("netflix.geoclient.edgesuite.url",
                "http://location-service.example/");

    /**
     * Maximum read timeout in ms before we give up on a call.
     */
    private static final FastProperty.IntProperty SAAS_READ_TIMEOUT =
        new FastProperty.IntProperty("netflix.geoclient.edgesuite.max_read_timeout", 1000); // default: 1 second

    /**
     * Maximum connection timeout in ms before we give up on a call.
     */
    private static final FastProperty.IntProperty SAAS_CONNECT_TIMEOUT =
        new FastProperty.IntProperty("netflix.geoclient.edgesuite.max_connect_timeout", 1000); // default: 1 second

    /**
     * Maximum number of connections to a SaaS endpoint.
     */
    private static final FastProperty.IntProperty SAAS_MAX_HTTP_CONNECTIONS =
        new FastProperty.IntProperty("netflix.geoclient.edgesuite.max_http_connections", 20);

    /**
     * Query param name for IP address.
     */
    public static final String PARAM_IP_ADDRESS = "ipaddress";

    /**
     * Optional proxy settings read from NetflixConfiguration at construction; without both of them
     * no proxy is configured.
     */
    private static final String CONFIG_PROXY_HOST = "geoclient.niws.client.ProxyHost";
    private static final String CONFIG_PROXY_PORT = "geoclient.niws.client.ProxyPort";

    private static final String TRACER_SAAS_GET = "geoclient: edgescape: saas";
    private static final Counter counterClientDefaultAnswer = Monitors.newCounter("geoclient: saas: defaultAnswer: client");
    private static final Counter counterFacilitatorDefaultAnswer = Monitors.newCounter("geoclient: saas: defaultAnswer: facilitator");

    /**
     * Atomic so that concurrent callers of the shared singleton can update them without locking.
     */
    private final AtomicLong _numReadTimeouts = new AtomicLong(0);
    private final AtomicLong _numErrors = new AtomicLong(0);
    private final AtomicLong _numSuccess = new AtomicLong(0);

    private final HttpClient _client;

    /**
     * Holder idiom: the JVM creates the instance when Holder is first initialised, on the first
     * getInstance call, and class initialisation makes that creation happen once across threads.
     */
    private static final class Holder {
        private static GeoClientDao s_instance = new GeoClientDaoSaaSImpl();

        static GeoClientDao getInstance() {
            return s_instance;
        }
    }

    public static GeoClientDao getInstance() {
        return Holder.getInstance();
    }

    @SuppressWarnings("deprecation")
    private GeoClientDaoSaaSImpl() {
        // Timeouts and pool size are read once here, so later property changes do not reach the
        // existing client; the per-host and total limits are equal because requests are built
        // against one configured URL.
        final MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        manager.getParams().setDefaultMaxConnectionsPerHost(SAAS_MAX_HTTP_CONNECTIONS.get());
        manager.getParams().setMaxTotalConnections(SAAS_MAX_HTTP_CONNECTIONS.get());
        manager.getParams().setConnectionTimeout(SAAS_CONNECT_TIMEOUT.get());
        manager.getParams().setSoTimeout(SAAS_READ_TIMEOUT.get());

        this._client = new HttpClient(manager);

        // If required, use a proxy
        final String proxyHost = NetflixConfiguration.getConfigInstance().getString(CONFIG_PROXY_HOST);
        // The -1 default means a missing port leaves the proxy off even when a host is set.
        final int proxyPort = NetflixConfiguration.getConfigInstance().getInt(CONFIG_PROXY_PORT, -1);
        if ((null != proxyHost) && (proxyPort > 0)) {
            final HostConfiguration hostConfig = new HostConfiguration();
            hostConfig.setHost("location-service.example", 80);
            hostConfig.setProxy(proxyHost, proxyPort);
            this._client.setHostConfiguration(hostConfig);
        }
    }

    public String getRawResponse(final String ipAddress) throws GeoClientException {
        GetMethod method = null;
        // Times every call, including failures, because tracer.stop() runs in the finally block.
        final Stopwatch tracer = DynamicTimer.start(TRACER_SAAS_GET);
        try {
            final NameValuePair[] queryString = new NameValuePair[1];
            queryString[0] = new NameValuePair(PARAM_IP_ADDRESS, ipAddress);
            // The URL is read on each call, unlike the timeouts, so a changed property applies to
            // the next request.
            method = new GetMethod(PROP_URL.get());
            method.setQueryString(queryString);

            // if the call failed the first time, we want to try again:
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(1, false));

            // A non-200 status counts as an error and throws GENERIC; the thrown exception passes
            // through the GeoClientException catch below, so it is not counted twice.
            final int statusCode = this._client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                this._numErrors.incrementAndGet();
                LOGGER.error("Method failed: " + method.getStatusLine());
                throw new GeoClientException(GeoClientError.GENERIC);
            }
            final byte[] responseBody = method.getResponseBody();
            this._numSuccess.incrementAndGet();
            // Decodes with the platform default charset and turns '&' into tabs, so a body such as
            // "a=1&b=2" becomes "a=1<TAB>b=2" before it is parsed.
            return (new String(responseBody)).replace('&', '\t');
        } catch (final SocketTimeoutException e) {
            this._numReadTimeouts.incrementAndGet();
            throw new GeoClientException(GeoClientError.READ_TIMEOUT, e);
        } catch (final ConnectTimeoutException e) {
            this._numErrors.incrementAndGet();
            throw new GeoClientException(GeoClientError.CONNECT_TIMEOUT, e);
        } catch (final GeoClientException e) {
            throw e;
        } catch (final Throwable e) {
            this._numErrors.incrementAndGet();
            throw new GeoClientException(GeoClientError.GENERIC, e);
        } finally {
            // The method is null only when setup failed before it was created; in every other case
            // its pooled connection is released here.
            if (null != method) {
                // Release the connection.
                method.releaseConnection();
            }
            tracer.stop();
        }
    }

    /**
     * Does nothing, so the shared client stays usable after a call.
     */
    @Override
    public void shutdown() {
        // NOP
    }

    @Override
    public GeoData get(final String ipAddress) throws GeoClientException {
        final GeoData geoData = GeoDataImpl.buildFromRawResponse(ipAddress, getRawResponse(ipAddress));
        // A default answer is never returned: its source is counted, with a null or non-"client"
        // source counted as facilitator, and DEFAULT_ANSWER is thrown.
        if (geoData.isDefaultAnswer()) {
            final String defaultSource = geoData.getAttributeMap().get("default_source");
            if ((null != defaultSource) && defaultSource.equals("client")) {
                counterClientDefaultAnswer.increment();
            }
            else {
                counterFacilitatorDefaultAnswer.increment();
            }
            throw new GeoClientException(GeoClientError.DEFAULT_ANSWER);
        }
        return geoData;
    }

    /**
     * The settings are ignored; the result is the same as get(ipAddress).
     */
    @Override
    public GeoData get(final String ipAddress, final GeoRequest.Settings settings) throws GeoClientException {
        return get(ipAddress);
    }

    /**
     * Counts calls that got a 200 status and read a body, including calls that get later rejects
     * as a default answer.
     */
    @Monitor(name = "NumSuccess", type = DataSourceType.COUNTER, description = "Number of calls completed successfully")
    public long getNumSuccess() {
        return this._numSuccess.get();
    }

    @Monitor(name = "NumReadTimeouts", type = DataSourceType.COUNTER, description = "Number of read timeouts")
    public long getNumReadTimeouts() {
        return this._numReadTimeouts.get();
    }

    @Monitor(name = "NumErrors", type = DataSourceType.COUNTER, description = "Number of errors excluding timeouts")
    public long getNumErrors() {
        return this._numErrors.get();
    }
}
