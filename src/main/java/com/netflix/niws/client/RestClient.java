/*
 * Sends HTTP calls through a Jersey client backed by Apache commons-httpclient 3.x, using two
 * nested retry loops. The outer loop in executeWithoutSimulationCheck asks buildFullURI for a
 * target server, taken from the load balancer, a discovery lookup or the configured vip address,
 * and moves on to the next server on failure. The inner execute(Client, ...) loop sends to that
 * one server, retrying there with backoff. It also applies client-side throttling and an optional
 * GET response cache. Construction copies a NiwsClientConfig into fields, while dynamic properties
 * are read on each call. Registered event listeners, per-server ServerStats, SLA data points and
 * request stats are updated as each call moves through the two loops.
 */
package com.netflix.niws.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.client.ClientExecuteContext;
import com.netflix.client.ClientExecutionEventListener;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringListProperty;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.util.HttpVerbUriRegexPropertyValue;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.provider.DiscoveryJerseyProvider;
import com.netflix.http.NFHttpClient;
import com.netflix.http.NFHttpClientConstants;
import com.netflix.http.NFHttpClientExt;
import com.netflix.http.NFHttpClientFactory;
import com.netflix.http.NFHttpMethodRetryHandler;
import com.netflix.lang.ThreadVariable;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerPoolHelper;
import com.netflix.loadbalancer.ServerStats;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.niws.NIWSAvroGenericProvider;
import com.netflix.niws.NIWSAvroSpecificProvider;
import com.netflix.niws.NIWSProtoBufProvider;
import com.netflix.niws.NIWSProvider;
import com.netflix.niws.client.IResponseCache.Key;
import com.netflix.niws.client.NIWSClientException.ErrorType;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import com.netflix.niws.client.RestClientSimulationAspect.INormalExecutionCommand;
import com.netflix.niws.client.http.HttpClientRequest;
import com.netflix.niws.client.jerseyimpl.ApacheHttpClient;
import com.netflix.niws.client.jerseyimpl.ApacheHttpClientHandler;
import com.netflix.niws.client.jerseyimpl.NFApacheClientConfig;
import com.netflix.niws.client.log.BaseNIWSEventListener;
import com.netflix.niws.client.log.INIWSEventListener;
import com.netflix.niws.client.log.NIWSRequestGUID;
import com.netflix.niws.client.ssl.factory.AbstractSslContextFactory;
import com.netflix.niws.client.ssl.factory.ClientSslSocketFactory;
import com.netflix.niws.client.ssl.factory.URLSslContextFactory;
import com.netflix.registry.resource.ApplicationEnum;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.RequestInfo;
import com.netflix.simulation.SimulationAction;
import com.netflix.simulation.SimulationAction.Type;
import com.netflix.sla.SLADataPoint;
import com.netflix.tracing.RequestTrace;
import com.netflix.tracing.TracingExecutionEventListener;
import com.netflix.tracing.spi.CurrentTracerProviderImpl;
import com.netflix.util.MeasuredRate;
import com.netflix.util.Pair;
import com.netflix.util.concurrent.NFExecutorPool;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.GZIPContentEncodingFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.IOUtils;

/**
 * A client that can be used for making REST calls.
 * The client is using internally client technologies supported by Jersey,
 * with Apache commons-httpClient 3.x as the transport.
 * Users are not required to be familiar with Jersey APIs,
 * since APIs available in RestClient are typical HTTP invocation methods.
 * Properties can be overridden on a per request basis with an instance of NiwsClientConfig.
 */
public class RestClient {
	
	/**
	 * Prefix of asyncFutureName; setClientConfig appends the client name to it, and the result is
	 * handed to each AsyncResponseFuture that batchAsyncExecute creates.
	 */
	private static final String NIWS_CLIENT_BATCHPARALLELEXECUTE_NAME = "NIWS-CLIENT-BATCHPARALLELEXECUTE";
	
	/**
	 * Per-instance logger named after the client name and set in the main constructor; the static
	 * logger below is used only by the static initializer, which runs before any instance exists.
	 */
	private final ILog logger;
	private static final ILog staticLogger = LogManager.getLogger(RestClient.class);
    
    /**
     * Header name under which serverAppId is sent on every attempt built in the inner execute
     * loop.
     */
    public static final String X_NETFLIX_APPINFO_NAME = "X-Netflix.appinfo.name";

    /**
     * A client with exactly this name gets its underlying NFHttpClient created without monitor
     * registration in apacheHttpClientSpecificInitialization; every other name registers.
     */
    static final String DEFAULT_RESTCLIENT_NAME =   "defaultRestClient";
    
    /**
     * Application id of the calling process, read once by the static initializer and shared by all
     * instances; it is sent as a request header and put into each ClientExecuteContext when
     * non-null.
     */
    static String clientAppId = null;
    
    /**
     * Target region read from the TargetRegion property in the main constructor; it stays null
     * without a config and is passed to the discovery lookups in inferAppNameFromVipAddress and
     * buildFullURI.
     */
    String serviceRegions;
    

    /**
     * Selects which Jersey client the main constructor builds: ApacheHttpClient goes through
     * initRestApacheHttpClient with pooling, timeouts, throttling, gzip and SSL, while
     * JerseyHttpClient goes through initRestJerseyClient, which registers only providers.
     */
    public enum RestClientType {
       ApacheHttpClient("ApacheHttpClient"), JerseyHttpClient("JerseyHttpClient");
       
       private final String clientType;
       
       RestClientType(String clientType) {
           this.clientType = clientType;
       }
       
       public String clientType() {
           return clientType;
       }
    }
    
    /**
     * HTTP methods the client can send; the inner execute switch maps each to the matching
     * WebResource.Builder call, and each name must also exist in HttpClientRequest.Verb because
     * executeWithoutSimulationCheck converts with valueOf(verb.name()).
     */
    public enum Verb {
        GET("GET"), PUT("PUT"), POST("POST"), DELETE("DELETE"), OPTIONS("OPTIONS"), HEAD("HEAD");
        
        private final String verb;

        Verb(String verb) {
            this.verb = verb;
        }

        public String verb() {
            return this.verb;
        }
    }
    
    static {
        // The application id is fixed when the class loads, so instances created later all see the
        // same value.
        clientAppId = NetflixConfiguration.getAppId();
        // initialize the class so stats can be gathered
        try {
            // Touching the stats singleton only forces it to initialize; any Throwable is logged
            // and swallowed so that loading RestClient itself still succeeds.
            BatchASyncRestClientStats.getInstance();
        } catch (Throwable t) {
            staticLogger.warn("Unable to instantiate RestClientStats (this should not result in any functionality issues)", t);
        }
    }
    
    /**
     * Jersey client config built by initRestApacheHttpClient; getApacheClient reuses it for
     * per-server clients, and it stays null for JerseyHttpClient clients.
     */
    NFApacheClientConfig config = null; 
    
    /**
     * Client name, used as the monitor id, as the key of the per-client dynamic properties for
     * simulation, stats, throttling and logging, and as the suffix of counter and tracer names.
     * The ApplicationEnum constructor appends a version tag to it after construction.
     */
    @MonitorId
    String restClientName;
    
    /**
     * Name of the target application: the appName argument when given, else the app name discovery
     * reports for the vip addresses, else UNKNOWN. It is sent as a header and appears in decorated
     * exception messages.
     */
    String serverAppId = "UNKNOWN";
    
    /**
     * Comma-separated vip addresses. When there is more than one, buildFullURI refuses to complete
     * a partial URI unless a load balancer is present.
     */
    @Monitor(dataSourceName = "RestClient-vipAddresses", type=DataSourceType.INFORMATIONAL)
    String vipAddresses;
    String version;
    
    /**
     * Config holding only default values; SpecializedBooleanProperty and SpecializedIntProperty
     * read the fallback for their global property from it.
     */
    NiwsClientConfig defaultNcc = NiwsClientConfig.getConfigWithDefaultProperties();
    
    @Monitor(dataSourceName = "RestClient-isSecure", type=DataSourceType.INFORMATIONAL)
    boolean isSecure;
    
    @Monitor(dataSourceName = "RestClient-asyncFutureName", type=DataSourceType.INFORMATIONAL)
    String asyncFutureName;
    
    @Monitor(dataSourceName = "RestClient-maxConnectionsperHost", type=DataSourceType.INFORMATIONAL)
    int maxConnectionsperHost = NiwsClientConfig.DEFAULT_MAX_HTTP_CONNECTIONS_PER_HOST;
    
    @Monitor(dataSourceName = "RestClient-maxTotalConnections", type=DataSourceType.INFORMATIONAL)
    int maxTotalConnections = NiwsClientConfig.DEFAULT_MAX_TOTAL_HTTP_CONNECTIONS;
    
    @Monitor(dataSourceName = "RestClient-connectionTimeout", type=DataSourceType.INFORMATIONAL)
    int connectionTimeout = NiwsClientConfig.DEFAULT_CONNECT_TIMEOUT;
    
    @Monitor(dataSourceName = "RestClient-connectionManagerTimeout", type=DataSourceType.INFORMATIONAL)
    int connectionManagerTimeout = NiwsClientConfig.DEFAULT_CONNECTION_MANAGER_TIMEOUT;
    
    /**
     * Read timeout sequence parsed from the ReadTimeout property; only its last element is applied
     * as the socket timeout, via getReadTimeout. Volatile so a replaced list is visible to request
     * threads.
     */
    volatile List<Integer> readTimeout = Lists.newArrayList(NiwsClientConfig.DEFAULT_READ_TIMEOUT);
    /**
     * Batch pool sizing and keep-alive; setupThreadPoolForBatchParallelCalls overwrites these
     * defaults when the config values parse and keeps them, with a warning, when they do not.
     */
    @Monitor(dataSourceName = "RestClient-poolMinThreads", type=DataSourceType.INFORMATIONAL)
    int poolMinThreads = NiwsClientConfig.DEFAULT_POOL_MIN_THREADS;
    
    @Monitor(dataSourceName = "RestClient-poolMaxThreads", type=DataSourceType.INFORMATIONAL)
    int poolMaxThreads = NiwsClientConfig.DEFAULT_POOL_MAX_THREADS;
    
    @Monitor(dataSourceName = "RestClient-poolKeepAliveTime", type=DataSourceType.INFORMATIONAL)
    long poolKeepAliveTime = NiwsClientConfig.DEFAULT_POOL_KEEP_ALIVE_TIME;
    
    @Monitor(dataSourceName = "RestClient-poolKeepAliveTimeUnit", type=DataSourceType.INFORMATIONAL)
    TimeUnit poolKeepAliveTimeUnit = NiwsClientConfig.DEFAULT_POOL_KEEP_ALIVE_TIME_UNITS;
    
    /**
     * Counter tracking number of exceptions propagated to the caller.
     * This does not include intermediate exceptions handled internally with
     * the client. 
     */
    @Monitor(dataSourceName = "RestClient-numExceptionsSentToCaller", type=DataSourceType.COUNTER)
    AtomicLong numExceptionsSentToCaller = new AtomicLong(0);
    
    /**
     * Counter tracking number of retires made on the same server
     */
    @Monitor(dataSourceName = "RestClient-numRetriesOnSameServer", type=DataSourceType.COUNTER)
    AtomicLong numRetriesOnSameServer = new AtomicLong(0);

    /**
     * Counter tracking number of retries made on the next server.
     * The client will retry on the next server (i.e. with LoadBalancer support
     * this means a different host). 
     */
    @Monitor(dataSourceName = "RestClient-numRetriesOnNextServer", type=DataSourceType.COUNTER)
    AtomicLong numRetriesOnNextServer = new AtomicLong(0);
    
    /**
     * Counter tracking number of times retries made on same server exceded the max configured.
     * A value that keep growing is an indication that some host is being bad.
     */
    @Monitor(dataSourceName = "RestClient-numRetriesOnSameServerExceeded", type=DataSourceType.COUNTER)
    AtomicLong numRetriesOnSameServerExceeded = new AtomicLong(0);

    /**
     * Counter tracking number of times retries made on next server exceded the max configured.
     * A value that keep growing is an indication that all hosts are being bad.
     */
    @Monitor(dataSourceName = "RestClient-numRetriesOnNextServerExceeded", type=DataSourceType.COUNTER)
    AtomicLong numRetriesOnNextServerExceeded = new AtomicLong(0);

    /**
     * Config parameter to determine how many times calls should be retried
     * on the same server. 
     */
   @Monitor(dataSourceName = "RestClient-maxAutoRetries", type=DataSourceType.INFORMATIONAL)
    @VisibleForTesting
    int maxAutoRetries = 0; 

   /**
    * Config parameter to determine how many times calls should be retried
    * on the next Server (LoadBalancer support required to pick a different server)
    */
   @Monitor(dataSourceName = "RestClient-maxAutoRetriesNextServer", type=DataSourceType.INFORMATIONAL)
   @VisibleForTesting
    int maxAutoRetriesNextServer = 0; 
  
  /**
   * Config parameter to determine whether it is safe to retry for all types of request operations.
   * by default only Get is considered Safe to retry
   */
  @Monitor(dataSourceName = "RestClient-OkToRetryOnAllOperations", type=DataSourceType.INFORMATIONAL)
  boolean okToRetryOnAllOperations =  NiwsClientConfig.DEFAULT_OK_TO_RETRY_ON_ALL_OPERATIONS;
  
  /**
   * Listener receiving detailed events for calls to the downstream dependencies.
   */
  @Monitor(dataSourceName = "RestClient-niwsLoggingListener", type=DataSourceType.INFORMATIONAL)
  private INIWSEventListener niwsEventListener;
  
  /**
   * Property identifying what percentage of requests should be logged.
   */
  @Monitor(dataSourceName = "RestClient-percentageLogged", type=DataSourceType.INFORMATIONAL)
  private SpecializedFloatProperty percentageLoggedProperty;
  
  /**
   * Specialized enabled property that keeps track of enabling NIWS Request Tracing 
   */
  @Monitor(dataSourceName = "RestClient-enableNIWSEventLogging", type=DataSourceType.INFORMATIONAL)
  SpecializedBooleanProperty enableNIWSEventLogging;
  
  /**
   * Config parameter to determine if redirects should be followed.
   */
  @Monitor(dataSourceName = "RestClient-followRedirects", type=DataSourceType.INFORMATIONAL)
  boolean bFollowRedirects = NiwsClientConfig.DEFAULT_FOLLOW_REDIRECTS;

  /**
   * Dynamic property created only when the connection pool cleaner is enabled, so it stays null,
   * and getConnIdleEvictTimeMilliSeconds returns null, when the cleaner is off.
   */
  @Monitor(dataSourceName = "RestClient-connIdleEvictTimeMilliSeconds", type=DataSourceType.INFORMATIONAL)
  DynamicIntProperty connIdleEvictTimeMilliSeconds;
  
  /**
   * Whether the NFHttpClient's idle-connection cleaner runs; when false,
   * connectionCleanerRepeatInterval keeps its initial 0 because that value is never read.
   */
  @Monitor(dataSourceName = "RestClient-enableConnectionPoolCleanerTask", type=DataSourceType.INFORMATIONAL)
  boolean enableConnectionPoolCleanerTask;
  
  @Monitor(dataSourceName = "RestClient-connectionCleanerRepeatInterval", type=DataSourceType.INFORMATIONAL)
  int connectionCleanerRepeatInterval;
  
  /**
   * When true, a GZIP filter is added that decodes gzipped responses but leaves request bodies
   * uncompressed.
   */
  @Monitor(dataSourceName = "RestClient-enableGZIPContentEncodingFilter", type=DataSourceType.INFORMATIONAL)
  boolean enableGZIPContentEncodingFilter;


  @Monitor(dataSourceName = "RestClient-prioritizeVipAddressBasedServers", type=DataSourceType.INFORMATIONAL)
  boolean prioritizeVipAddressBasedServers;

  /**
   * Created only on the Apache path, so it and the window, counter and limit below stay null for
   * JerseyHttpClient clients; isRequestThrottlingEnabled and the inner execute check for null
   * before use.
   */
  @Monitor(dataSourceName = "RestClient-enableRequestThrottling", type=DataSourceType.INFORMATIONAL)
  SpecializedBooleanProperty enableRequestThrottling = null;

  /**
   * When true, each attempt whose response status is 400 or above is logged together with the
   * response and request headers.
   */
  boolean enableVerboseErrorLogging = false;
  
  @Monitor(dataSourceName = "RestClient-requestThrottlingWindowInMSecs", type=DataSourceType.INFORMATIONAL)
  SpecializedIntProperty requestThrottlingWindowInMSecs = null;

  /**
   * Count of requests sent in the current measuring window; the inner loop increments it after
   * each send that returns, and before each call compares getCurrentCount with
   * maxRequestsAllowedPerWindow. Example: with a limit of 50 and a count of 50, 50 >= 50 holds and
   * the call fails with CLIENT_THROTTLED.
   */
  @Monitor(dataSourceName = "RestClient-totalRequestsInWindow", type=DataSourceType.INFORMATIONAL)
  MeasuredRate totalRequestsInWindow = null;

  @Monitor(dataSourceName = "RestClient-maxRequestsAllowedPerWindow", type=DataSourceType.INFORMATIONAL)
  SpecializedIntProperty maxRequestsAllowedPerWindow = null;
  
  /**
   * Proxy settings, applied to the HttpClient host configuration only when ProxyHost is
   * configured; ProxyPort must then also parse as an integer or construction fails, and otherwise
   * proxyPort just keeps 80.
   */
  @Monitor(dataSourceName = "RestClient-proxyHost", type=DataSourceType.INFORMATIONAL)
  String proxyHost = null;

  @Monitor(dataSourceName = "RestClient-proxyPort", type=DataSourceType.INFORMATIONAL)
  int proxyPort = 80;
  
