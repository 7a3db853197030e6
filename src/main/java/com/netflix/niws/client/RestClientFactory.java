/*
 * Creates RestClient instances, names them and keeps them in a process-wide registry: a
 * synchronized map keyed by client name, with each entry also registered with the monitor
 * registry. Registration starts from a default config that is overridden by per-name properties or
 * by a supplied config. It can then build a load balancer, either by class name through reflection
 * or as a discovery ping balancer with a rule, and it picks the RestClient subtype from the tunnel
 * and HttpClient4 flags. A default client is built while the class loads, so a failure there stops
 * class initialization. Shutdown works from a snapshot of the registered names and removes each
 * entry.
 */
package com.netflix.niws.client;

import com.netflix.client.IClientConfigAware;
import com.netflix.config.FastProperty;
import com.netflix.http.NFHttpClientFactory;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.DiscoveryPingLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerFactory;
import com.netflix.loadbalancer.NFLoadBalancer;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.registry.resource.ApplicationEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RestClientFactory {

    /**
     * Upper bound on clients handed out by createNewRestClient, read on every call so a property
     * change applies at runtime; defaults to 500.
     */
    private static final FastProperty.IntProperty maxNoRestclientsProp = new FastProperty.IntProperty("niws.client.maxUnnamedRestclients", 500);
    static final ILog logger = LogManager.getLogger(RestClientFactory.class);

    /**
     * Prefix of the counter bumped by the legacy registerRestClient overload; the client name is
     * appended, so each name gets its own counter.
     */
    static final String DEPRECTED_REGISTRATION = "PLATFORM:NIWS:RESTCLIENT:DEPRECATED_REGISTRATION:";

    /**
     * Set by the static initializer from the properties loaded under "defaultRestClient";
     * getClient() and getDefaultRestClient() both return it.
     */
    static RestClient defaultRestClient;

    /**
     * Built eagerly with no config and no load balancer, and never put into simpleClientMap, so
     * shutdownRestClients does not reach it.
     */
    static RestClient defaultRestJerseyClient = new RestClient("defaultRestJerseyClient","defaultRestJerseyClient", null,null, RestClient.RestClientType.JerseyHttpClient,null, null);

    /**
     * Single get, put and remove calls are synchronized, but iterating the key set needs a copy or
     * the map lock, which is why shutdownRestClients copies the names first.
     */
    static Map<String, RestClient> simpleClientMap = Collections.synchronizedMap(new HashMap<String, RestClient>());
    /**
     * The value after incrementing becomes the suffix of the unnamed client's name and is compared
     * against maxNoRestclientsProp.
     */
    static AtomicInteger numNonNamedRestClients = new AtomicInteger();

    static {

        /*
         * A default instance of RestClient is loaded when RestClientFactory is loaded.
         * You are not required to register RestClient if you are using this default instance
         * You also are not required to set any LoadBalancer for this client.
         */

        try {
            // Goes through the same path as named clients, so the default client is also stored in
            // simpleClientMap under "defaultRestClient", and no later call can register another
            // client with that name.
            defaultRestClient = registerRestClientUsingProperties("defaultRestClient");
        } catch (NIWSClientException niwse) {
          // Rethrowing unchecked makes class initialization itself fail, so every later use of
          // RestClientFactory in that class loader fails as well.
          throw new RuntimeException("Unable to create default rest client",niwse);
        }
        // registerRestClient has already registered this object with the monitor; errors from this
        // second registration are swallowed so they cannot break class loading.
        try {
            MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, defaultRestClient);
        } catch (Throwable e) {
            // Ignore errors in this
        }
    }

    /**
     * Register the rest client with name: restClientName, using the default properties
     * overridden by the properties loaded for restClientName.
     *
     * @param restClientName
     * @return
     * @throws NIWSClientException
     */
    public static RestClient registerRestClientUsingProperties(String restClientName)
            throws NIWSClientException {
        // A fresh default config is built on each call; the name is set and that name's properties
        // are loaded over the defaults, so per-client values win.
        NiwsClientConfig niwsClientConfig = NiwsClientConfig.getConfigWithDefaultProperties();
        niwsClientConfig.setClientName(restClientName);
        niwsClientConfig.loadProperties(restClientName);
        return registerRestClient(restClientName, niwsClientConfig);
    }

    /*
     * Register your rest client using this API
     * The properties for ex: the loadbalancer information will be obtained
     * from the given client config. The loadbalancer class name to be used can be specified as
     * a key in the client properties with name 'NiwsClientConfigKey.NFLoadBalancerClassName'
     *
     * @param restClientName
     */
    static RestClient registerRestClient(String restClientName, NiwsClientConfig niwsClientConfig) throws NIWSClientException {

        // Rejects a name that is already registered, optionally creates and publishes a load
        // balancer, builds the client, stores it under the name and registers it with the monitor.
        RestClient restClient = null;

        AbstractLoadBalancer loadBalancer = null;

        // Every failure in this block, the duplicate-name check included, is caught below and
        // rewrapped as a GENERAL exception that carries the config's text, so callers find the
        // specific reason only as the cause.
        try {
            restClient = simpleClientMap.get(restClientName);
            if (restClient != null) {
                throw new NIWSClientException(NIWSClientException.ErrorType.GENERAL, "A Rest Client with this name is already registered. Please use a different name");
            }

            // The InitializeNFLoadBalancer value is stringified before parsing, so it may be held
            // as a Boolean or a String; anything other than "true", ignoring case, disables the
            // balancer.
            try {

                //See if key is present in properties to determine if it should be used to initialize LoadBalancer
                Boolean bInitializeNFLoadBalancer = Boolean.valueOf("" +niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.InitializeNFLoadBalancer, Boolean.valueOf(NiwsClientConfig.DEFAULT_ENABLE_LOADBALANCER)));
                boolean initializeNFLoadBalancer = bInitializeNFLoadBalancer.booleanValue();
                if (initializeNFLoadBalancer) {
                    loadBalancer = createLoadBalancerFromProperties(restClientName, niwsClientConfig);
                }
            } catch (Throwable e) {
                // Catching Throwable also turns errors such as a missing balancer class into a
                // CONFIGURATION exception, which the outer catch then wraps again.
                String message = "Unable to InitializeAndAssociateNFLoadBalancer set for RestClient:" + restClientName;
                logger.warn(message, e);
                throw new NIWSClientException(NIWSClientException.ErrorType.CONFIGURATION, message, e);
            }
            // The loadBalancer is null when initialization is disabled; the VIP address is
            // resolved from the deployment context, and the client type is always
            // ApacheHttpClient.
            restClient = getRestClient(restClientName, niwsClientConfig.getAppName(), niwsClientConfig.getVersion(), niwsClientConfig.resolveDeploymentContextbasedVipAddresses(), RestClient.RestClientType.ApacheHttpClient, niwsClientConfig, loadBalancer);

            // The map entry is added before monitor registration, so if the monitor call throws,
            // the name stays taken while the caller receives an exception.
            simpleClientMap.put(restClientName, restClient);
            MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, restClient);
        } catch (Exception e) {
            throw new NIWSClientException(NIWSClientException.ErrorType.GENERAL, "Unable to register RestClient:" + restClientName + ", NiwsClientConfig:" + niwsClientConfig, e);
        }
        logger.info("RestClient Registered:" + restClient.toString());
        return restClient;
    }

    /**
     * UseTunnel is checked first, so when both flags are true a TunnelingRestClient is built.
     * String.valueOf turns a null UseTunnel value into "null", which parses as false, but a null
     * UseHttpClient4 value throws on toString.
     */
    private static RestClient getRestClient(String restClientName, String appName, String version, String vipAddress, RestClient.RestClientType restClientType, NiwsClientConfig niwsClientConfig, ILoadBalancer loadBalancer) {
        RestClient restClient = null;
        // see if we need to use a Tunnel
        if (Boolean.parseBoolean(String.valueOf(niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.UseTunnel)))) {
            restClient = new TunnelingRestClient(restClientName, appName,version, vipAddress, restClientType, niwsClientConfig, loadBalancer);
        } else if (Boolean.parseBoolean(niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.UseHttpClient4).toString())) {
            restClient = new HttpClient4BasedRestClient(restClientName, appName, version, vipAddress, restClientType, niwsClientConfig, loadBalancer);
        } else {
            restClient = new RestClient(restClientName, appName, version, vipAddress, restClientType, niwsClientConfig, loadBalancer);
        }
        return restClient;
    }

    @SuppressWarnings("unchecked")
    private static AbstractLoadBalancer createLoadBalancerFromProperties(String restClientName, NiwsClientConfig clientConfig) throws Exception {
        AbstractLoadBalancer lb = null;
        try {
            // Defaults to ZoneAwareNIWSDiscoveryLoadBalancer unless NFLoadBalancerClassName is
            // set; the cast means that property must hold a String.
            String loadBalancerClassName = ZoneAwareNIWSDiscoveryLoadBalancer.class.getName();

            if (clientConfig != null) {
                loadBalancerClassName = (String) clientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.NFLoadBalancerClassName, loadBalancerClassName);
            }

            // The named class needs a no-arg constructor, must implement IClientConfigAware and
            // must extend AbstractLoadBalancer; any failure, including a ClassCastException, is
            // wrapped below.
            lb = (AbstractLoadBalancer) instantiateNiwsConfigAwareClassInstance(restClientName, loadBalancerClassName, clientConfig);

            // Publishes the balancer in LoadBalancerFactory under the client name before the
            // RestClient exists, so code elsewhere can find it by that name.
            LoadBalancerFactory.getInstance().setNamedLoadBalancer(restClientName, lb);

            logger.info("RestClient:" + restClientName + " instantiated a LoadBalancer:" + lb.toString());
            return lb;
        } catch (Exception e) {
            throw new NIWSClientException("Unable to instantiate/associate LoadBalancer with NIWS RestClient:" + restClientName, e);
        }
    }

    private static <T extends IClientConfigAware> T instantiateNiwsConfigAwareClassInstance(String restClientName, String className, NiwsClientConfig clientConfig) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        T t = null;
        // Loads the class by name through reflection and instantiates it with newInstance, which
        // requires an accessible no-arg constructor.
        Class<T> clazz = (Class<T>) Class.forName(className);
        t = clazz.newInstance();
        if (t != null) {
                // The client name is written into the caller's config object before init, so the
                // new instance reads its settings under that name.
                clientConfig.setClientName(restClientName);
                t.initWithNiwsConfig(clientConfig);
        } else {
            logger.warn("Unable to instantiate class:" + className);
        }

        return t;
    }

    /**
     * appName is required and upper-cased. The supplied config, possibly null, is layered over
     * fresh defaults with applyOverride. This path always builds a discovery ping balancer and
     * goes through the legacy registerRestClient overload, so each call bumps the deprecation
     * counter and logs at error level.
     */
    static RestClient registerClient(String restClientName, String appName, String version, String vipAddress, NiwsClientConfig clientConfig) throws NIWSClientException {
        RestClient client = null;
        ILoadBalancer loadBalancer = null;
        try {
            if (appName == null) {
                throw new NIWSClientException(NIWSClientException.ErrorType.GENERAL, "appName is required to register your RestClient.");
            }
            appName = appName.toUpperCase();
            clientConfig = NiwsClientConfig.getConfigWithDefaultProperties().applyOverride(clientConfig);
            loadBalancer = createOldDefaultLoadBalancer(appName, version, vipAddress, clientConfig);

            client = registerRestClient(restClientName, appName, version, vipAddress, clientConfig, loadBalancer);
        } catch (Exception e) {
            throw new NIWSClientException(NIWSClientException.ErrorType.GENERAL, "Unable to register RestClient", e);
        }
        return client;
    }

    static RestClient registerClient(String restClientName, String appName, NiwsClientConfig clientConfig) throws NIWSClientException {
        // Registers with null version and null VIP address.
        return registerClient(restClientName, appName, null, null, clientConfig);
    }

    /*
     * Register your rest client with this API.
     * The properties for ex: the loadbalancer information will be obtained
     * from the default properties
     *
     * @param restClientName
     */
    static RestClient registerClient(String restClientName, String appName) throws NIWSClientException {
        // Passing null so that all the defaults are taken
        return registerClient(restClientName, appName, null, null, null);
    }

    /**
     * Uses the default properties to configure new loadbalancer
     * @param appName
     * @param version
     * @param vipAddress
     * @param clientConfig
     * @return
     */

    @SuppressWarnings("unchecked")
    static NFLoadBalancer createOldDefaultLoadBalancer(String appName, String version, String vipAddress, NiwsClientConfig clientConfig) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // isSecure comes from the config only when the IsSecure key is explicitly present;
        // otherwise it stays false.
        ILoadBalancer lb = null;

        boolean isSecure = false;
        if (clientConfig != null && clientConfig.containsProperty(NiwsClientConfig.NiwsClientConfigKey.IsSecure)) {
            isSecure = clientConfig.isSecure();
        }

        lb = LoadBalancerFactory.getInstance().getDiscoveryPingLoadBalancerForApp(appName, version, vipAddress, isSecure);

        // The cast assumes LoadBalancerFactory returns a DiscoveryPingLoadBalancer for this
        // lookup.
        DiscoveryPingLoadBalancer dpLb = (DiscoveryPingLoadBalancer) lb;

        // RoundRobinRule is used unless NFLoadBalancerRuleClassName names another class, and each
        // call creates a new rule instance.
        String ruleClassName = "com.netflix.loadbalancer.RoundRobinRule";

        if (clientConfig != null) {
            ruleClassName = (String) clientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.NFLoadBalancerRuleClassName, "com.netflix.loadbalancer.RoundRobinRule");
        }

        Class<IRule> ruleClass = (Class<IRule>) Class.forName(ruleClassName);
        IRule rule = ruleClass.newInstance();
        dpLb.setRule(rule);

        // As we are using a DiscoveryBased LoadBalancer for our servers, we will not explicitly set our
        // servers.

        logger.info("RestClient for  appName:" + appName + " and vipAddress:" + vipAddress
                + " registering with loadbalancer with following list of servers:" + dpLb.getServerList(true));

        // Applies the ping interval and the maximum total ping time from the config to the
        // balancer.
        setLoadBalancerProps(clientConfig, dpLb);

        // Learning new servers is turned on last, after the rule and the ping settings are in
        // place.
        dpLb.enableAndInitLearnNewServersFeature();


        return dpLb;
    }

    private static void setLoadBalancerProps(NiwsClientConfig clientConfig, ILoadBalancer lb) {
        NFLoadBalancer loadBalancer = (NFLoadBalancer) lb;

        // Values are stringified and then parsed, so they may be held as an Integer or a String; a
        // non-numeric value throws NumberFormatException.
        int pingIntervalTime = Integer.parseInt("" + clientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.NFLoadBalancerPingInterval, NiwsClientConfig.DEFAULT_NFLOADBALANCER_PING_INTERVAL));
        int maxTotalPingTime = Integer.parseInt("" + clientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.NFLoadBalancerMaxTotalPingTime, NiwsClientConfig.DEFAULT_NFLOADBALANCER_MAX_TOTAL_PING_TIME));

        loadBalancer.setPingInterval(pingIntervalTime);
        loadBalancer.setMaxTotalPingTime(maxTotalPingTime);
    }


    static RestClient registerRestClient(String restClientName, String appName, String version, String vipAddress, NiwsClientConfig clientConfig, ILoadBalancer loadBalancer) throws NIWSClientException {
        RestClient client = null;

        // The counter and the error log happen on every call, even when the name is already taken
        // and the call then fails.
        Counter.increment(DEPRECTED_REGISTRATION + restClientName);
        logger.error("This method of reqistering NIWS RestClients has been deprecated. Please use registerRestClientUsingProperties(String restClientName) instead");
        // Unlike the properties-based path, the duplicate-name exception here reaches the caller
        // directly, without being rewrapped.
        client = simpleClientMap.get(restClientName);
        if (client != null) {
            throw new NIWSClientException(NIWSClientException.ErrorType.GENERAL, "A Rest Client with this name is already registered. Please use a different name");
        }
        // The supplied loadBalancer is passed through unchanged, and the client type is always
        // ApacheHttpClient.
        client = getRestClient(restClientName, appName, version, vipAddress, RestClient.RestClientType.ApacheHttpClient, clientConfig, loadBalancer);

        simpleClientMap.put(restClientName, client);
        MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, client);
        return client;
    }

    /*
     * Get a reference to your previously registered client.
     *
     * @param restClientName
     */
    public static RestClient getClient(String restClientName) {
        // An unknown name yields null and a warning rather than an exception.
        RestClient client = simpleClientMap.get(restClientName);
        if (client == null) {
            logger.warn("No RestClient registered with the name: " + restClientName);
        }
        return client;
    }

    private static String getClientKey(ApplicationEnum appName, String version, boolean isSecure) {
        String secureInfo = isSecure? "Secure" : "nonSecure";
        // For example, a getName() of "myapp", version "2" and non-secure give
        // "[app:MYAPP][v:2][s:nonSecure]"; a null version appears as "[v:null]".
        return "[app:" + appName.getName().toUpperCase() + "]" + "[v:" + version + "]" + "[s:" + secureInfo + "]";
    }

    public static RestClient getClient(ApplicationEnum appName, String version) {  // looks up the non-secure client only
        return getClient(getClientKey(appName, version, false));
    }

    /*
     * Register your rest client using this API with the given loadbalancer.
     *
     * @param appName
     */
    static RestClient registerClient(ApplicationEnum appName, String version, ILoadBalancer loadBalancer) throws NIWSClientException {
        // Passes a null config, so isSecure stays false and the key always uses nonSecure.
        return registerClient(appName, version, null, loadBalancer);
    }

    static RestClient registerClient(ApplicationEnum appName, String version, NiwsClientConfig clientConfig) throws NIWSClientException {
        boolean isSecure = false;
        if (clientConfig != null && clientConfig.containsProperty(NiwsClientConfig.NiwsClientConfigKey.IsSecure)) {
            isSecure = clientConfig.isSecure();
        }
        // The key carries the security flag, and appName.toString() is passed as the app name,
        // which registerClient upper-cases.
        return registerClient(getClientKey(appName, version, isSecure), appName.toString(), version, null, clientConfig);
    }


    static RestClient registerClient(ApplicationEnum appName, String version, NiwsClientConfig clientConfig, ILoadBalancer loadBalancer) throws NIWSClientException {
        boolean isSecure = false;
        if (clientConfig != null && clientConfig.containsProperty(NiwsClientConfig.NiwsClientConfigKey.IsSecure)) {
            isSecure = clientConfig.isSecure();
        }
        clientConfig = NiwsClientConfig.getConfigWithDefaultProperties().applyOverride(clientConfig);
        // Unlike the overload above, this uses appName.getName() and the caller's balancer, and
        // builds no discovery balancer.
        return registerRestClient(getClientKey(appName, version, isSecure), appName.getName(), version, null, clientConfig, loadBalancer);
    }

    /**
     * Same field as getDefaultRestClient().
     */
    public static RestClient getClient() {
        return defaultRestClient;
    }


    public static RestClient getDefaultRestClient() {
        return defaultRestClient;
    }


    /**
     * Changes what getClient() and getDefaultRestClient() return for all callers; the map entry
     * under "defaultRestClient" keeps the original client.
     */
    public void setDefaultRestClient(RestClient defaultRestClient) {
        RestClientFactory.defaultRestClient = defaultRestClient;
    }

    public static RestClient getDefaultRestJerseyClient() {
        return defaultRestJerseyClient;
    }

    public void setDefaultRestJerseyClient(RestClient defaultRestJerseyClient) {
        RestClientFactory.defaultRestJerseyClient = defaultRestJerseyClient;
    }

    @Deprecated
    public static RestClient createNewRestClient(NiwsClientConfig config) {
        // The counter is incremented before the limit check, so rejected calls also use up
        // numbers; with the limit at 500 the 501st call throws, and n keeps growing after that.
        int n = numNonNamedRestClients.incrementAndGet();
        NiwsClientConfig newConfig = NiwsClientConfig.getConfigWithDefaultProperties().applyOverride(config);
        if (n > maxNoRestclientsProp.get()) {
            throw new RuntimeException("Exceeded the number of unnamed rest clients to be used! Please switch to named rest clients");
        }
        // Unnamed clients have no load balancer and are never put in simpleClientMap, so getClient
        // cannot find them and shutdownRestClients does not close them.
        return new RestClient("restClient-" + n, "restClient-"+n, null,null, RestClient.RestClientType.ApacheHttpClient,newConfig, null);
    }


    public static void shutdownRestClients() {
        logger.info("Shutting down RestClients ...");
        // The names are copied first because shutdownRestClient removes entries from the map while
        // the loop runs.
        Set<String> restClientNames = new HashSet<String>();
        restClientNames.addAll(simpleClientMap.keySet());
        for (String restClientName : restClientNames) {

            NFHttpClientFactory.shutdownNFHttpClient(restClientName);

            // A name removed by another thread in the meantime yields null, which
            // shutdownRestClient ignores.
            RestClient rc = getClient(restClientName);
            shutdownRestClient(rc);
        }

        logger.info("Shutdown of RestClients completed");
    }

    public static void shutdownRestClient(RestClient restClient) {
        if (restClient != null) {
            String restClientName = restClient.getRestClientName();
            logger.info("Shutting down RestClient: " + restClientName);
            // The HTTP client registered under this name is closed even when the given instance is
            // not the one stored in the map.
            NFHttpClientFactory.shutdownNFHttpClient(restClientName);

            RestClient rc = getClient(restClientName);
            // Acts on the instance registered under that name, which is then unregistered, shut
            // down and removed, in that order; a client not registered is shut down directly.
            if (rc != null) {
                MonitorRegistry.getInstance().unRegisterObject(rc);
                rc.shutdown();
                simpleClientMap.remove(restClientName);
            } else {
                restClient.shutdown();
            }

            logger.info("Shutdown of RestClient completed");
        }
    }

}
