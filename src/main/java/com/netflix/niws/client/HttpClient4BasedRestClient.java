/*
 * Builds and tunes an Apache HttpClient 4 instance for a named REST client, wraps it in a Jersey
 * client, and works out a read timeout for each request. Initialization reads the client config
 * and applies it to the shared client's params and connection manager: the pool cleaner,
 * connection limits, timeouts, buffers, proxy and, for secure clients, an https socket factory.
 * Per-request read timeouts are sequences indexed by the retry count. A URI/verb property wins;
 * otherwise an SLA-derived sequence cached per alias is used; otherwise the client-wide sequence.
 * Property callbacks and a 60-second background task reload that cache.
 */
package com.netflix.niws.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.netflix.config.ChainedDynamicProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicProperty;
import com.netflix.config.DynamicStringProperty;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.util.HttpVerbUriRegexPropertyValue;
import com.netflix.http.NFHttpClientConstants;
import com.netflix.http4.NFHttpClient;
import com.netflix.http4.NFHttpClientFactory;
import com.netflix.http4.NFHttpMethodRetryHandler;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import com.netflix.niws.client.http4.jerseyimpl.ApacheHttpClient;
import com.netflix.niws.client.http4.jerseyimpl.ApacheHttpClientHandler;
import com.netflix.niws.client.ssl.factory.AbstractSslContextFactory;
import com.netflix.niws.client.ssl.factory.ClientSslSocketFactoryException;
import com.netflix.niws.client.ssl.factory.URLSslContextFactory;
import com.netflix.niws.client.ssl.factory.http4.KeyStoreAwareSocketFactory;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Monitors;
import com.netflix.sla.SLA;
import com.netflix.sla.SLAManager;
import com.netflix.util.Pair;
import com.sun.jersey.api.client.Client;