  /**
   * Responses with a status at or above this code count as SLA failures even when the call
   * completed. Example: with the default 400, a 404 response records a failure and a 302 records a
   * success.
   */
  @Monitor(dataSourceName = "RestClient-slaMinFailureResponseCode", type=DataSourceType.INFORMATIONAL)
  int slaMinFailureResponseCode = 400;
  
  /**
   * Environment name sent as a request header; the main constructor reads it again into this
   * field.
   */
  String env = NetflixConfiguration.getEnvironment();
  
  /**
   * Runs the futures created by batchAsyncExecute. It is built in
   * setupThreadPoolForBatchParallelCalls, so it is null when the client was created without a
   * config, and the two monitor getters below then report -1.
   */
  NFExecutorPool executorPool;
  
  @Monitor(dataSourceName = "RestClient-asyncPoolActiveCount", type=DataSourceType.INFORMATIONAL)
  public int getAsyncPoolActiveCount() {
     if (executorPool != null) {
         return executorPool.getActiveCount();
     }
     return -1;
  }
  
  @Monitor(dataSourceName = "RestClient-asyncPoolCompletedTaskCount", type=DataSourceType.INFORMATIONAL)
  public long getAsyncPoolCompletedTaskCount() {
      if (executorPool != null) {
          return executorPool.getCompletedTaskCount();
      }
      return -1;
  }
  
  DynamicStringListProperty slaBasedReadTimeoutProperty;
      
    /**
     * The constructors assign the caller's config object itself to this field, not a copy, so
     * later changes made to that object are seen by this client.
     */
    @Monitor(dataSourceName = "RestClient-NiwsClientConfig", type=DataSourceType.INFORMATIONAL)
    NiwsClientConfig ncc = NiwsClientConfig.getConfigWithDefaultProperties(); // a private copy of the client properties. Originally set to default properties
    /**
     * May be null; buildFullURI then relies on the host in the URI or on the single configured vip
     * address. setLoadBalancer replaces it and shutdown releases it.
     */
    @Monitor(dataSourceName = "RestClient-LoadBalancer", type=DataSourceType.INFORMATIONAL)
    ILoadBalancer lb; // i.e a virtual HTTP LoadBalancer
    /**
     * Commons-httpclient instance behind the Jersey client for ApacheHttpClient clients; null for
     * JerseyHttpClient clients, which shutdown and getApacheHttpClient must tolerate.
     */
    HttpClient httpClient;
    /**
     * Set only for secure Apache clients; getKeyStore and resetSSLSocketFactory dereference it, so
     * they require such a client.
     */
    ClientSslSocketFactory sslSocketFactory;
    /**
     * The single Jersey client used by every attempt of every call in
     * executeWithoutSimulationCheck.
     */
    Client restClient;
    
    /**
     * Decides which exceptions are retriable and which statuses or exceptions trip a server's
     * circuit; volatile so a handler set by setRetryHandler on one thread is seen by request
     * threads. setClientConfig replaces it with the handler registered for the client name.
     */
    private volatile RetryHandler retryHandler = RetryHandler.DEFAULT_RETRY_HANDLER; 
    /**
     * Copy-on-write so listeners can be added while calls iterate over the list; every listener
     * callback in this class is wrapped in a catch so one failing listener neither stops the
     * others nor fails the call.
     */
    private final List<ClientExecutionEventListener<HttpClientRequest, NFClientResponse>> eventListeners
        = new CopyOnWriteArrayList<ClientExecutionEventListener<HttpClientRequest, NFClientResponse>>();


    /**
     * Per-server Jersey clients built by getApacheClient and keyed by Server, so a later lookup
     * for the same server reuses its client; nothing in this class removes entries.
     */
    Map<Server, Client> clientCache = new ConcurrentHashMap<Server, Client>();
    FastProperty envProp = FastProperty.getInstance("netflix.environment");

    /**
     * Tracer and counter names; the client name, and for the cache counters also the cache alias,
     * is appended at each use so values are tracked separately per client.
     */
    protected static final String EXECUTE_TRACER =  "RestNFHttpClient__EXECUTE_REQ";
    protected static final String PER_NAME_EXECUTE_TRACER =  "PLATFORM:NIWS:RESTCLIENT:EXECUTE:APPID:";
    protected static final String PLATFORM_RESTCLIENT_READTIMEDOUT ="PLATFORM:NIWS:RESTCLIENT:READTIMEDOUT:RestClientName:";
    protected static final String PLATFORM_RESTCLIENT_CACHE_HIT ="PLATFORM:NIWS:RESTCLIENT:CACHE_HIT:RestClientName:";
    protected static final String PLATFORM_RESTCLIENT_CACHE_REVALIDATION ="PLATFORM:NIWS:RESTCLIENT:CACHE_REVALIDATION:RestClientName:";
    protected static final String PLATFORM_RESTCLIENT_CACHE_MISS ="PLATFORM:NIWS:RESTCLIENT:CACHE_MISS:RestClientName:";
    protected static final String PLATFORM_RESTCLIENT_CACHE_STALE ="PLATFORM:NIWS:RESTCLIENT:CACHE_STALE:RestClientName:";
    /**
     * property to disable all response cache
     */
    private static final FastProperty.BooleanProperty NIWS_CLIENT_CACHE_DISABLED = new FastProperty.BooleanProperty("niws.client.disableAllClientCache", false);
    
	/**
	 * Counter name prefixes for same-server retries, server throttling (503), 304 responses
	 * without a cached entry, and next-server retries; each use appends the client name.
	 */
	private static final String PLATFORM_RESTCLIENT_RETRIES = "PLATFORM_RESTCLIENT_RETRIES:";
    private static final String PLATFORM_RESTCLIENT_SERVER_THROTTLED ="PLATFORM_RESTCLIENT_RETRIES_SERVER_THROTTLED:";
    private static final String PLATFORM_RESTCLIENT_SERVER_INVALID_CACHE_RESPONSE ="PLATFORM_RESTCLIENT_SERVER_INVALID_CACHE_RESPONSE:";
    private static final String PLATFORM_RESTCLIENT_RETRIES_NEXTSERVER ="PLATFORM_RESTCLIENT_RETRIES_NEXTSERVER:";
    public static final String PLATFORM_RESTCLIENT_COUNTER_NAME_PREFIX = "PLATFORM:NIWS:RESTCLIENT:";
    private static final String PLATFORM_RESTCLIENT_CONNECTION_REFUSED ="PLATFORM:NIWS:RESTCLIENT:CONNECTION_REFUSED:RestClientName:";
    private static final String PLATFORM_RESTCLIENT_CLIENT_THROTTLED ="PLATFORM:NIWS:RESTCLIENT:CLIENT_THROTTLED:RestClientName:";
    /**
     * Property prefix handed to NFExecutorPool when the batch thread pool is built.
     */
    public static final String NIWSCLIENT_PROP_PREFIX = "niws.client.pool";
    /**
     * Suffixes of the per-alias properties ResponseCache.<alias>.overrideMaxAgeSeconds and
     * ResponseCache.<alias>.maxEntitySize, read by the cache update task and by
     * computeFinalResponse.
     */
    private static final String MAX_CACHE_AGE_PROP = "overrideMaxAgeSeconds";
    private static final String MAX_ENTITY_SIZE_PROP = "maxEntitySize";
    /**
     * Marks that no max age was found; any header max-age or override of zero or more replaces it,
     * because the cache update keeps the larger of the two.
     */
    private static final int NEGATIVE_INTEGER = -1;


	/**
	 * getDecoratedMessage uses this prefix to detect messages that are already decorated, so an
	 * exception passing through both retry loops is not prefixed twice.
	 */
	private static String NIWS_EXCEPTION_MESSAGE_PREFIX = "RestClientName:";

    /**
     * Shared results returned when no SLA or cache rule matches, so a lookup that misses allocates
     * nothing; the flags name the boolean passed to SLADataPoint and the outcome recorded for a
     * failed SLA.
     */
    private static final boolean SLA_SHOULD_BE_RECORDED = true;
    private static final SLADecision SLA_SHOULD_NOT_BE_RECORDED_DECISION = new SLADecision(false, null);
    private static final Pair<Boolean, String> SHOULD_NOT_CACHE = new Pair<Boolean, String>(false, null);
    private static final String SLA_ERROR_COUNTER_NAME = "PLATFORM:NIWS:RESTCLIENT:.SLA_ERROR";
    private static final boolean SLA_OPERATION_FAILURE = false;

    /**
     * Per-client dynamic switches read on every request: the first gates creating and recording
     * request stats, and the second additionally records a per-status-code error stat for failed
     * requests.
     */
    private final FastProperty.BooleanProperty ENABLE_NIWS_STATS_FEATURE;
    private final FastProperty.BooleanProperty ENABLE_NIWS_ERROR_STATS_FEATURE;
    private static final boolean NIWSSTATS_SHOULD_BE_RECORDED = true;
    private static final NIWSStatsDecision NIWSSTATS_SHOULD_NOT_BE_RECORDED_DECISION = new NIWSStatsDecision(false, null);
    private static final String NIWSSTATS_ERROR_COUNTER_NAME = "PLATFORM:NIWS:RESTCLIENT:.NIWSSTATS_ERROR";

    /**
     * Instance id and availability zone read once from configuration, defaulting to UNKNOWN, and
     * sent as headers on every attempt.
     */
    private static final String MY_INSTANCE_ID = NetflixConfiguration.getConfig().getString("EC2_INSTANCE_ID", "UNKNOWN");
    private static final String MY_AVAILABILITY_ZONE = NetflixConfiguration.getConfig().getString("EC2_AVAILABILITY_ZONE", "UNKNOWN");

    /**
     * Per-client simulation switch; when it is on, the simulation aspect chooses an action by URL
     * and the request-context switch below is not consulted.
     */
    private final FastProperty.BooleanProperty SIMULATION_ENABLED;
    /**
     * Global switch, on by default, that lets the current request context choose a simulation
     * action when the per-client switch is off.
     */
    private static final FastProperty.BooleanProperty REQUEST_CTX_BASED_SIMULATION_ENABLED =
            new FastProperty.BooleanProperty("niws.client.sim.request.context.enable.prop", true);

    /**
     * Per-thread holder set to the call's override config at the start of every send attempt, so
     * code running on the same thread can read it through getCurrentOverrideConfig; this class
     * does not clear it afterwards.
     */
    private static final ThreadVariable<NiwsClientConfig> CURRENT_OVERRIDE_CONFIG = new ThreadVariable<NiwsClientConfig>();
    /**
     * One listener instance shared by every client and registered by each constructor.
     */
    private static final BidirectionalContextUpdateListener biDirectionalCtxListener = new BidirectionalContextUpdateListener();
    /**
     * Per-thread pointer to the attempt counter of the call in progress; the inner loop increments
     * it after every attempt, so a reader sees the total attempts across both retry loops.
     */
    static ThreadVariable<AtomicInteger> currentRetryCount = new ThreadVariable<AtomicInteger>();
    
    /**
     * Returns whatever config the current thread last published, which may belong to an earlier
     * call if no call has started since.
     */
    public static NiwsClientConfig getCurrentOverrideConfig() {
    	return CURRENT_OVERRIDE_CONFIG.get();
    }
    
    public static void setCurrentOverrideConfig(NiwsClientConfig ncc) {
    	CURRENT_OVERRIDE_CONFIG.set(ncc);
    }
    
    /**
     * Delegates with the app name as both client and app name, no vip address and no load
     * balancer, then appends a version tag: name app with version 2 becomes app[v:2]. Logger,
     * simulation and stats properties and the HTTP client were already created under the bare
     * name; re-running setClientConfig rebuilds the values keyed by the new name, such as the
     * batch future name and the retry handler.
     */
    RestClient(ApplicationEnum appName, String version, RestClientType clientType, NiwsClientConfig clientProps) {
        this(appName.getName(), appName.getName(), version, null, clientType, clientProps, null);
        
        if (appName == null)
            throw new IllegalArgumentException("Can't pass null for an ApplicationEnum!");
        this.serverAppId = appName.getName();
        this.restClientName = appName.getName();
        this.restClientName += (version == null ? "" : "[v:" + version + "]");
        setClientConfig(clientProps);
    }
    
    /**
     * Order matters: name, config and stats switches are set before setClientConfig and the init
     * methods, which read restClientName and ncc; the load balancer is stored before connection
     * priming; listeners are registered last. clientType must not be null because equals is called
     * on it.
     */
    RestClient(String clientName, String appName, String version, String vipAddresses, RestClientType clientType, NiwsClientConfig clientProps, ILoadBalancer lb) {
        this.logger = LogManager.getLogger("niws.client." + clientName);
        this.env = NetflixConfiguration.getEnvironment();
        this.restClientName = clientName;
    	// The property name is <clientName>.niws.client.sim.enabled, defaulting to off.
    	SIMULATION_ENABLED = new FastProperty.BooleanProperty(new StringBuilder().append(restClientName).append(".niws.client.sim").append(".enabled").toString(), false);
        // per-client stats switches, keyed by the client name
        ENABLE_NIWS_STATS_FEATURE = new FastProperty.BooleanProperty(restClientName + ".niws.client."
                + NiwsClientConfigKey.EnableNIWSStats, NiwsClientConfig.DEFAULT_ENABLE_NIWSSTATS);
        ENABLE_NIWS_ERROR_STATS_FEATURE = new FastProperty.BooleanProperty(restClientName + ".niws.client."
                + NiwsClientConfigKey.EnableNIWSErrorStats, NiwsClientConfig.DEFAULT_ENABLE_NIWSERRORSTATS);
    	this.vipAddresses = vipAddresses;
        // A null config leaves the default properties in ncc; setClientConfig then only installs a
        // fresh event listener, so the retry, pool and SLA fields keep their initial values and no
        // batch pool is created.
        if (clientProps != null) {
            this.ncc = clientProps;
        }
        
        if (clientName != null)
            restClientName =  clientName;
        
        if (version != null)
            this.version = version;
        
        setClientConfig(clientProps);
        
        this.lb = lb;
        
        if (clientProps != null) {
            serviceRegions = (String) clientProps.getProperty(NiwsClientConfigKey.TargetRegion, null);
        }
        
        // An explicit app name wins; otherwise the target app is inferred from the vip addresses
        // through discovery, and it stays UNKNOWN when both are null.
        if (appName != null) {
            serverAppId = appName;
        } else if (appName == null && vipAddresses != null) {
            serverAppId = inferAppNameFromVipAddress(vipAddresses, version, isSecure);
        }
        
        slaBasedReadTimeoutProperty = new DynamicStringListProperty(
                NiwsClientConfig.getInstancePropName(clientName, NiwsClientConfigKey.SLABasedReadTimeout), Lists.<String>newArrayList());
        // Both paths register the same providers; only the Apache path also sets up throttling,
        // gzip, pooling, timeouts and SSL.
        if (clientType.equals(RestClientType.ApacheHttpClient)) {
            initRestApacheHttpClient();
        } else if (clientType.equals(RestClientType.JerseyHttpClient)) {
            initRestJerseyClient();
        } else {
            initRestApacheHttpClient();
        }
        // Priming happens only when EnablePrimeConnections is set to true, the load balancer is a
        // BaseLoadBalancer, and it has no PrimeConnections yet, so a balancer shared by several
        // clients is primed by the first one only.
        if (clientProps != null) {
            if (clientProps.getProperty(NiwsClientConfigKey.EnablePrimeConnections) != null) {
                Boolean bEnablePrimeConnections = Boolean.valueOf(String.valueOf(clientProps.getProperty(NiwsClientConfigKey.EnablePrimeConnections, "false")));
                boolean enablePrimeConnections = bEnablePrimeConnections.booleanValue();
                if (enablePrimeConnections && lb instanceof BaseLoadBalancer) {
                    BaseLoadBalancer nflb = (BaseLoadBalancer) lb;
                    if (nflb.getPrimeConnections() == null) {
                        com.netflix.client.PrimeConnections pc = new com.netflix.client.PrimeConnections(clientName, clientProps);                        
                        nflb.setEnablePrimingConnections(true);
                        nflb.setPrimeConnections(pc);
                        // Primes against the balancer's full server list, obtained with
                        // getServerList(true).
                        pc.primeConnections(nflb.getServerList(true));
                        
                    }
                }
            }
        }
        
        
        // Listeners fire in registration order: the shared bidirectional context listener, then
        // the tracker, then tracing; listeners added later through addEventListener run after
        // these three.
        addEventListener(biDirectionalCtxListener);
        addEventListener(new HystrixTracker(this));
        addEventListener(new TracingExecutionEventListener(this, CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE));
        logger.info("Instantiated a new RestClient:" + toString());
    }