import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpClient4BasedRestClient extends RestClient {

    /**
     * Group 1 is greedy, so the text splits at the last 'x'. For example, "1.5x99.5%" gives "1.5"
     * and "99.5". Whitespace is allowed only after the '%'.
     */
    private static final Pattern WEIGHTED_PERCENTILE_PATTERN = Pattern.compile("^(.*)x(.*)%\\s*$");
    /**
     * Assigned during initialization and returned by getApacheHttpClient4; it stays null until
     * then.
     */
    HttpClient httpClient4;
    /**
     * The per-client ReadTimeout property, which falls back to the default-named property and then
     * to DEFAULT_READ_TIMEOUT.
     */
    private ChainedDynamicProperty.StringProperty readTimeoutFastProperty;
    /**
     * The lowest last-minute call count at which the 90, 99, 99.5 and 100 percentile SLA figures
     * are trusted; the "50" case ignores it.
     */
    private DynamicIntProperty minCallsLastMinute; 
    
    /**
     * Gauges that expose the first and last entries of one alias's cached read-timeout sequence;
     * getReadTimeout registers one the first time an alias is seen.
     */
    public class ReadTimeoutMonitor {
        private final String key;
        
        public ReadTimeoutMonitor(String key) {
            this.key = key;
        }
        
        /**
         * The first entry is the timeout for the initial attempt.
         */
        @Monitor(name="FirstReadTimeout", type=DataSourceType.GAUGE)
        public int getFirstReadTimeout() {
            try {
                return readTimeoutCache.get(key).get(0);
            } catch (Exception e) {
                // Any failure, including a load error or an empty list, reports the client-wide
                // read timeout instead.
                return getReadTimeout();
            }
            
        }

        @Monitor(name="LastReadTimeout", type=DataSourceType.GAUGE)
        public int getLastReadTimeout() {
            try {
                List<Integer> values = readTimeoutCache.get(key);
                // The last entry is the timeout for every retry past the end of the sequence; SLA
                // sequences always end with the client-wide value.
                return values.get(values.size() - 1);
            } catch (Exception e) {
                return getReadTimeout();
            }
        }
        
    }

    /**
     * An unbounded cache with no expiry, keyed by SLA alias. Entries change only through
     * refreshCache, and the loader does not throw because getReadTimeoutSequence catches its own
     * errors.
     */
    private final LoadingCache<String, List<Integer>> readTimeoutCache = CacheBuilder.newBuilder().build(new CacheLoader<String, List<Integer>>() {
        public List<Integer> load(String key) throws Exception {
            return getReadTimeoutSequence(key);
        }
    });

    private static final ILog LOG = LogManager.getLogger(HttpClient4BasedRestClient.class);
    private ScheduledExecutorService executor;
    
    HttpClient4BasedRestClient(String restClientName, String appName, String version, String vipAddresses, RestClientType clientType, NiwsClientConfig clientConfig, ILoadBalancer lb){
        super(restClientName, appName, version, vipAddresses, clientType, clientConfig, lb);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected com.sun.jersey.api.client.Client apacheHttpClientSpecificInitialization(){    
        // All later settings are applied to this shared named instance, so other holders of the
        // same name see them too.
        httpClient4 = NFHttpClientFactory.getNamedNFHttpClient(restClientName);
        // The else branch only logs, so a client that is not an AbstractHttpClient keeps whatever
        // retry handler it already had.
        if(httpClient4 instanceof AbstractHttpClient) {
            ((AbstractHttpClient) httpClient4).setHttpRequestRetryHandler(new NFHttpMethodRetryHandler(restClientName, 0, false, 0));
        } else {
            LOG.warn("Unexpected error: Unable to disable NFHttpClient retry handler, "
                    + "this most likely will not cause an issue but probably should be looked at");
        }
        HttpParams httpClientParams = httpClient4.getParams();
        // The cast assumes the factory returned an NFHttpClient; the pool-cleaner and idle-evict
        // settings below need it.
        NFHttpClient nfHttpClient = (NFHttpClient)httpClient4;
        try { //Start: Set the Connection Pool Cleaner Parameters
            // new Boolean(String) is true only for "true" in any case. Any other value gives false
            // rather than an exception, and an unset key gives FALSE.
            enableConnectionPoolCleanerTask = new Boolean("" + ncc.getProperty(NiwsClientConfigKey.ConnectionPoolCleanerTaskEnabled, Boolean.FALSE));
            nfHttpClient.getConnPoolCleaner().setEnableConnectionPoolCleanerTask(enableConnectionPoolCleanerTask);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ConnectionPoolCleanerTaskEnabled, e);
        }
        // The interval and idle-evict time are set only when the cleaner is enabled.
        // initConnectionCleanerTask runs last so the task starts with both values in place.
        if(enableConnectionPoolCleanerTask) {
            try { 
                connectionCleanerRepeatInterval = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ConnectionCleanerRepeatInterval, NFHttpClientConstants.DEFAULT_CONNECTION_IDLE_TIMERTASK_REPEAT_IN_MSECS));
                nfHttpClient.getConnPoolCleaner().setConnectionCleanerRepeatInterval(connectionCleanerRepeatInterval); 
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ConnectionCleanerRepeatInterval, e);
            }
            try {
                int iConnIdleEvictTimeMilliSeconds = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ConnIdleEvictTimeMilliSeconds, NFHttpClientConstants.DEFAULT_CONNECTIONIDLE_TIME_IN_MSECS));
                // Wrapping the configured value as the default of a dynamic property lets the
                // eviction time be changed at runtime through that property name.
                connIdleEvictTimeMilliSeconds = new DynamicIntProperty(restClientName + ".nfhttpclient.connIdleEvictTimeMilliSeconds", iConnIdleEvictTimeMilliSeconds);
                nfHttpClient.setConnIdleEvictTimeMilliSeconds(connIdleEvictTimeMilliSeconds); 
            } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ConnIdleEvictTimeMilliSeconds, e);
            }
            nfHttpClient.initConnectionCleanerTask();
        } //End: Set the Connection Pool Cleaner Parameters
                
        try {
            // The current field value is the default, so an unset key keeps it. Only a
            // ThreadSafeClientConnManager gets the limit; other managers are left as they are.
            maxConnectionsperHost = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.MaxHttpConnectionsPerHost, maxConnectionsperHost));
            ClientConnectionManager connMgr = httpClient4.getConnectionManager();
            if (connMgr instanceof ThreadSafeClientConnManager) {
                ((ThreadSafeClientConnManager)connMgr).setDefaultMaxPerRoute(maxConnectionsperHost);
            }
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.MaxHttpConnectionsPerHost, e1);
        }
        
        try {
            // Same pattern as the per-host limit: the existing value is the default, and only
            // thread-safe managers are updated.
            maxTotalConnections = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.MaxTotalHttpConnections, maxTotalConnections));
            ClientConnectionManager connMgr = httpClient4.getConnectionManager();
            if (connMgr instanceof ThreadSafeClientConnManager) {
                ((ThreadSafeClientConnManager)connMgr).setMaxTotal(maxTotalConnections);
            }
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.MaxTotalHttpConnections, e1);
        }

        try {
            // HttpConnectionParams takes this value in milliseconds.
            connectionTimeout = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ConnectTimeout, connectionTimeout));
            HttpConnectionParams.setConnectionTimeout(httpClientParams, connectionTimeout);
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ConnectTimeout, e1);
        }
        
        try {
            // readTimeout holds a sequence of timeouts, one per attempt, not a single number.
            readTimeout = ncc.getNumberSequence(NiwsClientConfigKey.ReadTimeout, NiwsClientConfig.DEFAULT_READ_TIMEOUT);
            readTimeoutFastProperty = new ChainedDynamicProperty.StringProperty(NiwsClientConfig.getInstancePropName(restClientName, 
                    NiwsClientConfigKey.ReadTimeout), new DynamicStringProperty(NiwsClientConfig.getDefaultPropName(NiwsClientConfigKey.ReadTimeout), 
                            String.valueOf(NiwsClientConfig.DEFAULT_READ_TIMEOUT)));
            // When the property changes, the sequence is re-parsed and cached SLA sequences are
            // reloaded, because their fallback and final entry come from it. The socket timeout
            // set below is not updated here.
            readTimeoutFastProperty.addCallback(new Runnable() {
                @Override
                public void run() {
                    readTimeout = NiwsClientConfig.getNumberSequenceFromString(readTimeoutFastProperty.get(), NiwsClientConfig.DEFAULT_READ_TIMEOUT);
                    refreshCache();
                }                
            });
            // The socket-level default is the single client-wide value; per-request values come
            // from getReadTimeout(method, uri).
            HttpConnectionParams.setSoTimeout(httpClientParams, getReadTimeout()); 
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ReadTimeout, e1);
        }
        // A change to the SLA timeout spec must reload every cached alias sequence, because each
        // one was built from it.
        slaBasedReadTimeoutProperty.addCallback(new Runnable() {            
            @Override
            public void run() {
                refreshCache();
            }
        });
        // Below this many calls in the last minute, percentile-based SLA timeouts are rejected and
        // the alias falls back to the client-wide sequence.
        minCallsLastMinute = new DynamicIntProperty(ncc.getInstancePropName(restClientName, "MinCallsLastMinuteToUseSLABasedReadTimeout"), 100);        
        // One daemon thread, so the refresher never keeps the JVM alive.
        executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ReadTimeoutRefreshThread");
                t.setDaemon(true);
                return t;
            }
        });
        // The first run is after 60 seconds and then every 60 seconds, keeping SLA sequences in
        // step with the last-minute latency statistics they use.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshCache();
            }
        }, 60, 60, TimeUnit.SECONDS);
        
        
        // Integer.MIN_VALUE marks "no buffer size configured".
        int bufferSize = Integer.MIN_VALUE;
        if (ncc.getProperty(NiwsClientConfigKey.ReceiveBuffferSize) != null) {
            try {
                bufferSize = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ReceiveBuffferSize));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ReceiveBuffferSize, e);
            } 
            
            // The send size is considered only when a receive size is set, and the larger of the
            // two wins. For example, receive 8192 and send 16384 gives a socket buffer of 16384.
            if (ncc.getProperty(NiwsClientConfigKey.SendBufferSize) != null) {
                try {
                    int sendBufferSize = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.SendBufferSize));
                    // we figure out the bigger buffer size to use here
                    if (sendBufferSize > bufferSize) {
                        bufferSize = sendBufferSize;
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.SendBufferSize, e);
                } 
            }
        }
        
        if (bufferSize != Integer.MIN_VALUE) {
            HttpConnectionParams.setSocketBufferSize(httpClientParams, bufferSize);
        }

        if (ncc.getProperty(NiwsClientConfigKey.StaleCheckingEnabled) != null) {
            try {
                // Any value other than "true" in any case disables stale checking rather than
                // failing.
                HttpConnectionParams.setStaleCheckingEnabled(httpClientParams, new Boolean("" + ncc.getProperty(NiwsClientConfigKey.StaleCheckingEnabled)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.StaleCheckingEnabled, e);
            } 
        }
        
        if (ncc.getProperty(NiwsClientConfigKey.Linger) != null) {
            try {
                // A non-integer value is reported as an invalid Linger property.
                HttpConnectionParams.setLinger(httpClientParams, Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.Linger)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.Linger, e);
            } 
        }

        // A port is required once a host is set; a missing port parses "null" and is reported as
        // an invalid ProxyHost.
        if (ncc.getProperty(NiwsClientConfigKey.ProxyHost) != null) {
            try {
                proxyHost = (String)ncc.getProperty(NiwsClientConfigKey.ProxyHost);
                proxyPort = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ProxyPort));            
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                
               httpClient4.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.ProxyHost, e);
            } 

        }
    
        if (isSecure) {

            // Check to see if we have a keystore and truststore specified.
            final URL trustStoreUrl = getResourceForOptionalProperty(NiwsClientConfigKey.TrustStore);
            final URL keyStoreUrl = getResourceForOptionalProperty(NiwsClientConfigKey.KeyStore);

            boolean validateHostName = isHostNameValidationEnabled();

            // With the key unset, the "false" default means client authentication is off.
            Boolean clientAuthReqired = new Boolean("" + ncc.getProperty(NiwsClientConfigKey.IsClientAuthRequired, "false"));

            final boolean isClientAuthRequired = clientAuthReqired.booleanValue();
            final ClientConnectionManager currentManager = httpClient4.getConnectionManager();

            AbstractSslContextFactory abstractFactory = null;
            // A custom context factory is built when client auth is required and both stores are
            // given, or when it is not required and at least one is given. For example, client
            // auth with only a truststore falls to the else branch, and null is passed on.
            if ((isClientAuthRequired && (trustStoreUrl != null) && (keyStoreUrl != null))
                    || (!isClientAuthRequired && ((trustStoreUrl != null) || (keyStoreUrl != null)))) {
                LOG.infof("Configuring Secure rest client [%s] with keystore [%s] and truststore [%s]; client auth is %s turned on.",
                        new Object[] { restClientName, keyStoreUrl, trustStoreUrl, (isClientAuthRequired ? "" : "NOT") });
                try {
                    abstractFactory = new URLSslContextFactory(trustStoreUrl, (String) ncc
                            .getProperty(NiwsClientConfigKey.TrustStorePassword), keyStoreUrl, (String) ncc
                            .getProperty(NiwsClientConfigKey.KeyStorePassword));
                } catch (ClientSslSocketFactoryException e) {
                    throw new IllegalArgumentException("Unable to configure custom secure socket factory", e);
                }
            } else {
                LOG.infof("Secure rest client [%s] with missing truststore or keystore url, so assigning a null default instead.",
                        new Object[] { restClientName });
            }
            try {
                // With hostname validation off, ALLOW_ALL_HOSTNAME_VERIFIER accepts any server
                // name in the certificate.
                KeyStoreAwareSocketFactory awareSocketFactory = (validateHostName) ? new KeyStoreAwareSocketFactory(
                        abstractFactory) : new KeyStoreAwareSocketFactory(abstractFactory,
                        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                // We do this to be able to extract the keystore from the scheme socket factory, if necessary.
                currentManager.getSchemeRegistry().register(new Scheme("https", 443, awareSocketFactory));

            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to configure custom secure socket factory", e);
            }
            
            // An unset key gives String.valueOf(null), which is "null" and so false. When true, a
            // null user token lets pooled https connections be reused by any request instead of
            // being tied to a user.
            if (Boolean.valueOf(String.valueOf(ncc.getProperty(NiwsClientConfigKey.IgnoreUserTokenInConnectionPoolForSecureClient)))) {
                ((DefaultHttpClient) httpClient4).setUserTokenHandler(new UserTokenHandler() {
                    
                    @Override
                    public Object getUserToken(HttpContext context) {
                        return null;
                    }
                });
            }

        }
        // The handler receives this client as well as the HttpClient, and config comes from the
        // superclass.
        ApacheHttpClientHandler ahh = new ApacheHttpClientHandler(httpClient4, this);
        return new ApacheHttpClient(ahh, config, null);
    }
    
    @Override
    public void resetSSLSocketFactory(AbstractSslContextFactory abstractContextFactory) {
        // Uses the same hostname-validation choice as initialization and replaces the https scheme
        // on the live connection manager, so later connections use the new context.
        LOG.infof("Resetting SSL Socket Factory", new Object[] {});

        boolean validateHostName = isHostNameValidationEnabled();

        try {
            KeyStoreAwareSocketFactory awareSocketFactory = (validateHostName) ? new KeyStoreAwareSocketFactory(
                    abstractContextFactory) : new KeyStoreAwareSocketFactory(abstractContextFactory,
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            // Registering under "https" again replaces the existing scheme of that name.
            this.getApacheHttpClient4().getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", 443, awareSocketFactory));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to configure custom secure socket factory", e);
        }
    }
    
    /**
     * The result is true when neither key is set, and otherwise true only if either key reads
     * "true". For example, client "false" and global unset gives false, while client "false" and
     * global "true" gives true.
     */
    private boolean isHostNameValidationEnabled() {
        String clientSetting = NetflixConfiguration.getConfigInstance().getString(
                this.restClientName + ".niws.client.validateHostName");
        String globalSetting = NetflixConfiguration.getConfigInstance().getString("niws.client.validateHostName");
        if (clientSetting == null && globalSetting == null) {
            // Host names are validated unless configured otherwise
            return true;
        }
        // If the client-specific setting is not true, check the global one
        return Boolean.parseBoolean(clientSetting) || Boolean.parseBoolean(globalSetting);
    }

    @Override
    public KeyStore getKeyStore() {
        LOG.infof("Getting SSL Socket Factory", new Object[] {});

        // Both checks below pass only after a secure initialization or a resetSSLSocketFactory has
        // registered a KeyStoreAwareSocketFactory for https.
        SchemeRegistry registry = this.getApacheHttpClient4().getConnectionManager().getSchemeRegistry();

        if (!registry.getSchemeNames().contains("https")) {
            throw new IllegalStateException("Registry does not include an 'https' entry.");
        }

        SchemeSocketFactory awareSocketFactory = this.getApacheHttpClient4().getConnectionManager().getSchemeRegistry().getScheme("https")
                .getSchemeSocketFactory();

        if (!(awareSocketFactory instanceof KeyStoreAwareSocketFactory)) {
            throw new IllegalStateException("Cannot extract keystore from scheme socket factory of type: "
                    + awareSocketFactory.getClass().getName());
        }

        return ((KeyStoreAwareSocketFactory) awareSocketFactory).getKeyStore();
    }

    @Override
    protected com.sun.jersey.api.client.Client getApacheClient(Server svc) {
        com.sun.jersey.api.client.Client c = null;
        if (clientCache != null && svc != null && clientCache.containsKey(svc)){
            c = clientCache.get(svc);
        } else {
            if (svc != null){
                // A per-host client separate from httpClient4, given the same connection limits
                // and timeouts as the shared client.
                HttpClient apacheHttpClient = NFHttpClientFactory.getNFHttpClient(svc.getHost(), svc.getPort());
                HttpParams httpClientParams = apacheHttpClient.getParams();

                int maxConn = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.MaxHttpConnectionsPerHost, maxConnectionsperHost));
                ClientConnectionManager connManager = apacheHttpClient.getConnectionManager();
                if (connManager instanceof ThreadSafeClientConnManager){
                    ((ThreadSafeClientConnManager)connManager).setDefaultMaxPerRoute(maxConn);
                }           

                int maxTotalConns = Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.MaxTotalHttpConnections, maxTotalConnections));
                if (connManager instanceof ThreadSafeClientConnManager){
                    ((ThreadSafeClientConnManager)connManager).setMaxTotal(maxTotalConns);
                }           
                
                // There is no default here, so an unset ConnectTimeout parses "null" and throws
                // NumberFormatException.
                HttpConnectionParams.setConnectionTimeout(httpClientParams, Integer.parseInt("" + ncc.getProperty(NiwsClientConfigKey.ConnectTimeout)));
                HttpConnectionParams.setSoTimeout(httpClientParams, getReadTimeout()); //setSoTimeout
                
                ApacheHttpClientHandler ahh = new ApacheHttpClientHandler(apacheHttpClient, this);
                c = new ApacheHttpClient(ahh, config, null);

                clientCache.put(svc, c);
            }
        }
        return c;
    }
    
    @Override
    public org.apache.commons.httpclient.HttpClient getApacheHttpClient() {
        // Always throws, because this client uses only HttpClient 4 and callers must use
        // getApacheHttpClient4.
        throw new UnsupportedOperationException("Cannot get HttpClient instance since this restclient is not configured to use HttpClient (it uses version 4.x)");
    }

    @Override
    HttpClient getApacheHttpClient4() {
        return httpClient4;
    }
    
    /**
     * Turns a "weight x percentile%" entry into a timeout: weight times the chosen SLA statistic,
     * truncated to int. The result is accepted only if it is in (0, client read timeout];
     * otherwise it throws. Example: "1.5x99%" with a 99th percentile of 200, 150 calls against a
     * minimum of 100, and a read timeout of 1000 gives 300. With only 50 calls it throws.
     */
    private int getReadTimeoutBasedOnSLA(SLA sla, String weightedPercentile) throws IllegalArgumentException{
        try {
            Pair<Float, String> parsed = parseWeightedSLAReadTimeout(weightedPercentile);
            if (parsed != null) {
                float weight = parsed.first();
                String percentile = parsed.second();
                        
                // Stays -1 when the percentile text is not exactly one of "99.5", "99", "90", "50"
                // or "100", or when too few calls were seen, which leads to the throw below.
                int timeoutFromSLA = -1;
                int lastMinuteCalls = sla.getCallsLastMin();
                    // Compute the SLA based read timeout for the configured percentile
                    if (percentile.equals("99.5") && lastMinuteCalls >= minCallsLastMinute.get()) {
                        timeoutFromSLA = (int)(weight * sla.getPercentile_99_5LastMin());
                    } else if (percentile.equals("99") && lastMinuteCalls >= minCallsLastMinute.get()) {
                        timeoutFromSLA = (int)(weight * sla.getPercentile_99LastMin());
                    } else if (percentile.equals("90") && lastMinuteCalls >= minCallsLastMinute.get()) {
                        timeoutFromSLA = (int)(weight * sla.getPercentile_90LastMin());
                    } else if (percentile.equals("50")) {
                        timeoutFromSLA = (int)(weight * sla.longTermMedianLatency());
                    } else if (percentile.equals("100") && lastMinuteCalls >= minCallsLastMinute.get()) {
                        timeoutFromSLA = (int)(weight * sla.getMaxLatencyLastMin());
                    }
                if (timeoutFromSLA > 0 && timeoutFromSLA <= getReadTimeout()) {
                    return timeoutFromSLA;
                }
            }
        } catch (Exception e){
            // Wraps parse failures such as a non-numeric weight.
            throw new IllegalArgumentException("Unable to get read timeout based on the input parameter " + weightedPercentile, e);
        }
        throw new IllegalArgumentException("SLA unavailable or is out of the expected range for configuration " + weightedPercentile);
    }

    @VisibleForTesting
    Pair<Float, String> parseWeightedSLAReadTimeout(String weightedPercentile) {    
        Matcher matcher = WEIGHTED_PERCENTILE_PATTERN.matcher(weightedPercentile);
        float weight = 0.0f;
        String percentile = "";
        if (matcher.find()) {
            weight = Float.valueOf(matcher.group(1).trim());
            percentile = matcher.group(2).trim();
            return new Pair<Float, String>(weight, percentile);
        }
        return null;
    }

    /**
     * Reloads only aliases that are already cached, which rebuilds each sequence from the current
     * properties, SLA data and readTimeout.
     */
    private void refreshCache() {
        Set<String> keys = readTimeoutCache.asMap().keySet();
        for (String key: keys) {
            readTimeoutCache.refresh(key);
        }
    }
    
    /**
     * Same as the three-argument form with no override config.
     */
    public int getReadTimeout(String httpMethod, URI uri) {
        return getReadTimeout(httpMethod, uri, null);
    }

    /**
     * Picks the timeout sequence from, in order: override config, then a URI/verb property
     * (returned directly without retry indexing), then the alias's cached SLA sequence, then
     * readTimeout. It then indexes that sequence by the retry count and clamps to the last entry.
     * For example, [300, 600, 1000] gives 300 on retry 0, 600 on retry 1 and 1000 on retry 5.
     */
    public int getReadTimeout(String httpMethod, URI uri, NiwsClientConfig overrideConfig) {
        List<Integer> readTimeoutSequence = readTimeout;
        if (overrideConfig != null && overrideConfig.getProperty(NiwsClientConfigKey.ReadTimeout) != null) {
            try {
                // On failure the error is logged and the client-wide sequence is kept.
                readTimeoutSequence = overrideConfig.getNumberSequence(NiwsClientConfigKey.ReadTimeout, getReadTimeout());
            } catch (Exception e) {
                LOG.error("Unable to get ReadTimeout from overrideConfig", e);
            }
        } else {

            // Get the URI based property for readTimeout
            int timeout = calculateURIConfiguredTimeout(httpMethod, uri);

            // A value of zero or below, including the -1 for "no match", moves on to the SLA
            // lookup.
            if (timeout > 0) {
                // Found a URI based match with value - so return it
                return timeout;
            }

            // Otherwise, try the request specific SLA info
            try {
                String alias = shouldSLABeRecorded(Verb.valueOf(httpMethod), uri).slaAlias;
                if (alias != null) {
                    // The gauge is registered only before the alias's first cache load, so each
                    // alias gets one monitor under the client name plus alias.
                    if (!readTimeoutCache.asMap().containsKey(alias)) {
                        Monitors.registerObject(getRestClientName() + " " + alias, new ReadTimeoutMonitor(alias));
                    }
                    readTimeoutSequence = readTimeoutCache.get(alias);
                }
            } catch (ExecutionException e) {
                LOG.error(e);
            }
        }

        // With no current retry count, the sequence is ignored and the single client-wide value is
        // used.
        if (currentRetryCount.get() != null) {
            int retryCount = currentRetryCount.get().get();
            if (retryCount < readTimeoutSequence.size()) {
                return readTimeoutSequence.get(retryCount);
            } else {
                return readTimeoutSequence.get(readTimeoutSequence.size() - 1);
            }
        } else {
            return getReadTimeout();
        }
    }

    @VisibleForTesting
    List<Integer> getReadTimeoutSequence(String alias) {
        List<Integer> result = null;
        try {
            result = getSLABasedReadTimeout(alias);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
            LOG.warn(e);
        }        
        return readTimeout;        
    }
    
    @VisibleForTesting
    List<Integer> getSLABasedReadTimeout(String alias) throws IllegalArgumentException {
        Preconditions.checkNotNull(alias);
        List<String> slaReadtimeoutStrings = null;
        String perURIReadTimeoutString = DynamicProperty.getInstance(alias + ".SLA.ReadTimeout").getString();
        if (perURIReadTimeoutString != null) {
            slaReadtimeoutStrings = Lists.newArrayList(
                    Splitter.on(",").omitEmptyStrings().trimResults().split(perURIReadTimeoutString));            
        } else {        
            slaReadtimeoutStrings = slaBasedReadTimeoutProperty.get();
        }
        List<Integer> timeoutSequence = Lists.newArrayList();
        // An empty list tells getReadTimeoutSequence to fall back to readTimeout.
        if (slaReadtimeoutStrings == null || slaReadtimeoutStrings.isEmpty()) {
            return timeoutSequence;
        }
        
        SLA sla = SLAManager.getSLA(alias);
        if (sla == null) {
            return timeoutSequence;
        }
        for (String s: slaReadtimeoutStrings) {
            int timeout = getReadTimeout();
            try {
                timeout = Integer.parseInt(s);
            } catch (Exception e){
                // A non-integer entry is treated as a weighted percentile; if that fails, the
                // exception leaves the method.
                timeout = getReadTimeoutBasedOnSLA(sla, s);
            }
            timeoutSequence.add(timeout);
        }
        
        // The appended entry makes retries past the configured entries use the normal client
        // timeout.
        timeoutSequence.add(getReadTimeout());
        return timeoutSequence;
    }
    
    /**
     * Scans the method/URI config keys that have a ReadTimeout property, keeping those whose verb
     * matches (ANY_VERB or equal) and whose regex matches the whole URI string. The
     * lexicographically greatest matching key wins. The result is -1 when nothing matches or when
     * anything throws.
     */
    private int calculateURIConfiguredTimeout(String httpMethod, URI uri)
    {
        int readTimeout = -1;

        try
        {
            Map<String, HttpVerbUriRegexPropertyValue> dynamicPropMap = ncc.getMethodURIConfigMap();
            if(dynamicPropMap != null)
            {
                String maxPropertyName = "";
                for(String key : dynamicPropMap.keySet())
                {
                    FastProperty fp = FastProperty.getInstance(NiwsClientConfig.getInstancePropNameInternal(
                        getRestClientName(),
                        new StringBuilder(key).append(".").append(NiwsClientConfigKey.ReadTimeout).toString()));
                    
                    // Integer.MIN_VALUE marks a key with no ReadTimeout property, and that key is
                    // skipped.
                    Integer readTimeoutFromProp = fp.getInteger(Integer.MIN_VALUE);
                    
                    if (readTimeoutFromProp != Integer.MIN_VALUE)
                    {
                        // Check for verb match (ANY_VERB matches everything)
                        HttpVerbUriRegexPropertyValue value = dynamicPropMap.get(key);
                        if((value.getVerb() == HttpVerbUriRegexPropertyValue.Verb.ANY_VERB) || (HttpVerbUriRegexPropertyValue.Verb.get(httpMethod) == value.getVerb()))
                        {
                            // Check for the regex match
                            if(uri.toString().matches(value.getUriRegex()))
                            {
                                // The comparison is by string order, so among matching keys "b"
                                // beats "a" and "z1" beats "a9".
                                if(maxPropertyName.equals("") || (key.compareTo(maxPropertyName) > 0))
                                {
                                    // keep the match with the greatest property name

                                    maxPropertyName = key;

                                    readTimeout = readTimeoutFromProp;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t)
        {
        	// Swallow any error and fall back to the client-wide value
        	LOG.warn("Encountered exception while figuring out Method URI based read timeout, will fallback to value for the restclient as a whole (" + readTimeout + ")", t);
        }

        // The result is the winning property's value, or -1.
        return readTimeout;
    }
}