    /**
     * Resolves the target app name by asking discovery for instances of the vipAddresses field,
     * using the isSecure and serviceRegions fields, and taking the app name of the first instance
     * returned. Returns UNKNOWN when no vip address is set, no discovery client exists, or no
     * instance is found.
     */
    String inferAppNameFromVipAddress(String vipAddress, String version, boolean secure) {
        String serverAppName = "UNKNOWN";
        String sanitizedHostAndPort = null;
        if (this.vipAddresses != null && this.vipAddresses.contains(",")) {
            sanitizedHostAndPort = this.vipAddresses.split(",")[0];
        } else {
            sanitizedHostAndPort = this.vipAddresses;
        }
        
        if (sanitizedHostAndPort == null) {
            return serverAppName;
        }
        
        // strip the protocol if its present
        if (sanitizedHostAndPort.startsWith("https://")) {
            sanitizedHostAndPort = sanitizedHostAndPort.substring(sanitizedHostAndPort.indexOf("https://"));
        } else if (sanitizedHostAndPort.startsWith("http://")) {
            sanitizedHostAndPort = sanitizedHostAndPort.substring(
                    sanitizedHostAndPort.indexOf("http://") + "http://".length());
        }
        if (sanitizedHostAndPort.contains("/")) {
            sanitizedHostAndPort = sanitizedHostAndPort.substring(
                    0, sanitizedHostAndPort.indexOf("/"));
        }
        
        // Discovery may not be initialized yet, in which case the name stays UNKNOWN.
        DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
        
        if (discoveryClient == null)
            return serverAppName;
        
        List<InstanceInfo> listOfinstanceInfo = discoveryClient.getInstancesByVipAddress(vipAddresses, isSecure, this.serviceRegions);
        
        if (listOfinstanceInfo != null && listOfinstanceInfo.size() > 0) {
            serverAppName = listOfinstanceInfo.get(0).getAppName();
        }
        return serverAppName;
    }
    
    
    /**
     * Copies settings from the config into fields, each parsed on its own. For retries, pool sizes
     * and the SLA failure code, a bad value is logged and the previous field value kept; the
     * vip-prioritization read rethrows any failure as IllegalArgumentException. With a null config
     * only a fresh BaseNIWSEventListener is installed.
     */
    private void setClientConfig(NiwsClientConfig clientProps) {
        // Any listener set earlier through setNiwsEventListener is replaced every time this method
        // runs, including the second run in the ApplicationEnum constructor.
        setNiwsEventListener(new BaseNIWSEventListener());
        if (clientProps != null) {
            
            this.ncc = clientProps;
            // isSecure is true only if this config contains IsSecure and reports it; a config
            // without the key gives false.
            this.isSecure = isSecure(clientProps);
            
            try {
                // The current field value is the fallback, so an absent key keeps 0. Example:
                // MaxAutoRetries=2 allows two retries on the same server, so up to three attempts
                // per server.
                this.maxAutoRetries  = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxAutoRetries, maxAutoRetries).toString());
            } catch (Exception e) {
                logger.warn("Invalid maxRetries set for RestClient:" + getRestClientName()); 
            }
            
            try {
                // Example: MaxAutoRetriesNextServer=1 lets the outer loop move on once, so at most
                // two servers are tried before NUMBEROF_RETRIES_NEXTSERVER_EXCEEDED.
                this.maxAutoRetriesNextServer  = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxAutoRetriesNextServer, maxAutoRetriesNextServer).toString());
            } catch (Exception e) {
                logger.warn("Invalid maxRetriesNextServer set for RestClient:" + getRestClientName()); 
            }
            
            try {
                // When true, the loops retry non-GET calls after any exception; GET is
                // retry-eligible regardless, unless an override config says otherwise.
                Boolean bOkToRetryOnAllOperations = Boolean.valueOf(
                        "" + clientProps.getProperty(NiwsClientConfigKey.OkToRetryOnAllOperations, okToRetryOnAllOperations)
                        ).booleanValue();
                this.okToRetryOnAllOperations = bOkToRetryOnAllOperations;
            } catch (Exception e) {
                logger.warn("Invalid OkToRetryOnAllOperations set for RestClient:" + getRestClientName()); 
            }

            
            // Resolved on each read: the client-specific property when set, otherwise the global
            // default.
            enableNIWSEventLogging = new SpecializedBooleanProperty(NiwsClientConfigKey.EnableNIWSEventLogging);
            try{
                // The listener installed at the top of this method is a BaseNIWSEventListener, so
                // it always receives this percentage property here; a parse failure leaves
                // percentageLoggedProperty unset and getPercentageLogged unusable.
                percentageLoggedProperty = new SpecializedFloatProperty(restClientName, NiwsClientConfigKey.PercentageNIWSEventLogged, 0F);
                if (getNiwsEventListener() instanceof BaseNIWSEventListener ) {
                    BaseNIWSEventListener niwsLogListener = (BaseNIWSEventListener)getNiwsEventListener();
                    niwsLogListener.setPercentageLoggedProperty(percentageLoggedProperty);
                }
            }catch (NumberFormatException e){
                logger.warn("wrong value for " + NiwsClientConfigKey.PercentageNIWSEventLogged, e);
            }
            // Only an explicit FollowRedirects entry changes the field default; a per-request
            // override can change it again in the inner execute.
            if(clientProps.getProperty(NiwsClientConfigKey.FollowRedirects) != null){
                Boolean followRedirects = Boolean.valueOf(clientProps.getProperty(NiwsClientConfigKey.FollowRedirects, "true").toString());    
                bFollowRedirects = followRedirects;
            }
            
            // The batch future name combines the fixed prefix and the client name, for example
            // NIWS-CLIENT-BATCHPARALLELEXECUTE-myClient.
            asyncFutureName = NIWS_CLIENT_BATCHPARALLELEXECUTE_NAME + "-" + restClientName;
            // Builds the batch executor from this config's pool properties; it must run after
            // asyncFutureName is set, since both are used together by batchAsyncExecute.
            setupThreadPoolForBatchParallelCalls(ncc);
            try {
                // Any parse failure keeps the current code, 400 unless an earlier run changed it.
                this.slaMinFailureResponseCode = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.SLAMinFailureResponseCode, slaMinFailureResponseCode).toString());
            } catch (Exception e) {
                logger.warn("Invalid slaMinFailureResponseCode set for RestClient:" + getRestClientName());
            }
            try {
            	prioritizeVipAddressBasedServers = Boolean.valueOf("" + ncc.getProperty(NiwsClientConfigKey.PrioritizeVipAddressBasedServers, 
            			DefaultClientConfigImpl.DEFAULT_PRIORITIZE_VIP_ADDRESS_BASED_SERVERS));
            } catch (Exception e1) {
				throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.PrioritizeVipAddressBasedServers);
			}

            // verbose error logging is on for tunneled clients or when explicitly configured
            enableVerboseErrorLogging = Boolean.parseBoolean((String)ncc.getProperty(NiwsClientConfigKey.UseTunnel, "false"))
            		|| Boolean.parseBoolean((String)ncc.getProperty(NiwsClientConfigKey.EnnableVerboseErrorLogging, "false"));
            // Looks up the retry handler registered for this client name, replacing the default
            // and any handler set earlier through setRetryHandler.
            retryHandler = RetryHandler.DefaultRetryHandler.get(getRestClientName());
            
        }
    }
    
    /**
     * Parses four pool settings, keeping the current value of each on failure, then builds the
     * pool. Its SynchronousQueue holds no waiting tasks, so once poolMaxThreads threads are busy,
     * CallerRunsPolicy runs a newly submitted task on the submitting thread. Example: with a
     * maximum of 20 and 20 busy threads, the 21st task runs on the caller's thread.
     */
    private void setupThreadPoolForBatchParallelCalls(NiwsClientConfig ncc) {
        
        try {
            this.poolMinThreads = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.PoolMinThreads, poolMinThreads).toString());
        } catch (Exception e) {
            logger.warn("Invalid PoolMinThreads set for RestClient:" + getRestClientName());
        }
        
        try {
            this.poolMaxThreads = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.PoolMaxThreads, poolMaxThreads).toString());
        } catch (Exception e) {
            logger.warn("Invalid maximumPoolSize set for RestClient:" + getRestClientName());
        }
         
        try {
            this.poolKeepAliveTime  = Long.parseLong(ncc.getProperty(NiwsClientConfigKey.PoolKeepAliveTime, poolKeepAliveTime).toString());
        } catch (Exception e) {
            logger.warn("Invalid PoolkeepAliveTime set for RestClient:" + getRestClientName());
        }
        
        try {
            // The configured unit must be a TimeUnit constant name such as SECONDS or
            // MILLISECONDS; any other text keeps the current unit.
            this.poolKeepAliveTimeUnit  = TimeUnit.valueOf(ncc.getProperty(NiwsClientConfigKey.PoolKeepAliveTimeUnits, poolKeepAliveTimeUnit).toString());
        } catch (Exception e) {
            logger.warn("Invalid PoolKeepAliveTimeUnits set for RestClient:" + getRestClientName());
        }
        
        executorPool = new NFExecutorPool(
                NIWSCLIENT_PROP_PREFIX, poolMinThreads, poolMaxThreads, poolKeepAliveTime, poolKeepAliveTimeUnit,
                new SynchronousQueue<Runnable>());
        executorPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        
    }
    
    /**
     * Builds a new config populated with this client's current properties, a starting point for a
     * per-request override config.
     */
    public NiwsClientConfig getClonedNiwsClientConfig() {
        NiwsClientConfig copyOfNcc = new NiwsClientConfig();
        copyOfNcc.setProperties(ncc.getProperties());
        return copyOfNcc;
    }
    
    /**
     * Registers the built-in entity providers, then each class named in the comma-separated
     * AdditionalProviders property. Names are trimmed and empty entries skipped, so " a.B , ,c.D"
     * yields a.B and c.D; a class that cannot be loaded is logged and skipped instead of failing
     * construction.
     */
    private void addProviders(ClientConfig cc) {
        addProvider(cc, NIWSProvider.class);
        addProvider(cc, NIWSProtoBufProvider.class);        
        addProvider(cc, NIWSAvroGenericProvider.class);
        addProvider(cc, NIWSAvroSpecificProvider.class);
        addProvider(cc, DiscoveryJerseyProvider.class);
        
        String additionlProviders = (String) ncc.getProperty(NiwsClientConfigKey.AdditionalProviders);
        if (additionlProviders != null) {
            for (String providerClassName : Splitter.on(',').trimResults().omitEmptyStrings().split(additionlProviders)) {
                try {
                    Class<?> providerClass = Class.forName(providerClassName);
                    addProvider(cc, providerClass);
                } catch (ClassNotFoundException e) {
                    logger.error("Unalbe to add provider class", e);                    
                }
            }
        }
    }
    
    /**
     * Builds a plain Jersey client with providers only; no timeouts, pooling, throttling, SSL or
     * gzip are applied on this path, and httpClient and config stay null.
     */
    private void initRestJerseyClient() {
        ClientConfig cc = new DefaultClientConfig();
        addProviders(cc);
        restClient = Client.create(cc);
    }
    
    /**
     * A failure to add the class is logged, not thrown, so a bad provider never aborts
     * construction.
     */
    private void addProvider(ClientConfig config, Class providerClass) {
        try {
            config.getClasses().add(providerClass);
        } catch (Exception e) {
            logger.warn("Unable to Add A Provider class:" + providerClass + " to NIWS", e);
        }
    }
    
    /**
     * The Jersey config must exist before apacheHttpClientSpecificInitialization runs, because
     * that hook passes it to the ApacheHttpClient; any failure while reading the gzip or
     * throttling properties aborts construction with IllegalArgumentException.
     */
    private void initRestApacheHttpClient() {
        config = new NFApacheClientConfig();
        
        addProviders(config);
        
        // ConnectTimeout must parse as an integer here; this read has no fallback and the parse
        // error is not caught.
        config.getProperties().put(
                ClientConfig.PROPERTY_CONNECT_TIMEOUT,
                Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnectTimeout) + ""));
        
        try {
            this.enableGZIPContentEncodingFilter = Boolean.valueOf(ncc.getProperty(NiwsClientConfigKey.EnableGZIPContentEncodingFilter, 
            		DefaultClientConfigImpl.DEFAULT_ENABLE_GZIP_CONTENT_ENCODING_FILTER) + "");
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.EnableGZIPContentEncodingFilter, e);
        }

        try {
            this.enableRequestThrottling = new SpecializedBooleanProperty(NiwsClientConfigKey.EnableRequestThrottling);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.EnableRequestThrottling, e);
        }
        
        try {
            this.requestThrottlingWindowInMSecs = new SpecializedIntProperty(NiwsClientConfigKey.RequestThrottlingWindowInMSecs);
            // The measuring window length is read only once here; a later change to the window
            // property takes effect only if a new MeasuredRate is created, as
            // RequestThrottlingWindowInMSecsPropChangedCallback does.
            this.totalRequestsInWindow = new MeasuredRate(this.requestThrottlingWindowInMSecs.get());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.RequestThrottlingWindowInMSecs, e);
        }

        try {
            this.maxRequestsAllowedPerWindow = new SpecializedIntProperty(NiwsClientConfigKey.MaxRequestsAllowedPerWindow);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.MaxRequestsAllowedPerWindow, e);
        }

        
        // Subclasses may override this hook to return their own client; the gzip filter below is
        // added to whatever it returns.
        restClient = apacheHttpClientSpecificInitialization();
        
        // Requests are sent uncompressed; the filter decodes responses that arrive gzip-encoded.
        if (enableGZIPContentEncodingFilter) {
            // don't compress requests; responses are decoded when the server sends them gzipped
            restClient.addFilter(new GZIPContentEncodingFilter(false));
        }
        
    }
    
    /**
     * hook to allow subclasses to do the specialization of the underlying client
     */
    protected Client apacheHttpClientSpecificInitialization() {
        
        // Configures the named NFHttpClient from ncc and wraps it in a Jersey ApacheHttpClient.
        // Every property read here throws IllegalArgumentException on a bad value, so a
        // misconfigured client fails at construction rather than on its first call.
        boolean registerWithMonitors = true;
        if (restClientName.equals(DEFAULT_RESTCLIENT_NAME)) {
            registerWithMonitors = false;
        }
        
        
        httpClient = NFHttpClientFactory.getNamedNFHttpClient(restClientName, registerWithMonitors);
       
        httpClient.getParams().setParameter(
                HttpMethodParams.RETRY_HANDLER, new NFHttpMethodRetryHandler(
                        restClientName, 0, false, 0));
        
    
        // The cast assumes the factory returned an NFHttpClient; the cleaner and idle-eviction
        // settings below need that type.
        NFHttpClient nfHttpClient = (NFHttpClient) httpClient;
        
        try {
            this.enableConnectionPoolCleanerTask  = new Boolean(ncc.getProperty(NiwsClientConfigKey.ConnectionPoolCleanerTaskEnabled,NFHttpClientConstants.DEFAULT_CONNECTIONIDLE_TIMETASK_ENABLED)+"").booleanValue();
            nfHttpClient.getConnPoolCleaner().setEnableConnectionPoolCleanerTask(enableConnectionPoolCleanerTask);
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ConnectionPoolCleanerTaskEnabled, e1);
        }
        
        // Repeat interval and idle eviction time are read, and the cleaner task started, only when
        // the cleaner is enabled.
        if (enableConnectionPoolCleanerTask) {

            try {
                this.connectionCleanerRepeatInterval  = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnectionCleanerRepeatInterval,NFHttpClientConstants.DEFAULT_CONNECTION_IDLE_TIMERTASK_REPEAT_IN_MSECS).toString());
                nfHttpClient.getConnPoolCleaner().setConnectionCleanerRepeatInterval(connectionCleanerRepeatInterval);
            } catch (Exception e1) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ConnectionCleanerRepeatInterval, e1);
            }
        
            try {
                int iConnIdleEvictTimeMilliSeconds  = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnIdleEvictTimeMilliSeconds, NFHttpClientConstants.DEFAULT_CONNECTIONIDLE_TIME_IN_MSECS).toString());
                // The eviction time becomes a per-client dynamic property named
                // <client>.nfhttpclient.connIdleEvictTimeMilliSeconds, seeded from the config
                // value, so it can change at runtime.
                connIdleEvictTimeMilliSeconds = new DynamicIntProperty(restClientName+".nfhttpclient.connIdleEvictTimeMilliSeconds", iConnIdleEvictTimeMilliSeconds);
                nfHttpClient.setConnIdleEvictTimeMilliSeconds(connIdleEvictTimeMilliSeconds);
            } catch (Exception e1) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ConnIdleEvictTimeMilliSeconds, e1);
            }
            
            nfHttpClient.initConnectionCleanerTask();
        }
        
        
        
        // Pool limits and timeouts each fall back to the field's current default when the key is
        // absent, and the parsed value is stored in the field so the getters report what was
        // applied.
        try {
            this.maxConnectionsperHost = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxHttpConnectionsPerHost, maxConnectionsperHost).toString());
            httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(maxConnectionsperHost);
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:" + NiwsClientConfigKey.MaxHttpConnectionsPerHost, e1);
        }
        
        try {
            this.maxTotalConnections = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxTotalHttpConnections, maxTotalConnections).toString());
              httpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(maxTotalConnections);
        } catch (Exception e1) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.MaxTotalHttpConnections, e1);
        }
        
        try {
            this.connectionTimeout = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnectTimeout, connectionTimeout).toString());
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ConnectTimeout, e1);
        }
    
        try {
            this.connectionManagerTimeout = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnectionManagerTimeout, connectionManagerTimeout).toString()); 
             httpClient.getParams().setConnectionManagerTimeout(connectionManagerTimeout);
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ConnectionManagerTimeout, e1);
        }
    
        // Example: if ReadTimeout yields the sequence [1000, 2000, 5000], the whole list is stored
        // but the socket timeout set here is 5000, the last element.
        try {
            this.readTimeout = ncc.getNumberSequence(NiwsClientConfigKey.ReadTimeout, NiwsClientConfig.DEFAULT_READ_TIMEOUT);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(getReadTimeout());
        } catch (Exception e1) {
            throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ReadTimeout, e1);
        }
        
        // Buffer sizes, stale checking and linger are applied only when configured, otherwise the
        // connection manager's own defaults stay in place.
        if (ncc.getProperty(NiwsClientConfigKey.ReceiveBuffferSize) != null) {
            try {
                httpClient.getHttpConnectionManager().getParams().setReceiveBufferSize(Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ReceiveBuffferSize) + ""));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ReceiveBuffferSize, e);
            }
        }
        if (ncc.getProperty(NiwsClientConfigKey.SendBufferSize) != null) {
            try {
                httpClient.getHttpConnectionManager().getParams().setSendBufferSize(Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.SendBufferSize) + ""));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.SendBufferSize, e);
            }
        }
        if (ncc.getProperty(NiwsClientConfigKey.StaleCheckingEnabled) != null) {
            try {
                httpClient.getHttpConnectionManager().getParams().setStaleCheckingEnabled(new Boolean(ncc.getProperty(NiwsClientConfigKey.StaleCheckingEnabled) + ""));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.StaleCheckingEnabled, e);
            }
        }

        if (ncc.getProperty(NiwsClientConfigKey.Linger) != null) {
            try {
                httpClient.getHttpConnectionManager().getParams().setLinger(Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.Linger) + ""));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.Linger, e);
            }
        }
        
        // Host and port are both required once ProxyHost is set; a missing or non-numeric
        // ProxyPort aborts with IllegalArgumentException naming ProxyHost.
        if (ncc.getProperty(NiwsClientConfigKey.ProxyHost) != null) {
            try {
                this.proxyHost = (String)ncc.getProperty(NiwsClientConfigKey.ProxyHost);
                this.proxyPort = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ProxyPort) + "");
                HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
                hostConfiguration.setProxy(proxyHost, proxyPort);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid value for property:"+ NiwsClientConfigKey.ProxyHost, e);
            }
        }

        
        // For secure clients an https protocol on port 443 with a custom socket factory is
        // installed. A URL-based SSL context is built when client auth is required and both stores
        // are configured, or when client auth is off and at least one store is configured;
        // otherwise the factory gets a null context factory.
        if (isSecure) {
            URL trustStoreUrl = getResourceForOptionalProperty(NiwsClientConfigKey.TrustStore);
            URL keyStoreUrl = getResourceForOptionalProperty(NiwsClientConfigKey.KeyStore);
            
            Boolean clientAuthReqired = Boolean.valueOf(ncc.getProperty(NiwsClientConfigKey.IsClientAuthRequired, "false").toString());
            
            boolean isClientAuthRequired = clientAuthReqired.booleanValue();
            HttpConnectionManager currentManager = httpClient.getHttpConnectionManager();

            AbstractSslContextFactory contextFactory = null;
            
            // Example: client auth on with only a trust store configured falls into the else
            // branch and gets a null context factory.
            if (
                    (isClientAuthRequired && trustStoreUrl != null && keyStoreUrl != null) ||
                    (!isClientAuthRequired && (trustStoreUrl != null || keyStoreUrl != null))
                    ) {
                try {
                    logger.infof("Configuring Secure rest client [%s] with keystore [%s] and truststore [%s]; client auth is %s turned on.",
                            restClientName, keyStoreUrl, trustStoreUrl, isClientAuthRequired ? "" : "NOT");
                    contextFactory = new URLSslContextFactory(trustStoreUrl, (String)ncc.getProperty(NiwsClientConfigKey.TrustStorePassword), 
                            keyStoreUrl, (String)ncc.getProperty(NiwsClientConfigKey.KeyStorePassword));
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unable to configure custom secure socket factory", e);
                }
            } else {
                logger.infof("Secure rest client [%s] with missing truststore or keystore url, so assigning a null default instead.",
                restClientName);
                
            }
            
            // The socket factory is kept in a field so resetSSLSocketFactory can swap its context
            // later without rebuilding the client.
            sslSocketFactory = new ClientSslSocketFactory(contextFactory);

            // The adapter combines the manager configured above with the custom https protocol and
            // becomes the client's connection manager.
            httpClient.setHttpConnectionManager(new CustomProtocolHttpConnectionManagerAdapter(
                    currentManager, 
                    new Protocol("https", sslSocketFactory, 443)));
        }
        
        
        // The returned Jersey client shares the config object with the per-server clients built by
        // getApacheClient.
        ApacheHttpClientHandler ahh = new ApacheHttpClientHandler(httpClient);
        return new ApacheHttpClient(ahh, config, null);
    }
    
    
    public ClientSslSocketFactory getClientSslSocketFactory() {
        return sslSocketFactory;
    }
    
    /**
     * @param abstractContextFactory
     * to reset the SSL context to pickup any key store/trust store
     * updates
     */
    public void resetSSLSocketFactory(AbstractSslContextFactory abstractContextFactory) {
        
        logger.infof("Resetting SSL Socket Factory");
        // Requires a secure Apache client, since sslSocketFactory is null otherwise; the new
        // context applies to sockets opened afterwards.
        sslSocketFactory.resetContextFactory(abstractContextFactory);
        
    }
    
    /**
     * Requires a secure Apache client; the key store comes from the factory's current context
     * factory, which may be null when no stores were configured.
     */
    public KeyStore getKeyStore() {
        return sslSocketFactory.getContextFactory().getKeyStore();
    }
    
    /**
     * Returns null when the property is unset, but throws IllegalArgumentException when it names a
     * resource that cannot be found, so a misspelled key or trust store path stops construction.
     */
    protected URL getResourceForOptionalProperty(NiwsClientConfigKey configKey) {
        String propValue = (String)ncc.getProperty(configKey);
        URL result = null;
        if (propValue != null) {
            result = NetflixConfiguration.getResource(propValue);
            if (result == null) {
                throw new IllegalArgumentException(
                        "No resource found for " + configKey + ": " + propValue);
            }
        }
        return result;
    }
    
    Client getRestClient() {
        return restClient;
    }
    
    public String getAppId() {
      return serverAppId;
    }

    @Deprecated
    public ILoadBalancer getLoadBalancer() {
        return lb;
    }
    
    /**
     * Throws a CONFIGURATION error instead of returning null when the balancer is missing or of
     * another type; the outer retry loop catches this while building its debug log line.
     */
    public AbstractLoadBalancer getAbstractLoadBalancer() throws NIWSClientException {
        if (lb instanceof AbstractLoadBalancer) {
            return (AbstractLoadBalancer) lb;
        } else {
            throw new NIWSClientException(ErrorType.CONFIGURATION, "This RestClient, " + getRestClientName() + " has not been configured with AbstractLoadBalancer. Use getLoadBalancer() instead");
        }
    }
    
    /**
     * Takes effect at the next server choice in buildFullURI; shutdown releases whichever balancer
     * is set at that time.
     */
    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
    }
    
    /**
     * Builds a fresh Server from host and port and leaves matching it against the balancer's own
     * entries to the balancer; without a balancer nothing happens.
     */
    public void markServerDown(String host, int port) {
        Server server = new Server(host, port);
        if (lb != null) {
            lb.markServerDown(server);
        }
    }
    
    public String getRestClientName() {
        return this.restClientName;
    }
    
    @Deprecated
    public String getVipAddress() {
        return this.vipAddresses;
    }
    public String getVipAddresses() {
        return this.vipAddresses;
    }
    public int getMaxConnectionsperHost() {
        return this.maxConnectionsperHost;
    }
    
    public int getMaxTotalConnections() {
        return this.maxTotalConnections;
    }
    
    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }
    
    @Monitor(dataSourceName = "RestClient-readTimeout", type=DataSourceType.INFORMATIONAL)
    public int getReadTimeout() {
        // Example: a sequence of [1000, 3000] gives 3000.
        return readTimeout.get(readTimeout.size() - 1).intValue();
    }
    
    @Monitor(dataSourceName = "RestClient-readTimeoutSequence", type=DataSourceType.INFORMATIONAL)
    public String getReadTimeoutSequence() {
        return readTimeout.toString();
    }
    
    public AtomicLong getNumExceptionsSentToCaller() {
        return numExceptionsSentToCaller;
    }
    
    public AtomicLong getNumRetriesOnSameServer() {
        return numRetriesOnSameServer;
    }

    public AtomicLong getNumRetriesOnNextServer() {
        return numRetriesOnNextServer;
    }

    public AtomicLong getNumRetriesOnSameServerExceeded() {
        return numRetriesOnSameServerExceeded;
    }

    public AtomicLong getNumRetriesOnNextServerExceeded() {
        return numRetriesOnNextServerExceeded;
    }

    
    public int getMaxAutoRetries() {
        return maxAutoRetries;
    }

    public int getMaxAutoRetriesNextServer() {
        return maxAutoRetriesNextServer;
    }

    /**
     * Both getters require setClientConfig to have run with a config; otherwise the underlying
     * property is null.
     */
    public float getPercentageLogged() {
        return percentageLoggedProperty.get();
    }
    
    public boolean getNIWSEventLoggingEnabled() {
        return enableNIWSEventLogging.get();
    }
    
    public DynamicIntProperty getConnIdleEvictTimeMilliSeconds() {
        return connIdleEvictTimeMilliSeconds;
    }
    
    public boolean isConnectionPoolCleanerTaskEnabled() {
        return enableConnectionPoolCleanerTask;
    }
    
    public int getConnectionCleanerRepeatInterval() {
        return connectionCleanerRepeatInterval;
    }
    
    public boolean isGZIPContentEncodingFilterEnabled() {
        return enableGZIPContentEncodingFilter;
    }
    
    /**
     * Null-safe because JerseyHttpClient clients never create the property; the three throttling
     * getters below have no such check.
     */
    public boolean isRequestThrottlingEnabled() {
        if (enableRequestThrottling == null) {
            return false;
        }
        return enableRequestThrottling.get();
    }
    
    public int getRequestThrottlingWindowInMSecs() {
        return requestThrottlingWindowInMSecs.get();
    }
    
    public long getTotalRequestsInWindow() {
        return totalRequestsInWindow.getCurrentCount();
    }
    
    public int getMaxRequestsAllowedPerWindow() {
        return maxRequestsAllowedPerWindow.get();
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }
    
    /**
     * Return the underlying HttpClient which facilitates the HTTP communications between this client and the backend server
     * 
     * This is a way to "get out of the box" to just use this as if it were the HTTPClient from commons-httpClient, 3.x
     * This way would not use Jersey WebResources or, really, anything other than the NFHttpClientFactory
     * 
     * @return Apache commons-httpClient, version 3.x
     */
    public HttpClient getApacheHttpClient() {
        return httpClient;
    }
    
    /**
     * This client is built on commons-httpclient 3.x, so the 4.x accessor always throws
     * UnsupportedOperationException.
     */
    org.apache.http.client.HttpClient getApacheHttpClient4() {
    	 throw new UnsupportedOperationException
    	 	("Cannot get HttpClient4 instance since this restclient is not configured to use HttpClient4");
    }

    /**
	 * @return the niwsEventListener
	 */
	public INIWSEventListener getNiwsEventListener() {
		return niwsEventListener;
	}

	/**
	 * @param niwsEventListener the niwsEventListener to set
	 */
	public void setNiwsEventListener(INIWSEventListener niwsEventListener) {
		this.niwsEventListener = niwsEventListener;
	}

	/**
	 * Null is rejected with NullPointerException. setClientConfig installs the handler registered
	 * for the client name, so a handler set before it runs is overwritten.
	 */
	public void setRetryHandler(RetryHandler handler) {
	    Preconditions.checkNotNull(handler);
        this.retryHandler = handler;    
    }
    
    /**
     * Listeners are notified in the order added, after the three registered by the constructor;
     * adding one twice makes it fire twice.
     */
    public void addEventListener(ClientExecutionEventListener<HttpClientRequest, NFClientResponse> listener) {
        eventListeners.add(listener);
    }
    
    
    /**
     * The convenience methods all delegate to execute with no override config and no trace; the
     * put, post and delete variants pass the entity, and loadBalancerKey is forwarded to the
     * balancer's chooseServer.
     */
    public IClientResponse get(URI uri) throws NIWSClientException{
        return execute(Verb.GET, uri, null, null, null, null, null);
    }
    
    public IClientResponse get(URI uri, NFMultivaluedMap<String, String> headers) throws NIWSClientException {
        return execute(Verb.GET, uri, headers, null, null, null, null);
    }
    
    public IClientResponse get(URI uri, NFMultivaluedMap<String, String> headers, Object loadBalancerKey) throws NIWSClientException {
        return execute(Verb.GET, uri, headers, null, null, null, loadBalancerKey);
    }
    
    public IClientResponse put(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity) throws NIWSClientException {
    	return execute(Verb.PUT, uri, headers, null, null, requestEntity, null);
    }
    
    public IClientResponse put(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity, Object loadBalancerKey) throws NIWSClientException {
    	return execute(Verb.PUT, uri, headers, null, null, requestEntity, loadBalancerKey);
    }
    
    public IClientResponse post(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity) throws NIWSClientException {
        return execute(Verb.POST, uri, headers, null, null, requestEntity, null);
    }
    
    public IClientResponse post(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity, Object loadBalancerKey) throws NIWSClientException {
        return execute(Verb.POST, uri, headers, null, null, requestEntity, loadBalancerKey);
    }
    
    public IClientResponse post(URI uri, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> params, Object requestEntity) throws NIWSClientException {
        return execute(Verb.POST, uri, headers, params, null, requestEntity, null);
    }
    
    public IClientResponse post(URI uri, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> params, Object requestEntity, Object loadBalancerKey) throws NIWSClientException {
        return execute(Verb.POST, uri, headers, params, null, requestEntity, loadBalancerKey);
    }
    
    /**
     * Only this overload asks for chunked encoding; headers must then be non-null, since a
     * Transfer-Encoding header may be added to them.
     */
    public IClientResponse post(URI uri, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> params, Object requestEntity, Object loadBalancerKey, boolean chunkedEncoding) throws NIWSClientException {
        return execute(Verb.POST, uri, headers, params, null, requestEntity, loadBalancerKey, null, chunkedEncoding);
    }
    
    public IClientResponse delete(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity) throws NIWSClientException {
    	return execute(Verb.DELETE, uri, headers, null, null, requestEntity, null);
    }
    
    public IClientResponse delete(URI uri, NFMultivaluedMap<String, String> headers, Object requestEntity, Object loadBalancerKey) throws NIWSClientException {
    	return execute(Verb.DELETE, uri, headers, null, null, requestEntity, loadBalancerKey);
    }
    
    public IClientResponse execute(Verb verb, 
            URI theUrl, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> params, 
            NiwsClientConfig overriddenClientConfig, Object requestEntity, Object loadBalancerKey)throws NIWSClientException {
        
        RequestTrace requestTrace = null;
        return execute(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey, requestTrace);
    }
    
    /**
     * Starts one future per request on the batch pool and returns handles without waiting for
     * results; a null or empty batch is rejected. Because the pool uses CallerRunsPolicy, some
     * requests may already have run on this thread before the method returns.
     */
    public BatchAsyncResponse batchAsyncExecute(final BatchAsyncRequest batchAsyncRequest) 
            throws NIWSClientException {
        
        if (batchAsyncRequest == null || batchAsyncRequest.getAsyncRequests().isEmpty()) {
            throw new NIWSClientException("The bacth request object to batchParallelExecute() cannot be null or empty!");
        }
            
        List<AsyncResponse> futureList = new ArrayList<AsyncResponse>();
        for (AsyncRequest asyncReq: batchAsyncRequest) {
            // Each future gets this client, the per-client future name and the shared executor,
            // and runs its request through execute(Request).
            AsyncResponseFuture future = new AsyncResponseFuture(this, 
                    asyncFutureName, 20, 
                    executorPool, 
                    asyncReq);
            future.start();
            futureList.add(new AsyncResponse(future, asyncReq));
        }
        return new BatchAsyncResponse(futureList);
    }
    
    /**
     * Runs one queued request through the full path, including simulation, both retry loops and
     * listeners.
     */
    IClientResponse execute(Request asyncReq) throws NIWSClientException {
        
        return execute(asyncReq.verb, asyncReq.theUrl, asyncReq.headers, 
                asyncReq.params, asyncReq.overriddenClientConfig, asyncReq.requestEntity, asyncReq.loadBalancerKey, asyncReq.requestTrace);
    }
    
    public IClientResponse execute(Verb verb, 
            URI theUrl, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> params, 
            NiwsClientConfig overriddenClientConfig, Object requestEntity, Object loadBalancerKey, RequestTrace requestTrace) throws NIWSClientException {
        return execute(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey, requestTrace, false);
    }

    /**
     * Picks a simulation action, then either runs the call directly or hands the simulation aspect
     * a command that runs the normal path if the action calls for it. With chunkedEncoding, a
     * missing Transfer-Encoding header is set to chunked and any other value is rejected before
     * anything is sent.
     */
    public IClientResponse execute(final Verb verb,
                                   final URI theUrl, final NFMultivaluedMap<String, String> headers,
                                   final NFMultivaluedMap<String, String> params,
                                   final NiwsClientConfig overriddenClientConfig, final Object requestEntity,
                                   final Object loadBalancerKey, final RequestTrace requestTrace, boolean chunkedEncoding)  throws NIWSClientException {

    	SimulationAction action = null;
    	// The per-client switch takes precedence; the request-context switch is checked only when
    	// the per-client switch is off.
    	if (SIMULATION_ENABLED.get()) {
    		action = RestClientSimulationAspect.getAction(restClientName, theUrl);
    	} else if (REQUEST_CTX_BASED_SIMULATION_ENABLED.get()) {
    		action = SimulationAction.getActionBasedOnRequestContext(this);
    	}

        if (chunkedEncoding) {
            String transferEncodingHeaderValue = HeaderUtils.getHeaderValue("Transfer-Encoding", headers);
            if (transferEncodingHeaderValue == null) {
                headers.putSingle("Transfer-Encoding", "chunked");
            } else if (!"chunked".equals(transferEncodingHeaderValue)) {
                throw new IllegalArgumentException("chunkedEncodig is set to true while the transfer-encoding header is set to "
                        + transferEncodingHeaderValue);
            }
        }

          	
    	// A null action or a NORMAL_RESPONSE action bypasses the aspect entirely.
    	if (action == null || action.getType() == Type.NORMAL_RESPONSE) {
    		return executeWithoutSimulationCheck(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey, requestTrace);
    	} else {
    		return RestClientSimulationAspect.handleAction(new INormalExecutionCommand() {
    			@Override
    			public IClientResponse execute() throws NIWSClientException {
    				return executeWithoutSimulationCheck(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey, requestTrace);
    			}

    			@Override
    			public Verb getVerb() {
    				return verb;
    			}
    			
    		}, action, theUrl.toString());
    	}
    		
    }

    /**
     * Builds a fresh context for each call with this client's sub-context holding target app,
     * client app, vip addresses and client name, leaving out null values. The same context object
     * is passed to every listener callback of that call, so listeners can share data across
     * events.
     */
    private ClientExecuteContext createContext() {
        ClientExecuteContext context = new ClientExecuteContext(this);
        Map<String, Object> privateContext = context.getSubContext(this);
        if (serverAppId != null) {
            privateContext.put(ClientExecuteContext.TARGET_APP, serverAppId);
        }
        if (clientAppId != null) {
            privateContext.put(ClientExecuteContext.CLIENT_APP, clientAppId);
        }
        if (getVipAddresses() != null) {
            privateContext.put(ClientExecuteContext.VIP, getVipAddresses());
        }
        privateContext.put(ClientExecuteContext.RESTCLIENT_NAME, getRestClientName());
        return context;
    }
    
    /**
     * Outer loop: each pass asks buildFullURI for a server and full URI, then runs the inner
     * same-server loop. A NIWSClientException from it moves on to the next server when retry is
     * allowed and numRetries is above 0; when the retries are used up the call fails with
     * NUMBEROF_RETRIES_NEXTSERVER_EXCEEDED. Listeners hear start, then final response or final
     * exception, and an SLA data point is closed in finally.
     */
    private IClientResponse executeWithoutSimulationCheck(
    		final Verb verb,
    		final URI theUrl, final NFMultivaluedMap<String, String> headers,
    		final NFMultivaluedMap<String, String> params,
                final NiwsClientConfig overriddenClientConfig, final Object requestEntity,
                final Object loadBalancerKey, final RequestTrace requestTrace)  throws NIWSClientException {

        int retries = 0;
        boolean done = false;
        // GET is always retry-eligible here; other verbs depend on okToRetryOnAllOperations.
        boolean retryOkayOnOperation = okToRetryOnAllOperations;
        boolean exceptionSentToCaller = false;
        if (verb !=null && verb.equals(Verb.GET)) {
           retryOkayOnOperation = true; 
        }
        int numRetries = maxAutoRetriesNextServer;

        // An override config replaces both settings for this call. RequestSpecificRetryOn defaults
        // to false, so any override config without that key switches retry-on-any-exception off,
        // even for GET, leaving retries to the retry handler's verdict.
        if (overriddenClientConfig != null) {
            try {
                numRetries  = Integer.parseInt(overriddenClientConfig.getProperty(NiwsClientConfigKey.MaxAutoRetriesNextServer, maxAutoRetriesNextServer).toString());
            } catch (Exception e) {
                logger.warn("Invalid maxAutoRetriesNextServer requested for RestClient:" + getRestClientName()); 
            }

            try {
                Boolean requestSpecificRetryOn = Boolean.valueOf(overriddenClientConfig.getProperty(NiwsClientConfigKey.RequestSpecificRetryOn, "false").toString());
                retryOkayOnOperation = requestSpecificRetryOn;
            } catch (Exception e) {
                logger.warn("Invalid RequestSpecificRetryOn set for RestClient:" + getRestClientName());
            }
        }

        IClientResponse response = null;

        // Shared with the inner loop and published through currentRetryCount; it counts every send
        // attempt across all servers of this call.
        final AtomicInteger attempsCounter = new AtomicInteger();

        currentRetryCount.set(attempsCounter);

        // SLA rules are matched against the caller's original URI, before any host is resolved.
        SLADecision slaDecision = shouldSLABeRecorded(verb, theUrl);
        SLADataPoint slaForRequest = null;
        
        // construct a HttpClientRequest
        HttpClientRequest request = HttpClientRequest.newBuilder().setUri(theUrl)
        		.setEntity(requestEntity)
        		.setHeaders(headers)
        		.setQueryParams(params)
        		.setLoadBalancerKey(loadBalancerKey)
        		.setOverrideConfig(overriddenClientConfig)
        		.setVerb(HttpClientRequest.Verb.valueOf(verb.name()))
        		.build();
        
        // One context is used for the whole call, across all servers and attempts.
        ClientExecuteContext context = createContext();
        
        // executionStarting fires once per call, before any server is chosen.
        for (ClientExecutionEventListener<HttpClientRequest, NFClientResponse> listener: eventListeners) {
            try {
                listener.executionStarting(request, context);
            } catch (Throwable e) {
                logger.error("Error firing event", e);
            }
        }
        try {
	        if (slaDecision.shouldSLABeRecorded) {
	        	String slaAlias = slaDecision.slaAlias;
	
	        	// A matching rule with a null alias records nothing.
	        	if (slaAlias != null) {
	        		slaForRequest = SLADataPoint.startNew(slaAlias, SLA_SHOULD_BE_RECORDED); 
	        	}
	        }
    
	        do {
	
	            // A server is chosen again on every pass, so a next-server retry goes back through
	            // the load balancer; the Server is null when the URI's own host is used.
	            Pair<URI, Server> result = buildFullURI(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey);
	            URI newURI = result.first();
	            Server server = result.second();
	
	            // The single shared Jersey client is used for every server.
	            Client c = getRestClient();
	            response = null;
	            try {
	                HttpClientRequest requestWithResolvedUri = request.replaceUri(newURI);
	                response = execute(c, requestWithResolvedUri, theUrl, server, requestTrace, attempsCounter, context);
	                // A 503 reaching this point becomes SERVER_THROTTLED, so it fails over to the
	                // next server like any other NIWS error.
	                if (response.getStatus() == 503) {
	                    throw new NIWSClientException(ErrorType.SERVER_THROTTLED,
	                            "Server Throttled the request (503) while making a RestClient call for:" + newURI); 
	                }
	                done = true;
	            } catch (Exception e) {
	            	// Only NIWSClientExceptions are considered for a next-server retry; any other
	            	// exception goes straight to the caller wrapped as GENERAL.
	            	boolean shouldRetry = false;
	            	if (e instanceof NIWSClientException){
	            		shouldRetry = (retryOkayOnOperation || retryHandler.isRetriableException(verb, e, false)) && numRetries > 0;
	            	}

	                if (shouldRetry) {
	                    // retries is incremented before the check. Example: with numRetries=2, the
	                    // first and second failures retry and the third throws.
	                    if (++retries > numRetries) {
	                        exceptionSentToCaller = true;
	                        numRetriesOnNextServerExceeded.incrementAndGet();
	                        throw new NIWSClientException(ErrorType.NUMBEROF_RETRIES_NEXTSERVER_EXCEEDED,
	                                getDecoratedMessage(
	                                "NUMBER_OF_RETRIES_NEXTSERVER_EXCEEDED :" + numRetries
	                                        + " retries, while making a RestClient call for:" +
	                                        newURI + ":" + getDeepestCause(e).getMessage()) , e);
	                    }
	                	// The up-server list only feeds the debug log; any failure getting it,
	                	// including a missing AbstractLoadBalancer, is ignored.
	                	String upServers = "UNKOWN";
	                	try {
	                		AbstractLoadBalancer alb = getAbstractLoadBalancer();
	                		if (alb != null) {
	                			upServers = String.valueOf(alb.getServerList(ServerGroup.STATUS_UP));
	                		}
	                	} catch (Throwable t) {
	                		//ignore
	                	}
	                    logger.info("Exception while executing request which is deemed retry-able, retrying ..., Next Server Retry Attempt#:" 
	                                + retries + ", URI tried:" + newURI);	                    
	                    logger.debugf("Current UP server list: %s", upServers); 
	                    numRetriesOnNextServer.incrementAndGet();
	                    Counter.increment( PLATFORM_RESTCLIENT_RETRIES_NEXTSERVER + restClientName);
	                } else {
	                    exceptionSentToCaller = true;
	                    // Non-retried failures are wrapped: a socket timeout anywhere in the cause
	                    // chain becomes a read or socket timeout error, other NIWS errors keep
	                    // their type with a decorated message, and anything else becomes GENERAL.
	                    if (isPresentAsCause(e, SocketTimeoutException.class)) {
	                        throw generateTimeoutNIWSException(newURI.toString(), e);
	                    } else if (e instanceof NIWSClientException) {
	                        NIWSClientException nce = (NIWSClientException) e;
	                        // The new exception keeps the original's type and cause, but not the
	                        // original exception itself.
	                        throw new NIWSClientException(nce.getErrorType(), getDecoratedMessage(nce.getMessage()), nce.getCause());
	                    } else {
	                        throw new NIWSClientException(ErrorType.GENERAL,
	                                getDecoratedMessage("Unable to execute RestClient request for URI:" + newURI), e);
	                    }
	                }
	            } finally {
	                // Counts exceptions thrown to the caller from this pass, including the
	                // retries-exceeded case.
	                if (exceptionSentToCaller) {
	                    numExceptionsSentToCaller.incrementAndGet();
	                }
	            }
	        } while(!done);
        } catch (NIWSClientException e) { 
            // fire event
            for (ClientExecutionEventListener<HttpClientRequest, NFClientResponse> l : eventListeners) {
                try {
                    l.onFinalException(request, e, context);
                } catch (Throwable ex) {
                    logger.error("Error calling response listener", ex);
                }
            }
            
            // The original exception is rethrown after every listener has been notified.
            throw e;
        } finally {
            
            if (slaForRequest != null) {
                
                // Success means the loop finished and, if there is a response, its status is below
                // slaMinFailureResponseCode; an exception leaves done false and records a failure.
                boolean isSLASuccess = done;
                
                if (response != null) {
                    isSLASuccess = (response.getStatus() >= slaMinFailureResponseCode) ? SLA_OPERATION_FAILURE : isSLASuccess;
                }
                
                slaForRequest.endAndRecord(isSLASuccess);
            }
            // fire event
            if (response != null && eventListeners.size() > 0) {
            	// This also runs when the call failed after a response arrived, such as a 503, so
            	// listeners may receive both a final exception and a final response for one call.
            	NFClientResponse nfresponse = null;
                if (!response.isFromCache()) {
                    nfresponse = (NFClientResponse) response;
                } else {
                    // for cached response, pass the underlying ClientResponse to the event listener
                    nfresponse = ((CachedClientResponse) response).response;
                }
                for (ClientExecutionEventListener<HttpClientRequest, NFClientResponse> l : eventListeners) {
                    try {
                        l.onFinalResponseReceived(request, nfresponse, context);
                    } catch (Throwable e) {
                        logger.error("Error calling response listener", e);
                    }
                }
            }
            
        }
        return response;
    }

    /**
     * Prefixes the message with client and service names once; null or already prefixed messages
     * pass through unchanged. Example: for client c and service s, "boom" becomes
     * "RestClientName:c,ServiceName:s, boom".
     */
    private String getDecoratedMessage(String message) {
        if (message != null && !message.startsWith(NIWS_EXCEPTION_MESSAGE_PREFIX)) {
            StringBuilder sb = new StringBuilder();
            sb.append(NIWS_EXCEPTION_MESSAGE_PREFIX).append(restClientName)
                .append(",ServiceName:").append(serverAppId).append(", ")
                .append(message);
            return sb.toString();
        }
        return message;
    }

    /**
     * A SocketTimeoutException in the cause chain whose message contains "Read timed out" maps to
     * READ_TIMEOUT_EXCEPTION; any other socket timeout maps to SOCKET_TIMEOUT_EXCEPTION. Both
     * messages end with the deepest cause's message.
     */
    private NIWSClientException generateTimeoutNIWSException(String uri,
            Exception e) {
        NIWSClientException niwsClientException;
        if (isPresentAsCause(e, SocketTimeoutException.class, "Read timed out")) {
            niwsClientException = 
                new NIWSClientException(ErrorType.READ_TIMEOUT_EXCEPTION,
                                        getDecoratedMessage("Unable to execute RestClient request for URI:" +
                                        uri + ":" + getDeepestCause(e).getMessage()), e);
        } else {
            niwsClientException = 
                new NIWSClientException(ErrorType.SOCKET_TIMEOUT_EXCEPTION,
                                        getDecoratedMessage("Unable to execute RestClient request for URI:" +
                                                uri + ":" + getDeepestCause(e).getMessage()), e);
        }
        return niwsClientException;
    }

    
    /**
     * Finds the first throwable of the searched type in the chain, then tests its message for the
     * substring.
     */
    private boolean isPresentAsCause(Throwable throwableToSearchIn,
            Class<? extends Throwable> throwableToSearchFor,
            String messageSubStringToSearchFor) {
        Throwable throwableFound = isPresentAsCauseHelper(throwableToSearchIn, throwableToSearchFor);
        if (throwableFound != null) {
            return throwableFound.getMessage().contains(messageSubStringToSearchFor);
        } else {
            return false;
        }
    }

    private boolean isPresentAsCause(Throwable throwableToSearchIn,
            Class<? extends Throwable> throwableToSearchFor) {
        return isPresentAsCauseHelper(throwableToSearchIn, throwableToSearchFor) != null;
    }


    /**
     * Walks at most 10 links of the cause chain, starting with the throwable itself, and returns
     * the first one that is an instance of the searched type, subclasses included; returns null
     * when none of those links match.
     */
    private Throwable isPresentAsCauseHelper(Throwable throwableToSearchIn, Class<? extends Throwable> throwableToSearchFor) {
        int infiniteLoopPreventionCounter = 10;
        // just in case, to prevent an infinite loop - but hard to imagine 
        // having 10 nested exceptions
        while (throwableToSearchIn != null && infiniteLoopPreventionCounter > 0) {
            infiniteLoopPreventionCounter--;
            if (throwableToSearchFor.isAssignableFrom(throwableToSearchIn.getClass())) {
                return throwableToSearchIn;
            }
            throwableToSearchIn = throwableToSearchIn.getCause();
        }
        return null;
    }


    /**
     * Follows getCause up to 10 times and returns the last throwable reached, e itself when it has
     * no cause, or null for null input.
     */
    private Throwable getDeepestCause(Throwable e) {
        int infiniteLoopPreventionCounter = 10;
        if (e != null) {
            while (e.getCause() != null && infiniteLoopPreventionCounter > 0) {
                infiniteLoopPreventionCounter--;
                e = e.getCause();
            }
        }
        return e;
    }

    /**
     * build Full URI i.e. http://host:port/<URI passed in by the  caller>
     * use ILoadBalancer, NiwsClientConfig (or initialization properties) for figuring out the
     * http host:port
     * 
     * @param uri - this is the full URI that can be passed in
     * @param params -    the request parameters
     * @param overriddenClientConfig can override the retries, timeout, etc etc for this call
     * @return a Pair representing the full new URI and the chosen server (in case of retry on next server)
     */
    protected Pair<URI, Server> buildFullURI(Verb verb, URI uri, NFMultivaluedMap<String, String> headers, 
            NFMultivaluedMap<String, String> params, 
            NiwsClientConfig overriddenClientConfig, Object requestEntity, Object loadBalancerKey) throws NIWSClientException {

        if (uri == null) {
            throw new NIWSClientException(ErrorType.GENERAL, "NULL URL passed in");
        }
      
        String host = null;
        int port = 80;
        String protocol = "http://";
        Server svc = null;
        
        // Without a scheme the protocol comes from IsSecure in the override config, else the
        // client config; with a scheme it is used as given.
        if (uri.getScheme() == null) {
            boolean isSecure = isSecure(overriddenClientConfig);
            
            if (isSecure)
                protocol = "https://";
            else
                protocol = "http://";
        } else {
            String scheme = uri.getScheme();
           
            if (scheme == null) {
                scheme = "http";
            }
            protocol = scheme + "://";
        }
            
            
        // A URI with a host supplies host and port; a missing port defaults to 443 for https and
        // to 80 otherwise.
        if (uri.getHost() != null) {
            host = uri.getHost();
            port = uri.getPort();
            if (port == -1 && !"https://".equalsIgnoreCase(protocol)) {
                port = 80;
            } else if (port == -1 && "https://".equalsIgnoreCase(protocol)) {
                port = 443;
            }
        }
            
        // Try with loadbalancer
        if (uri.getHost() == null) {
            // Partial URI with a load balancer: the chosen server supplies host and port.
            if (lb != null) {
                svc = lb.chooseServer(loadBalancerKey);// this is where the client talks to the LB and gets the Server LB object
                if (svc == null) {
                    // With no server chosen, the URI comes back unchanged with a null server, and
                    // the inner execute then fails with "LoadBalancer returned null Server".
                    return new Pair<URI, Server>(uri, null);
                }

                // Zone counters are kept only for BaseLoadBalancer; other balancers skip this
                // step.
                if (lb instanceof BaseLoadBalancer) {
                    BaseLoadBalancer nflb = (BaseLoadBalancer) lb;
                    nflb.getLoadBalancerStats().incrementZoneCounter(svc);
                }
                
                host = svc.getHost();
                port = svc.getPort();
                
                if (host == null) {
                    throw new NIWSClientException(
                            ErrorType.GENERAL, "Invalid Server for :" + serverAppId);
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug(restClientName + " using LB returned Server:" + svc + "for request:" + uri);
                }
                
            } else {
                // Without a load balancer exactly one vip address is required, and it is parsed by
                // getHostAndPort.
                if (vipAddresses != null && vipAddresses.contains(",")) {
                    throw new NIWSClientException(ErrorType.GENERAL,
                            restClientName + "Partial URI of (" + uri +
                            ") has been sent in to RestClient (with no LB) to be executed." +
                            " Also, there are multiple vipAddresses and hence RestClient cant pick" +
                            "one vipAddress to complete this partial uri");

                }
                if (vipAddresses == null) {
                    throw new NIWSClientException(ErrorType.GENERAL,
                            restClientName + " has no LoadBalancer registered and passed in a partial URL request (with no host:port)." +
                            " Also has no vipAddress registered");
                }   
                // so we have no loadBalancer, and vipAddress is configured/registered. Lets pick host and port from this
                try{
                	Pair<String, Integer> hostAndPort = getHostAndPort(this.vipAddresses);
                    host = hostAndPort.first();
                    port = hostAndPort.second();
                }catch(URISyntaxException e){
                	throw new NIWSClientException(ErrorType.GENERAL,
                    restClientName + "Partial URI of (" + uri + 
                    ") has been sent in to RestClient (with no LB) to be executed." +
                    " Also, the configured/registered vipAddress is unparseable (to determine host and port)");
                }
            }
        } else {
            // Check if host:port or vip address has been passed in
            String vip = null;
            // Full URI: the authority is looked up in discovery as a possible vip address, with
            // isSecure true for any scheme other than http. If servers are found and a load
            // balancer exists, the balancer's choice replaces the URI's host and port; otherwise
            // the URI's own host and port stay.
            boolean isSecure = false;
            if (uri.getScheme() != null){
                isSecure = !uri.getScheme().equalsIgnoreCase("http");
            }
            if (uri.getAuthority() != null) {
                vip = uri.getAuthority();
            }
            List<Server> servers = ServerPoolHelper.getServerPoolFromDiscoveryClientUsingVipAddress(vip, null, isSecure, this.serviceRegions);
            if (servers != null && servers.size() > 0 ) {
                if (lb != null) {
                    svc = lb.chooseServer(loadBalancerKey);// this is where the client talks to the LB and gets the Server LB object
                    if (svc != null) {
                        host = svc.getHost();
                        port = svc.getPort();
                        if (host == null) {
                            throw new NIWSClientException(
                                    ErrorType.GENERAL, "Invalid Server for :" + serverAppId);
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("using LB returned Server:" + svc + "for request:" + uri);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {                  
                            logger.debug(host + ":" + port + " assumed to be a valid VIP address or exists in the DNS");
                        }
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using full URL passed in by caller (not using LB/Discovery):" + uri);
                }

            }
        }
          
        if (uri == null) {
            throw new NIWSClientException(ErrorType.GENERAL, "NULL Url obtained via NIWS/Lb");
        }
        if (host == null) {
            throw new NIWSClientException(ErrorType.GENERAL, "Request contains no HOST to talk to");
        }
        
        URI newURI;
        try {
            String urlPath = "";
            // Raw path and query are reused so characters the caller already encoded are not
            // encoded again; a path without a leading slash gets one added.
            if (uri.getRawPath() != null && uri.getRawPath().startsWith("/")) {
                urlPath = uri.getRawPath();
            } else {
                urlPath = "/" + uri.getRawPath();
            }
            String urlString = protocol + host + ":" + port + urlPath;
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                urlString += "?" + rawQuery;
            }
            if (params != null && params.size() > 0) {
                String paramsQuery = createQueryString(params);
                if (rawQuery != null && paramsQuery.length() > 0) {
                    urlString += "&" + paramsQuery.substring(1);
                } else {
                    urlString += paramsQuery;
                }
            }
            newURI = new URI(urlString);
        } catch (URISyntaxException e) {
            throw new NIWSClientException(ErrorType.GENERAL, e.getMessage());
        }
        return new Pair<URI, Server>(newURI, svc);
    }
    
    public static Pair<String, Integer> getHostAndPort(String vipAddress) throws URISyntaxException{
    	 Pair<String, Integer> hostAndPort = new Pair<String, Integer>("", new Integer(80));
    	 if(!vipAddress.contains("http")){
    		 vipAddress = "http://" + vipAddress;
    	 }
    	 URI uri = new URI(vipAddress);
    	 if(uri.getHost() != null){
        	 hostAndPort.setFirst(uri.getHost());
         }
         if(uri.getPort() != -1){
        	 hostAndPort.setSecond(uri.getPort());
         }
         return hostAndPort;
    }

    /**
     * closes any resources used by the restClient 
     */
    public void shutdown() {
        // Unregisters the load balancer from monitors and stops its ping task and, for
        // discovery-based balancers, its executor pool; then stops the batch pool and closes every
        // idle connection.
        if (lb != null) {
            MonitorRegistry.getInstance().unRegisterObject(lb);
            if (lb instanceof BaseLoadBalancer) {
                ((BaseLoadBalancer) lb).cancelPingTask();
            }
            if (lb instanceof NIWSDiscoveryLoadBalancer) {
                ((NIWSDiscoveryLoadBalancer) lb).shutdownExecutorPool();
            }
        }
        if (executorPool != null) {
            executorPool.shutdown();
        }
        if (httpClient != null && httpClient.getHttpConnectionManager() != null) {
            httpClient.getHttpConnectionManager().closeIdleConnections(0);
        }
    }
    
    /**
     * Returns the cached Jersey client for the server, or builds one on a per-host NFHttpClient
     * with this client's connection limits and timeouts and caches it; a null server yields null.
     */
    protected Client getApacheClient(Server svc) {
        Client c = null;

        if (clientCache != null && svc != null && clientCache.containsKey(svc)) {
            c = clientCache.get(svc);// re-use the Apache httpClient instance
        }  else {
            // Create a new JerseyClient instance
            if (svc != null) {
                HttpClient apacheHttpClient = NFHttpClientExt.getApacheHttpClient(NFHttpClientFactory.getNFHttpClient(svc.getHost(), svc.getPort()));
                
                int maxConn = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxHttpConnectionsPerHost, maxConnectionsperHost) + "");
                apacheHttpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(maxConn);
                int maxTotalConns = Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.MaxTotalHttpConnections, maxTotalConnections) + "");
                apacheHttpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(maxTotalConns);
                apacheHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(Integer.parseInt(ncc.getProperty(NiwsClientConfigKey.ConnectTimeout) + ""));
                apacheHttpClient.getHttpConnectionManager().getParams().setSoTimeout(getReadTimeout());
                
                ApacheHttpClientHandler ahh = new ApacheHttpClientHandler(apacheHttpClient);
                c = new ApacheHttpClient(ahh, config, null);
                clientCache.put(svc, c);
            }  
        }
        return c; 
         
    }
    
    /**
     * The override config wins only when it contains IsSecure; otherwise the client config
     * decides, and false is returned when neither has the key.
     */
    private boolean isSecure(NiwsClientConfig overriddenClientConfig) {
        boolean isSecure = false;
        if (overriddenClientConfig != null
                && overriddenClientConfig.containsProperty(NiwsClientConfigKey.IsSecure)) {
            isSecure = overriddenClientConfig.isSecure();
        } else if (ncc != null
                && ncc.containsProperty(NiwsClientConfigKey.IsSecure)) {
            isSecure = ncc.isSecure();
        }
        return isSecure;
    }
    
    /**
     * Inner loop: sends the request to one server, retrying there with exponential backoff. It
     * first enforces client throttling and, for cacheable GETs, may answer from the cache or add
     * conditional headers. Each attempt updates server stats, notifies listeners and records
     * request stats; the final response has its debug data noted and, for cacheable GETs, goes
     * through computeFinalResponse.
     */
    IClientResponse execute(Client c, HttpClientRequest request, URI originalUri, Server serverFromLB, RequestTrace requestTrace, AtomicInteger attemptsCounter, ClientExecuteContext context) throws NIWSClientException {
    	
    	Verb verb = Verb.valueOf(request.getVerb().name());
    	URI uri = request.getUri();
    	MultivaluedMap<String, String> headers = request.getHeaders();
    	MultivaluedMap<String, String> params = request.getQueryParams();
    	NiwsClientConfig overriddenClientConfig = (NiwsClientConfig) request.getOverrideConfig();  
        Object requestEntity = request.getEntity();
        NFClientResponse thisResponse = null;
        String toplevelUUID = null;
        String requestId = null;
         boolean done = false;
         int retries = 0;
    	// A request with neither a load-balanced server nor a host in its URI cannot be sent.
    	if(serverFromLB == null && uri.getHost() == null){
    		throw new NIWSClientException(ErrorType.GENERAL, "LoadBalancer returned null Server for :" + restClientName);
    	}
		 
		boolean retryOkayOnOperation = okToRetryOnAllOperations;
		
		// check if request throttling is on. If yes, check if we have available quota to make the call
		if (isRequestThrottlingEnabled() && totalRequestsInWindow != null && maxRequestsAllowedPerWindow != null) {
			// Example: a limit of 100 with 100 requests already counted in the window rejects the
			// call before anything is sent.
			if (totalRequestsInWindow.getCurrentCount() >= maxRequestsAllowedPerWindow.get()) {
				Counter.increment(PLATFORM_RESTCLIENT_CLIENT_THROTTLED + restClientName);
				throw new NIWSClientException(ErrorType.CLIENT_THROTTLED,
						"Throttled by RestClient. Total requests already issued in this window:" + totalRequestsInWindow.getCurrentCount() 
						+ " exceeds the Max total configured:" + maxRequestsAllowedPerWindow.get() + ". URI:" + uri);
			}
		}
		
        // GET is retry-eligible here too, unless an override config changes it below.
        if (verb !=null && verb.equals(Verb.GET)) {
           retryOkayOnOperation = true; 
        }
		long requestStartTime = System.currentTimeMillis();
		// Event logging is decided once per call, before the first attempt.
		boolean enableNIWSEventLoggingForThisRequest = shouldRequestTraceLog(requestTrace);
		
		Pair<Boolean, String> cacheOption = shouldResponseBeCached(verb, originalUri);	
		// Only GETs are cached, and only when a cache rule matches and the global disable switch
		// is off.
		boolean shouldCacheResponse = cacheOption.first() 
				&& !NIWS_CLIENT_CACHE_DISABLED.get() 
				&& verb == Verb.GET;
		Key cacheKey = null;
		IResponseCache responseCache = null;
		ICachedClientResponse lastCachedResponse = null;
		String etag = null;
		String lastModified = null;
		
		if (shouldCacheResponse) {
			// The key uses the caller's original URI, not the resolved one, so one entry serves
			// whichever server answers.
			cacheKey = new Key(originalUri, params, headers);
			responseCache = ResponseCacheFactory.getResponseCache(getRestClientName());
			try {
				lastCachedResponse = responseCache.get(cacheKey);
			} catch (Throwable e) {
				logger.error("Error getting the response cache for key " + cacheKey, e);
			}

			if (lastCachedResponse != null) {
				// An entry still within its expiration is returned with no network call;
				// listeners, server stats and the throttling counter are not touched.
				if (lastCachedResponse.getExpiration() > requestStartTime) {
					// not yet expired. So return it without checking with the server
					logger.debugf("Returning the last cached response %s", lastCachedResponse);
					Counter.increment(PLATFORM_RESTCLIENT_CACHE_HIT + getRestClientName() + ":" + cacheOption.second());
					// return the cached response
					return lastCachedResponse;
				} else {
					// the lastCachedResponse is not valid any more.
					// but it can be still good for If-Modified check and If-None-Match
					// prepare the cache headers
					NFMultivaluedMap<String, String> cachedHeaders =  lastCachedResponse.getHeaders();
					// An expired entry still supplies validators: its ETag and Last-Modified
					// values are sent below as If-None-Match and If-Modified-Since so the server
					// can reply 304.
					etag = HeaderUtils.getHeaderValue("Etag", cachedHeaders);	
					lastModified = HeaderUtils.getHeaderValue("Last-modified", cachedHeaders);	
					Counter.increment(PLATFORM_RESTCLIENT_CACHE_STALE + getRestClientName() + ":" + cacheOption.second());
				}
			} else {
				Counter.increment(PLATFORM_RESTCLIENT_CACHE_MISS + getRestClientName() + ":" + cacheOption.second());
			}
		}

       
        int numRetries = maxAutoRetries;
        boolean bbFollowRedirects = bFollowRedirects;

        // Without a load-balanced server, stats are looked up under host and port taken from the
        // URI.
        Server server = serverFromLB == null? new Server(uri.getHost(), uri.getPort()):serverFromLB;
        ServerStats serverStats = null;
        
        // Server stats exist only for a BaseLoadBalancer; otherwise serverStats stays null and
        // every note* call is a no-op.
        ILoadBalancer lb = getLoadBalancer();
        if (lb instanceof BaseLoadBalancer) {
            BaseLoadBalancer nlb = (BaseLoadBalancer) lb;
            LoadBalancerStats lbStats = nlb.getLoadBalancerStats();
            serverStats = lbStats.getSingleServerStat(server);
        }
        // Per-request overrides for same-server retries, redirects and retry-on-any-exception;
        // RequestSpecificRetryOn defaults to false here as well.
        if (overriddenClientConfig != null) {
            try {
                numRetries  = Integer.parseInt(overriddenClientConfig.getProperty(NiwsClientConfigKey.MaxAutoRetries, maxAutoRetries).toString());
            } catch (Exception e) {
                logger.warn("Invalid maxRetries requested for RestClient:" + getRestClientName()); 
            }
            
            if (overriddenClientConfig.getProperty(NiwsClientConfigKey.FollowRedirects) != null) {
                Boolean followRedirects = Boolean.valueOf(overriddenClientConfig.getProperty(NiwsClientConfigKey.FollowRedirects, bbFollowRedirects).toString());
                bbFollowRedirects = followRedirects;
            }

            try {
                Boolean requestSpecificRetryOn = Boolean.valueOf(overriddenClientConfig.getProperty(NiwsClientConfigKey.RequestSpecificRetryOn, "false").toString());
                retryOkayOnOperation = requestSpecificRetryOn;
            } catch (Exception e) {
                logger.warn("Invalid RequestSpecificRetryOn set for RestClient:" + getRestClientName());
            }

        }
        // setFollowRedirects changes the shared client c, not just this request.
        c.setFollowRedirects(bbFollowRedirects);
        
	    if (CurrentRequestInfo.get() != null) {
	        toplevelUUID = CurrentRequestInfo.get().getToplevelRequestId();
	    }
	    // A caller-supplied trace keeps its request UUID; otherwise a new GUID is used and a fresh
	    // trace created, so requestTrace is non-null from here on.
	    requestId = (requestTrace==null) ? NIWSRequestGUID.getGUID() : requestTrace.getRequestUUID();
	    if (requestTrace == null) {
	    	requestTrace = new RequestTrace();
	    }
	    requestTrace.setToplevelUUID(toplevelUUID);
	    requestTrace.setPerfRequestStartTimestampMS(requestStartTime);
	    requestTrace.setRequestUUID(requestId);
	    
	    // create an instance of RequestStats for counting the position request - primarily used 
	    // for binning the response times
	    NIWSRequestStat allRequestsRequestStat = null;
	    // This stat counts every request of the client; the one below counts only requests
	    // matching a stats rule, matched against the resolved URI.
	    if (ENABLE_NIWS_STATS_FEATURE.get()) {
	    	allRequestsRequestStat = new NIWSRequestStat(getRestClientName() + "-allrequests");
	    }
	    NIWSStatsDecision nIWSStatsDecision = shouldNIWSStatsBeRecorded(verb, uri);

	    // create an instance of RequestStats for counting the specific request as determined by the Verb and URI
	    NIWSRequestStat niwsRequestStat = null;
	    if (nIWSStatsDecision.shouldRequestStatsBeRecorded) {
	    	niwsRequestStat = new NIWSRequestStat(getRestClientName() + "-" + nIWSStatsDecision.niwsStatsAlias);
	    }
	    do {
            // The override config is published for this thread at the start of every attempt.
            setCurrentOverrideConfig(overriddenClientConfig);
	    	Tracer tracer = Tracer.startNewTracer(EXECUTE_TRACER);
	    	Tracer perNameTracer = Tracer.startNewTracer(PER_NAME_EXECUTE_TRACER + restClientName);
	    	Map<String, Object> extraLoggingData = new HashMap<String,Object>();
	    	// preRequest fires on every attempt while logging is enabled, paired with postResponse
	    	// in finally.
	    	if (enableNIWSEventLoggingForThisRequest) {
	    	    getNiwsEventListener().preRequest(this, verb, uri.toString(), extraLoggingData, requestTrace, requestEntity);
	    	}
	    	
	    	try {
	    	    if (envProp.getString() != null && "prod".equals(envProp.getString())) {
	    	    }
	    	    
	            if (logger.isDebugEnabled()) {
	                logger.debug("RestClient sending new Request("+verb+": ) " + uri);
	            }
	
	            WebResource xResource = c.resource(uri.toString());
	            
	           // Built-in headers describe target app, request ids, calling app, instance, zone,
	           // start time, trace flag, serialized request context and environment; caller
	           // headers are added after them.
	           WebResource.Builder b = xResource.header(X_NETFLIX_APPINFO_NAME, serverAppId)
	                                    .header("X-Netflix.request.toplevel.uuid", toplevelUUID)
	                                    .header("X-Netflix.request.uuid", requestId)
	                                    .header("X-Netflix.client.appid",  clientAppId )
	                                    .header("X-Netflix.client.instid", MY_INSTANCE_ID)
	                                    .header("X-Netflix.client.az", MY_AVAILABILITY_ZONE)
	                                    // send request start time for the client
	                                    .header("X-Netflix.client.requestStartTime", requestStartTime)
	                                    .header("X-Netflix.request.log", 
	                                            Boolean.toString(shouldRequestTraceRecursively()))
	                                   .header("X-Netflix.request.context", CurrentRequestContext.get().externalize())
	                                   .header("X-Netflix.environment", env);
	            
	            // Each additional serialized context is sent as its own header.
	            Map<String, String> additionalContexts = CurrentRequestContext.get().getSerializedContexts();
                for (Map.Entry<String, String> aContextEntry : additionalContexts.entrySet()) {
                    b.header(aContextEntry.getKey(), aContextEntry.getValue());
                }
	            
	            // Adds the custom trace map header only when the current request asks for it.
	            addCustomTraceInfoIfPresent(b);
	
	            // first set the headers provided by caller - this is to maintain the contract that
	            // we may apply our defaults and the caller can override if they want.
	            if (headers != null) {
	                // Only the first value of each caller header is sent; further values under the
	                // same name are dropped.
	                Iterator<String> it = headers.keySet().iterator();
	                while (it.hasNext()) {
	                    String name = it.next();
	                    String value = headers.getFirst(name);
	                    b = b.header(name, value);
	                }
	            }
	
	            // set the cache header if necessary
	            if (etag != null) {
	            	// Conditional headers are added only when an expired cache entry supplied
	            	// validators.
	            	b = b.header("If-None-Match", etag);
	            }
	            if (lastModified != null) {
	            	b = b.header("If-Modified-Since", lastModified);
	            }

	            
	            
	            // executionStartingOnServer fires on every attempt, same-server retries included.
	            for (ClientExecutionEventListener<HttpClientRequest, NFClientResponse> listener: eventListeners) {
	                try {
	                    listener.executionStartingOnServer(request, context);
	                } catch (Throwable e) {
	                    logger.error("Error firing event", e);
	                }
	            }
	            

	            ClientResponse jerseyResponse;
	            
	            // Each verb marks an active request on the server stats just before sending;
	            // noteRequestCompletion in finally takes it off again.
	            switch (verb) {
	                case GET:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.get(ClientResponse.class);
	                    break;
	                case POST:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.post(ClientResponse.class, requestEntity);
	                    break;
	                case PUT:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.put(ClientResponse.class, requestEntity);
	                    break;
	                case DELETE:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.delete(ClientResponse.class, requestEntity);
	                    break;
	                case HEAD:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.head();
	                    break;
	                case OPTIONS:
	                    noteOpenConnection(serverStats);
	                    jerseyResponse = b.options(ClientResponse.class);
	                    break;
	                default:
	                    throw new NIWSClientException(ErrorType.GENERAL,
	                        "You have to one of the REST verbs such as GET, POST etc.");
	            }
	            // Only sends that return a response are counted; a send that throws does not count
	            // against the throttling window.
	            if (totalRequestsInWindow != null) {
	                totalRequestsInWindow.increment();
	            }
	            thisResponse = new NFClientResponse(jerseyResponse);
	            int status = thisResponse.getStatus();
	            
	            // A circuit-tripping status increments the server's successive-failure count; any
	            // other status clears it.
	            if (retryHandler.isCircuitTrippingStatus(status)) {
	                noteCircuitTrippingEvent(serverStats);
	            } else {
	                noteResponseReceived(serverStats);
	            }
	            
	            // A 503 turns off retry-on-any-exception for the rest of this call and releases
	            // the response before throwing, so a same-server retry then depends only on the
	            // retry handler.
	            if (status == 503) {
	            	retryOkayOnOperation = false;
	            	thisResponse.releaseResources();
	            	throw new NIWSClientException(ErrorType.SERVER_THROTTLED);
	            }
	            // A 304 without a cached entry to revalidate is treated as an error, since there
	            // is no body to return.
	            if (shouldCacheResponse && status == 304 && lastCachedResponse == null) {
	            	throw new NIWSClientException(ErrorType.CACHE_MISSING);	            	
	            }
	        } catch (Exception e) {

	            // On failure the exception message and stack trace go into the trace, the server's
	            // failure count rises, and listeners are told before the retry decision.
	            if (enableNIWSEventLoggingForThisRequest) {
	            	requestTrace.setResultsException(e.getMessage());
	            	StringWriter sw = new StringWriter();
	            	e.printStackTrace(new PrintWriter(sw));
	            	requestTrace.setResultsStacktrace(sw.toString());
	            }
	            
                if (serverStats != null) {
                    serverStats.addToFailureCount();
                }
                for (ClientExecutionEventListener<HttpClientRequest, NFClientResponse> listener: eventListeners) {
                    try {
                        listener.onException(request, e, context);
                    } catch (Throwable ex) {
                        logger.error("Error firing event", ex);
                    }
                }
                
                // A retry needs numRetries above 0 and either retry-on-any-exception or a
                // retriable verdict from the handler.
                boolean shouldRetry = (retryOkayOnOperation || retryHandler.isRetriableException(verb, e, true)) && numRetries > 0;
                boolean isConnectException = RetryHandler.DefaultRetryHandler.isConnectException(e);
                
                // Circuit-tripping exceptions count as successive server failures, just like
                // tripping statuses.
                if (retryHandler.isCircuitTrippingException(e)) {
                    noteCircuitTrippingEvent(serverStats);
                }
                
                // Counters separate read timeouts, checked on the direct cause only, connection
                // refusals, server throttling and 304 responses without a cached entry.
                if (e.getCause() instanceof SocketTimeoutException) {
                    if (e.getCause().getMessage().contains("Read timed out")) {
                        Counter.increment(PLATFORM_RESTCLIENT_READTIMEDOUT + restClientName);
                    }
                } else if (isConnectException) {
                    Counter.increment(PLATFORM_RESTCLIENT_CONNECTION_REFUSED + restClientName);
                } else if (e instanceof NIWSClientException &&
                		((NIWSClientException)e).getErrorType() == ErrorType.SERVER_THROTTLED) {
                	Counter.increment(PLATFORM_RESTCLIENT_SERVER_THROTTLED + restClientName);
                } else if (e instanceof NIWSClientException &&
                		((NIWSClientException)e).getErrorType() == ErrorType.CACHE_MISSING) {
                	Counter.increment(PLATFORM_RESTCLIENT_SERVER_INVALID_CACHE_RESPONSE + restClientName);
                }
                
                if (shouldRetry) {
                    // handleRetry sleeps before returning; continue runs finally and then the loop
                    // condition with done still false, so the next attempt starts.
                    retries = handleRetry(uri.toString(), retries, numRetries, e);
                    continue;
                } else {
                    // throw exception to the client application
                    NIWSClientException niwsClientException = generateNIWSException(uri.toString(), e);
                    
                    // In Case of Exception record the statusCode also in the RequestStats
                        if (allRequestsRequestStat != null) {
                            // Failed stats carry the NIWS error type as their status code before
                            // finally records them.
                            recordStatusErrorInfo(allRequestsRequestStat,niwsClientException);   
                        }      
                    
                    if (niwsRequestStat != null) {
                        recordStatusErrorInfo(niwsRequestStat,niwsClientException);
                    }
                    // The exception is not decorated with the client name here; the outer loop
                    // does that.
                    throw niwsClientException;
                }
	        } finally {
	        	// Runs after every attempt: stops both tracers, takes the active request off the
	        	// server stats, records its response time and bumps the shared attempt counter.
	        	tracer.stopAndLogTracer();
	        	perNameTracer.stopAndLogTracer();
	        	noteRequestCompletion(serverStats, tracer.duration());
	        	attemptsCounter.incrementAndGet();

                // thisResponse keeps its value across attempts, so this log uses the latest
                // response received during the call.
                if (thisResponse != null && enableVerboseErrorLogging) {
                    if (thisResponse.getStatus() >= 400) {
                        logger.warn("Unsuccessful response received from RestClient. URI=" + uri + ", Code=" + thisResponse.getStatus() +
                           ", Response headers=" + thisResponse.getHeaders() + ", Request headers=" + headers);
                    }
                }

                // add the statusCode into the Request Stats
                if (allRequestsRequestStat != null) {
	                // A status outside 200-299 marks the stat failed with a code such as HTTP-404;
	                // the same stat objects are recorded again after each attempt.
	                if (thisResponse != null && 
	                		( thisResponse.getStatus() < 200  || thisResponse.getStatus() >= 300)) {
                		allRequestsRequestStat.setStatusCode("HTTP-" + String.valueOf(thisResponse.getStatus()));
	                	allRequestsRequestStat.failed();
	                }
	                recordRequestInfo(allRequestsRequestStat);
	       	    }
	            
	            if (niwsRequestStat != null) {
	                if (thisResponse != null && 
	                		( thisResponse.getStatus() < 200  || thisResponse.getStatus() >= 300)) {
	                	niwsRequestStat.setStatusCode("HTTP-" + String.valueOf(thisResponse.getStatus()));
	                	niwsRequestStat.failed();
	                }
	                recordRequestInfo(niwsRequestStat);
	       	    }
	            
	            if (enableNIWSEventLoggingForThisRequest) {
	            	// Latency is measured from the call's start, so it includes earlier attempts
	            	// and backoff sleeps.
	            	requestTrace.setPerfRoundtripLatencyMS(System.currentTimeMillis() - requestStartTime);

	            	if (thisResponse != null) {
	            		thisResponse.setNIWSRequestTrace(requestTrace);
	            	}
	            	
	            	if (getNiwsEventListener() != null) {
	            		getNiwsEventListener().postResponse(this, verb, uri.toString(), extraLoggingData, requestTrace, thisResponse);
	            		getNiwsEventListener().log(requestTrace);
	            	}
	            	
	            }
	        }
	        // Reached only when the try block finished without an exception, which ends the loop.
	        done = true;
	    } while (!done);
	    
	    if (thisResponse != null) {
	    	// The response records the resolved URI it was sent to.
	    	thisResponse.setRequestedURI(uri);
	    }

	    // Debug data returned by the server is merged into the current request's debug data.
	    noteResponse(thisResponse);
	    
	    IClientResponse finalResponse = thisResponse;
	    // Cacheable GETs may return the previously cached response instead, when the server
	    // answered 304.
	    if (shouldCacheResponse) {
	    	finalResponse = computeFinalResponse(responseCache, cacheKey, thisResponse, lastCachedResponse, cacheOption.second());
	    }
	    
	    return finalResponse;
	} 
        
    
    /**
     * The server stat helpers all ignore a null ServerStats and log rather than propagate
     * failures, so stats problems cannot fail a request.
     */
    protected void noteRequestCompletion(ServerStats stats,
            long responseTime) {
        if (stats == null) {
            return;
       }
        try {
            stats.decrementActiveRequestsCount();
            stats.incrementNumRequests();
            stats.noteResponseTime(responseTime);
        } catch (Throwable e) {
            logger.info("Unable to note Server Stats:", e);
        }
        
    }

    /**
     * A normal response clears the server's run of successive connection failures.
     */
    private void noteResponseReceived(ServerStats stats) {
        if (stats == null) {
            return;
        }
        try {
            stats.clearSuccessiveConnectionFailureCount();
        } catch (Throwable e) {
            logger.info("Unable to note Server Stats:", e);
        }
    }

    /**
     * Must be paired with noteRequestCompletion, which decrements the count again.
     */
    private void noteOpenConnection(ServerStats serverStats) {
        if(serverStats == null){
            return;
        }
        try {
            serverStats.incrementActiveRequestsCount();
        } catch (Throwable e) {
            logger.info("Unable to note Server Stats:", e);
        }
        
    }

    /**
     * Each circuit-tripping status or exception adds one to the server's successive failure count.
     */
    private void noteCircuitTrippingEvent(ServerStats serverStats) {
        if (serverStats == null) {
            return;
        }
        try {
            serverStats.incrementSuccessiveConnectionFailureCount();
        } catch (Throwable e) {
            logger.info("Unable to note Server Stats:", e);
        }        
    }

    /**
     * Schedules the cache update on the shared cache update pool so the caller does not wait; a
     * scheduling failure is logged and the response is still returned.
     */
    private void asyncUpdateResponseCache(final IResponseCache cache, final Key cacheKey, final NFClientResponse responseFromServer,
    		final ICachedClientResponse lastCachedResponse, final byte[] entityBuffer, final String alias) {
    	
    	Callable<Void> task = new Callable<Void>() {
    		@Override
			public Void call() throws Exception {
				int status = responseFromServer.getStatus();
    			// A 304 is only valid against an existing entry, since there is nothing to
    			// refresh.
    			if (status == 304 && lastCachedResponse == null) {
    				// this is an error from the server, since it returned 304 while we don't have an entry in the cache
    				throw new IllegalArgumentException("Server response is 304 but there is no cached response");
    			}

        		NFMultivaluedMap<String, String> headers = responseFromServer.getHeaders();
        		// Max age is the larger of the Cache-Control max-age and the per-alias override,
        		// each defaulting to -1. Example: max-age=60 with override 300 gives 300; no
        		// header and no override leave -1, and the entry keeps its own max age.
        		long maxAge = NEGATIVE_INTEGER;

        		String cacheControlValue = HeaderUtils.getHeaderValue("Cache-control", headers);
        		logger.debugf("Cache-control header: %s", cacheControlValue);
        		String etag = HeaderUtils.getHeaderValue("Etag", headers);	
        		String lastModified = HeaderUtils.getHeaderValue("Last-modified", headers);	

        		if (cacheControlValue != null) {
        			try {
            			maxAge = HeaderUtils.getCacheControlMaxAge(cacheControlValue);
            			logger.debugf("Parsed maxAge: %d", maxAge);
        			} catch (Exception e) {
        				logger.error("Error parsing Cache-control header", e);
					}
        		}
        		int overrideMaxAge = FastProperty.getInstance("ResponseCache." + alias + "." + MAX_CACHE_AGE_PROP).getInteger(NEGATIVE_INTEGER);            		
        		if (overrideMaxAge > maxAge ) {
        			maxAge = overrideMaxAge;
        		}

        		ICachedClientResponse responseToCache = lastCachedResponse;
        		// A 200 builds a new entry from the buffered body; a 304 refreshes the existing
        		// entry's max age and expiration.
        		if (status == 200) {
	        		responseToCache = cache.createCachedResponse(responseFromServer, entityBuffer);
        		}
        		if (maxAge >= 0) {
        			responseToCache.setMaxAge(maxAge);
        		}
        		// Expiration is the response date plus max age in seconds, e.g. date 1000000 ms
        		// with max age 60 gives 1060000 ms.
        		long exp = responseFromServer.getClientResponseDate() + (responseToCache.getMaxAge() * 1000L);
        		responseToCache.setExpiration(exp);
        		// A 200 is stored only if it has a max age, ETag or Last-Modified, while a 304 is
        		// always stored; a 200 lacking all three removes any older entry.
        		if ((status == 200 && (maxAge >= 0 || etag != null || lastModified != null)) || status == 304) {
        			cache.put(cacheKey, responseToCache);
        			logger.debugf("Cache entry is updated for %s with expiration: %d", cacheKey, exp);
        			logger.debugf("Response date: %d,  max age: %d", responseFromServer.getClientResponseDate(), responseToCache.getMaxAge());
        		} else if (lastCachedResponse != null) {
        			// no usable cache header on this response, so drop the stale entry
        			cache.delete(cacheKey);
        			logger.debugf("Cache entry is deleted for %s", cacheKey);
        		}	
				return null;
			}
    	};
    	
    	try {
    		ResponseCacheFactory.getCacheUpdateThreadPool().submit(task);
    	} catch (Throwable e) {
    		logger.error("Unable to schedule resposne cache update task", e);
    	}
    }

    /**
     * Only 200 and 304 involve the cache. A 200 body is buffered so it can be both cached and read
     * by the caller; bodies over the per-alias maxEntitySize, 512000 bytes by default, or that
     * fail to buffer are returned uncached. A 304 is answered with the previously cached response,
     * and the cache write runs asynchronously.
     */
    private IClientResponse computeFinalResponse(IResponseCache cache, Key cacheKey, NFClientResponse responseFromServer, 
    		ICachedClientResponse lastCachedResponse, String alias) throws NIWSClientException {
		ClientResponse rawResponse = responseFromServer.bcr;
		int status = rawResponse.getStatus();
		// Other statuses are returned as-is and leave the cache untouched.
		if (status != 304 && status != 200) {
			return responseFromServer;
		}
		IClientResponse finalResponse = responseFromServer;
		byte[] entityBuffer = null;
		if (status != 304) {
			int maxSize = FastProperty.getInstance("ResponseCache." + alias + "." + MAX_ENTITY_SIZE_PROP).getInteger(512000);
			try {
				entityBuffer = bufferEntity(rawResponse);
				if (entityBuffer.length > maxSize) {
					// entity too large to cache
					return responseFromServer;
				}
			} catch (IOException e) {
				logger.error("Unexpected exception when buffering entity", e);
				return responseFromServer;
			} 
		} else {
			// A 304 counts as a revalidation; the cached response goes back to the caller in place
			// of the bodyless server reply.
			Counter.increment(PLATFORM_RESTCLIENT_CACHE_REVALIDATION + getRestClientName() + ":" + alias);
			if (lastCachedResponse == null) {
				throw new NIWSClientException(ErrorType.CACHE_MISSING);
			}
			finalResponse = lastCachedResponse;
		}
		// the update responses cache can be done asynchronously
		asyncUpdateResponseCache(cache, cacheKey, responseFromServer, lastCachedResponse, entityBuffer, alias);
		
		return finalResponse;
	}

	/**
	 * Reads the whole entity into memory and replaces the response's stream with a byte-array
	 * stream over the same bytes, so the caller can still read the body afterwards.
	 */
	private byte[] bufferEntity(ClientResponse response) throws IOException {
		InputStream in = response.getEntityInputStream();
		byte[] content = IOUtils.toByteArray(in);
		ByteArrayInputStream bis = new ByteArrayInputStream(content);
		response.setEntityInputStream(bis);
		try {
			in.close();
		} catch (IOException e) {
			logger.warn("Unexpected IOException closign the entity stream", e);
		}
		return content;
	}

	/**
	 * Adds the custom-map header only when there is current request info, its custom trace flag is
	 * set, and the externalized extra info is non-empty.
	 */
	private void addCustomTraceInfoIfPresent(WebResource.Builder b) {
    	RequestInfo info = CurrentRequestInfo.get();
    	if (info == null) {
    		return;
    	}
    	if ( info.getTraceCustomFlag()) {
    		String s = info.externalizeExtraInfo();
    		if (s.length() > 0) {
                b.header("X-Netflix.request.niws.custom.map", s);
            }
    	}
	}

	/**
	 * Maps by cause: a timeout anywhere in the chain first, then unknown host, connect and
	 * no-route checks on the direct cause only, then an existing NIWSClientException passes
	 * through unchanged, and anything else becomes GENERAL.
	 */
	private NIWSClientException generateNIWSException(String uri,
            Exception e) {
        NIWSClientException niwsClientException;
        if (isPresentAsCause(e, SocketTimeoutException.class)) {
            niwsClientException = generateTimeoutNIWSException(uri, e);
        } else if (e.getCause() instanceof UnknownHostException) {
            niwsClientException =
                new NIWSClientException(ErrorType.UNKNOWN_HOST_EXCEPTION,
                    "Unable to execute RestClient request for URI:"
                            + uri, e);
        } else if (e.getCause() instanceof ConnectException) {
            niwsClientException =
                new NIWSClientException(ErrorType.CONNECT_EXCEPTION,
                    "Unable to execute RestClient request for URI:"
                            + uri, e);
        } else if (e.getCause() instanceof NoRouteToHostException) {
            niwsClientException =
                new NIWSClientException(ErrorType.NO_ROUTE_TO_HOST_EXCEPTION,
                    "Unable to execute RestClient request for URI:"
                            + uri, e);
        } else if (e instanceof NIWSClientException) {
            niwsClientException = (NIWSClientException)e;
        } else {
            niwsClientException = 
                new NIWSClientException(ErrorType.GENERAL, 
                                        "Unable to execute RestClient request for URI:" +
                                        uri, e);
        }
        return niwsClientException;
    }

    /**
     * Increments the same-server retry count and fails with NUMBEROF_RETRIES_EXEEDED once it
     * exceeds numRetries. Otherwise it sleeps 2^retries * 100 ms, so the first retry waits 200 ms,
     * the second 400 ms and the third 800 ms.
     */
    private int handleRetry(String uri, int retries, int numRetries, Exception e) throws NIWSClientException {
        retries++;
        if (retries > numRetries) {
            numRetriesOnSameServerExceeded.incrementAndGet();
            throw new NIWSClientException(ErrorType.NUMBEROF_RETRIES_EXEEDED,
                    "NUMBEROFRETRIESEXEEDED :" + numRetries + " retries, while making a RestClient call for:" +
            uri, e != null ? e : new RuntimeException());
        }
        
        logger.info("Exception while executing request which is deemed retry-able, retrying ..., SAME Server Retry Attempt#:" 
                    + retries + ", URI:" + uri);
        numRetriesOnSameServer.incrementAndGet();
        Counter.increment( PLATFORM_RESTCLIENT_RETRIES + restClientName);
        try {
            // implements exponential backoff
            Thread.sleep((int)Math.pow(2, retries)  * 100);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before aborting, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new NIWSClientException(ErrorType.GENERAL,
                    "Interrupted while waiting to retry RestClient call for:" + uri, ex);
        }
        return retries;
    }

    /**
     * Appends each value of the debug-data response header to the current request's debug data;
     * any error is logged and never fails the request.
     */
    private void noteResponse(NFClientResponse thisResponse) {
		if (thisResponse == null) {
			return;
		}
		try {
			NFMultivaluedMap<String, String> headers = thisResponse.getHeaders();
			List<String> debugData = headers.get("X-Netflix.debug.data");
			if (debugData != null) {
				for (String s: debugData) {
					CurrentRequest.appendDebugData(CurrentRequest.decodeDebugData(s));
				}
			}
		} catch (Throwable e) {
			logger.error("Problem in noteReponse", e);
		}
	}

	/**
	 * Logging is on when the current request asks for call-graph tracing; otherwise only when
	 * event logging is enabled for this client and the listener chooses to log this request.
	 */
	private boolean shouldRequestTraceLog(RequestTrace requestTrace) {
    	boolean enabled = shouldRequestTraceRecursively();
    	if (!enabled) {
    		if (enableNIWSEventLogging != null && enableNIWSEventLogging.get()) {
	    		if (getNiwsEventListener() != null)
	    		{
		    		enabled = getNiwsEventListener().shouldEnableLoggingForRequest();
	    		}
    		}
    	}
		return enabled;
	}

	/**
	 * False when there is no current request info.
	 */
	private boolean shouldRequestTraceRecursively() {
		RequestInfo info = CurrentRequestInfo.get();
		return info == null? false: info.getTraceCallGraphFlag();
	}

	/**
	 * URL-encodes each name and every value in UTF-8, joins the pairs with &, and prefixes ? when
	 * anything was added; an empty map gives an empty string. Example: {a:[1,2], "b c":[x]} gives
	 * ?a=1&a=2&b+c=x, in the map's key order.
	 */
	public String createQueryString(NFMultivaluedMap<String, String> params) 
                                    throws NIWSClientException {
        StringBuilder bufQueryString = new StringBuilder();
        boolean bFirstTime = true;
        String strName;
        List<String> strValues;
        Iterator<String> i = params.keySet().iterator();
        while( i.hasNext() ) {
            strName = i.next();
            strValues = params.get(strName);
            for(String strValue : strValues){
                try {
                    strValue = URLEncoder.encode(strValue, "UTF-8");
                    String encodedStrName = URLEncoder.encode(strName, "UTF-8");
                    if (bFirstTime) {
                        bFirstTime = false;
                    } else {
                        bufQueryString.append("&");
                    }
                    bufQueryString.append(encodedStrName);
                    bufQueryString.append("=").append(strValue);
                } catch (UnsupportedEncodingException e1) {
                    // UTF-8 must be supported by every Java platform, so this branch is not
                    // expected to run.
                    throw new NIWSClientException(e1);
                }
            }
        }
        if (bufQueryString.length() > 0) {
            bufQueryString.insert(0, '?');
            bufQueryString.insert(0, "");
            return bufQueryString.toString();
        } else {
            return "";
        }
    }
	
    /**
     * Result of matching SLA rules: whether to record a data point, and under which alias.
     */
    static class SLADecision {
    	boolean shouldSLABeRecorded = false;
    	String slaAlias = null;
    	public SLADecision(boolean shouldSLABeRecorded, String slaAlias) {
			this.shouldSLABeRecorded = shouldSLABeRecorded;
			this.slaAlias = slaAlias;
		}
    }
    
    SLADecision shouldSLABeRecorded(Verb verb, URI uri) {
    	try {
	    	if (verb == null) 
	    		return SLA_SHOULD_NOT_BE_RECORDED_DECISION;
	    	
	    	HttpVerbUriRegexPropertyValue.Verb regexPropertyVerb = HttpVerbUriRegexPropertyValue.Verb.get(verb.toString());
	        
	    	if (ncc != null && ncc.getSlaAliasRuleMap() != null) 
	        for (String slaAlias : ncc.getSlaAliasRuleMap().keySet()) {
	    		Map<String, HttpVerbUriRegexPropertyValue> sMap = ncc.getSlaAliasRuleMap();
	    		HttpVerbUriRegexPropertyValue verbUriRegex = sMap.get(slaAlias);
	    		
	    		if ((HttpVerbUriRegexPropertyValue.Verb.ANY_VERB == verbUriRegex.getVerb() 
	    				|| 
	    				regexPropertyVerb == verbUriRegex.getVerb())
	    				&&
	    				uri.toString().matches(verbUriRegex.getUriRegex())) {
	    			return new SLADecision(SLA_SHOULD_BE_RECORDED, slaAlias);
	    		}
	    	}
    	} catch (Throwable e) {
    		Counter.increment(SLA_ERROR_COUNTER_NAME);
    		logger.error("Error while checking if sla should be recorded", e);
    	}
    	
	    return SLA_SHOULD_NOT_BE_RECORDED_DECISION;
    }

    /**
     * Same matching against the cache rules; the matched alias names the per-alias cache
     * properties and counters, and an error means no caching.
     */
    private Pair<Boolean, String> shouldResponseBeCached(Verb verb, URI uri) {
        try {
        	HttpVerbUriRegexPropertyValue.Verb regexPropertyVerb = HttpVerbUriRegexPropertyValue.Verb.get(verb.toString());
        	Map<String, HttpVerbUriRegexPropertyValue> ruleMap = ncc.getCacheConfigMap();
        	if (ruleMap != null) {
        		for (String alias: ruleMap.keySet()) {
        			HttpVerbUriRegexPropertyValue verbUriRegex = ruleMap.get(alias);
        			if ((HttpVerbUriRegexPropertyValue.Verb.ANY_VERB == verbUriRegex.getVerb() 
        					|| 
        					regexPropertyVerb == verbUriRegex.getVerb())
        					&&
        					uri.toString().matches(verbUriRegex.getUriRegex())) {
        				return new Pair<Boolean, String>(true, alias);
        			}

        		}
        	}
        } catch (Throwable e) {
        	logger.error("Error while determining if the response can be cached");
        }
        return SHOULD_NOT_CACHE;
    }
	    
	/**
	 * Result of matching stats rules: whether to keep a request stat, and under which alias.
	 */
	private static class NIWSStatsDecision {
		boolean shouldRequestStatsBeRecorded = false;
		String niwsStatsAlias = null;
		public NIWSStatsDecision(boolean shouldRequestStatsBeRecorded, String requestStatsAlias) {
			this.shouldRequestStatsBeRecorded = shouldRequestStatsBeRecorded;
			this.niwsStatsAlias = requestStatsAlias;
		}
	}
	
	/**
	 * Same matching against the stats rules, but applied to the resolved URI the inner loop passes
	 * in rather than the caller's original.
	 */
	private NIWSStatsDecision shouldNIWSStatsBeRecorded(Verb verb, URI uri) {
	    try {
	        if (verb == null) 
	                return NIWSSTATS_SHOULD_NOT_BE_RECORDED_DECISION;
	            
	        HttpVerbUriRegexPropertyValue.Verb regexPropertyVerb = HttpVerbUriRegexPropertyValue.Verb.get(verb.toString());
		        
	        if (ncc != null && ncc.getNIWSStatsConfigMap() != null) 
	            for (String requestStatsAlias : ncc.getNIWSStatsConfigMap().keySet()) {
	                Map<String, HttpVerbUriRegexPropertyValue> rsMap = ncc.getNIWSStatsConfigMap();
	                HttpVerbUriRegexPropertyValue verbUriRegex = rsMap.get(requestStatsAlias);
	        		    		
	    		if ((HttpVerbUriRegexPropertyValue.Verb.ANY_VERB == verbUriRegex.getVerb() 
	    				|| 
	    		    	     regexPropertyVerb == verbUriRegex.getVerb())
	    				&&
	    				uri.toString().matches(verbUriRegex.getUriRegex())) {
	    			return new NIWSStatsDecision(NIWSSTATS_SHOULD_BE_RECORDED, requestStatsAlias);
	    		}
	        
	    }
	    } 
	    catch (Throwable e) {
	    	Counter.increment(NIWSSTATS_ERROR_COUNTER_NAME);
	    	logger.error("Error while checking if sla should be recorded", e);
	    }
	    return NIWSSTATS_SHOULD_NOT_BE_RECORDED_DECISION;
	}
	
	/* Mark the request stat as failed and record the NIWS error type as its status code */
	private void recordStatusErrorInfo(NIWSRequestStat niwsRequestInfo, NIWSClientException e) {

           // Does nothing when the stats switch has been turned off since the stat was created.
           // Example status code: NIWSErrorCode-READ_TIMEOUT_EXCEPTION.
           if (niwsRequestInfo != null && ENABLE_NIWS_STATS_FEATURE.get()) {		
	      niwsRequestInfo.failed();
	      
	      niwsRequestInfo.setStatusCode("NIWSErrorCode-"+ (e.getErrorType()));
           }

	}
	
	/* Finish and record the stat for this request;
	 * failed requests are also recorded per status code when error stats are enabled
	 **/
        private void recordRequestInfo(NIWSRequestStat niwsRequestInfo) {
        
 			 
          // finished() is called before recording. The error stat name joins the stat name and its
          // status code, e.g. client-allrequests-ErrorCode-HTTP-500, and failures recording it are
          // swallowed so the main stat is still recorded.
          if (niwsRequestInfo != null && ENABLE_NIWS_STATS_FEATURE.get()) {

 
                     niwsRequestInfo.finished();

                  /* record the ErrorStatusCode if the dynamic property is enabled */
		     if (!niwsRequestInfo.isSuccess() && ENABLE_NIWS_ERROR_STATS_FEATURE.get() ) {
			    try {
                                  /* Create an NIWSErrorStat Instance with unique name */
				  NIWSRequestStat niwsErrorStat = new NIWSRequestStat(niwsRequestInfo.getName()+"-ErrorCode-"+niwsRequestInfo.getStatusCode());
				  NIWSStatsManager.getInstance().recordError(niwsErrorStat);
			    } 		    
			    catch (Throwable e) {
			    }
		    }
		    
		    NIWSStatsManager.getInstance().record(niwsRequestInfo); 

            }

	} 
	
	/* get NIWS request Stats */
	NIWSStats getNIWSStats(String niwsStatsAlias) {
		// Names are the client name and alias joined by a dash, matching the names used when the
		// stats were created, e.g. client-allrequests.
		return NIWSStatsManager.getInstance().getStats(getRestClientName() +"-" + niwsStatsAlias);
	}

	/*  get NIWS ERROR request Stats */
	NIWSErrorStats getNIWSErrorStats(String niwsStatsAlias) {
		return NIWSStatsManager.getInstance().getErrorStats(getRestClientName() +"-" + niwsStatsAlias);
	}
    
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder("RestClient:");
        sb.append("\tName:").append(this.restClientName);
        sb.append("\tProperties:").append(this.ncc.toString());
        sb.append("LoadBalancer:");
        sb.append(this.lb != null ? "\t" + this.lb.toString() : "\tNo Loadbalancer Registered");
        return sb.toString();
    }
    /**
     * Replaces the measured rate with one using the current window length; the count starts again
     * from the new instance.
     */
    private class RequestThrottlingWindowInMSecsPropChangedCallback implements Runnable {
        RequestThrottlingWindowInMSecsPropChangedCallback() {
        }

        @Override
        public void run() {
            totalRequestsInWindow = new MeasuredRate(getRequestThrottlingWindowInMSecs());
        }
    }

    /**
     * Two-level lookup: the client-specific property wins when set, otherwise the global default
     * property, whose own default comes from defaultNcc. Values are read on every get, so property
     * changes apply without rebuilding the client.
     */
    protected class SpecializedBooleanProperty {
        FastProperty instanceSpecificProperty;
        FastProperty.BooleanProperty defaultProperty;

        public SpecializedBooleanProperty(NiwsClientConfigKey configKey) {
            // defaultNcc must hold a value for the key, because the fallback is parsed from it
            // here.
            instanceSpecificProperty = FastProperty.getInstance(NiwsClientConfig.getInstancePropName(restClientName, configKey));
            defaultProperty = new FastProperty.BooleanProperty(NiwsClientConfig.getDefaultPropName(configKey), Boolean.parseBoolean(defaultNcc.getProperty(configKey).toString()));
        }
        boolean get() {
            return instanceSpecificProperty.getBoolean(defaultProperty.get());
        }
        
        @Override
        public String toString() {
            return Boolean.toString(get());
        }
    }
    
    /**
     * Integer counterpart of SpecializedBooleanProperty with the same two-level lookup and
     * per-read resolution.
     */
    class SpecializedIntProperty {
        FastProperty instanceSpecificProperty;
        FastProperty.IntProperty defaultProperty;

        public SpecializedIntProperty(NiwsClientConfigKey configKey) {
            instanceSpecificProperty = FastProperty.getInstance(NiwsClientConfig.getInstancePropName(restClientName, configKey));
            defaultProperty = new FastProperty.IntProperty(NiwsClientConfig.getDefaultPropName(configKey), Integer.parseInt(defaultNcc.getProperty(configKey).toString()));
            
        }
        int get() {
            return instanceSpecificProperty.getInteger(defaultProperty.get());
        }
        
        @Override
        public String toString() {
            return Integer.toString(get());
        }
    }
    /**
     * Static, so it takes the client name and an explicit default instead of reading
     * restClientName and defaultNcc.
     */
    public static class SpecializedFloatProperty {
        FastProperty instanceSpecificProperty;
        FastProperty.FloatProperty defaultProperty;

        public SpecializedFloatProperty(String clientName, NiwsClientConfigKey configKey, float defaultValue) {
            instanceSpecificProperty = FastProperty.getInstance(NiwsClientConfig.getInstancePropName(clientName, configKey));
            defaultProperty = new FastProperty.FloatProperty(NiwsClientConfig.getDefaultPropName(configKey), defaultValue);
            
        }
        
        public float get() {
            return instanceSpecificProperty.getFloat(defaultProperty.get());
        }
        
        @Override
        public String toString() {
            return Float.toString(get());
        }
    }
    
    public static void main(String[] agrs) throws URISyntaxException{
    	System.out.println(getHostAndPort("http://blah.com").first());
    	System.out.println(getHostAndPort("https://blah.com").first());
    	System.out.println(getHostAndPort("http://blah.com:7001").second());
    	System.out.println(getHostAndPort("blah.com:7001").first());
    }
        
}
