/*
 * Holds a client's settings as a key-name-to-value map, built up in layers.
 * getConfigWithDefaultProperties puts in the built-in defaults and then the "niws.client.*"
 * properties. loadProperties adds the client-specific properties on top and reads the four rule
 * groups. applyOverride copies per-request values over the top. Defaults are held as Strings,
 * while values from the configuration keep the type the configuration returns, with lists joined
 * back into text, so readers convert through String.valueOf.
 */
package com.netflix.niws.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;

import com.netflix.client.VipAddressResolver;
import com.netflix.client.config.IClientConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.util.HttpVerbUriRegexPropertyValue;

/**
 * The configuration of a named REST client. A setting is read from the property
 * "&lt;clientName&gt;.niws.client.&lt;Key&gt;"; the defaults from "niws.client.&lt;Key&gt;", else
 * from the values below. Request rules (SLA aliases, response cache, request stats, per-method
 * read timeouts) are read from "&lt;clientName&gt;.niws.client.&lt;SLA|ResponseCache|NIWSStats|MethodURI&gt;.&lt;alias&gt;",
 * each value a verb and URI regex.
 */
public class NiwsClientConfig implements IClientConfig {

    /**
     * For example, ReadTimeout for client "myClient" is read from
     * "myClient.niws.client.ReadTimeout", with "niws.client.ReadTimeout" used in the default
     * layer.
     */
    public static final String DEFAULT_PROPERTY_NAME_SPACE = "niws.client";

    public static final int DEFAULT_MAX_AUTO_RETRIES = 0;
    public static final int DEFAULT_MAX_AUTO_RETRIES_NEXT_SERVER = 1;
    public static final boolean DEFAULT_OK_TO_RETRY_ON_ALL_OPERATIONS = false;
    public static final int DEFAULT_CONNECT_TIMEOUT = 2000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int DEFAULT_CONNECTION_MANAGER_TIMEOUT = 2000;
    public static final int DEFAULT_MAX_HTTP_CONNECTIONS_PER_HOST = 50;
    public static final int DEFAULT_MAX_TOTAL_HTTP_CONNECTIONS = 200;
    public static final boolean DEFAULT_FOLLOW_REDIRECTS = false;
    public static final int DEFAULT_POOL_MIN_THREADS = 1;
    public static final int DEFAULT_POOL_MAX_THREADS = 200;
    /**
     * 15 * 60 is 900, read in the unit given below (seconds), which makes 15 minutes.
     */
    public static final long DEFAULT_POOL_KEEP_ALIVE_TIME = 15 * 60L;
    public static final TimeUnit DEFAULT_POOL_KEEP_ALIVE_TIME_UNITS = TimeUnit.SECONDS;
    public static final boolean DEFAULT_ENABLE_NIWSSTATS = true;
    public static final boolean DEFAULT_ENABLE_NIWSERRORSTATS = true;
    public static final boolean DEFAULT_ENABLE_LOADBALANCER = true;
    public static final int DEFAULT_NFLOADBALANCER_PING_INTERVAL = 30;
    public static final int DEFAULT_NFLOADBALANCER_MAX_TOTAL_PING_TIME = 2;
    public static final int DEFAULT_REQUEST_THROTTLING_WINDOW_IN_MILLIS = 60000;
    public static final int DEFAULT_MAX_REQUESTS_ALLOWED_PER_WINDOW = Integer.MAX_VALUE;
    public static final int DEFAULT_SLA_MIN_FAILURE_RESPONSE_CODE = 500;

    /**
     * This only names the default resolver class, which is loaded by name in
     * resolveDeploymentContextbasedVipAddresses.
     */
    static final String DEFAULT_VIP_ADDRESS_RESOLVER = "com.netflix.cloudutils.VipAddressUtils";

    /**
     * These are the property suffixes of the four rule groups; for example, the SLA rule "search"
     * of "myClient" is read from "myClient.niws.client.SLA.search".
     */
    static final String SLA_RULES = "SLA";
    static final String CACHE_RULES = "ResponseCache";
    static final String NIWS_STATS_RULES = "NIWSStats";
    static final String METHOD_URI_RULES = "MethodURI";

    /**
     * Each constant's key() is the property suffix, equal to its name, and toString returns the
     * same text so a constant can be concatenated straight into a property name.
     */
    public enum NiwsClientConfigKey {
        AppName("AppName"),
        Version("Version"),
        Port("Port"),
        SecurePort("SecurePort"),
        DeploymentContextBasedVipAddresses("DeploymentContextBasedVipAddresses"),
        VipAddressResolverClassName("VipAddressResolverClassName"),
        TargetRegion("TargetRegion"),
        MaxAutoRetries("MaxAutoRetries"),
        MaxAutoRetriesNextServer("MaxAutoRetriesNextServer"),
        OkToRetryOnAllOperations("OkToRetryOnAllOperations"),
        RequestSpecificRetryOn("RequestSpecificRetryOn"),
        ConnectTimeout("ConnectTimeout"),
        ReadTimeout("ReadTimeout"),
        SLABasedReadTimeout("SLABasedReadTimeout"),
        ConnectionManagerTimeout("ConnectionManagerTimeout"),
        MaxHttpConnectionsPerHost("MaxHttpConnectionsPerHost"),
        MaxTotalHttpConnections("MaxTotalHttpConnections"),
        ConnectionPoolCleanerTaskEnabled("ConnectionPoolCleanerTaskEnabled"),
        ConnectionCleanerRepeatInterval("ConnectionCleanerRepeatInterval"),
        ConnIdleEvictTimeMilliSeconds("ConnIdleEvictTimeMilliSeconds"),
        SendBufferSize("SendBufferSize"),
        ReceiveBuffferSize("ReceiveBuffferSize"),
        StaleCheckingEnabled("StaleCheckingEnabled"),
        Linger("Linger"),
        FollowRedirects("FollowRedirects"),
        ProxyHost("ProxyHost"),
        ProxyPort("ProxyPort"),
        IsSecure("IsSecure"),
        IsClientAuthRequired("IsClientAuthRequired"),
        KeyStore("KeyStore"),
        KeyStorePassword("KeyStorePassword"),
        TrustStore("TrustStore"),
        TrustStorePassword("TrustStorePassword"),
        IgnoreUserTokenInConnectionPoolForSecureClient("IgnoreUserTokenInConnectionPoolForSecureClient"),
        PoolMinThreads("PoolMinThreads"),
        PoolMaxThreads("PoolMaxThreads"),
        PoolKeepAliveTime("PoolKeepAliveTime"),
        PoolKeepAliveTimeUnits("PoolKeepAliveTimeUnits"),
        EnableNIWSEventLogging("EnableNIWSEventLogging"),
        PercentageNIWSEventLogged("PercentageNIWSEventLogged"),
        EnnableVerboseErrorLogging("EnnableVerboseErrorLogging"),
        EnableNIWSStats("EnableNIWSStats"),
        EnableNIWSErrorStats("EnableNIWSErrorStats"),
        SLAMinFailureResponseCode("SLAMinFailureResponseCode"),
        EnableRequestThrottling("EnableRequestThrottling"),
        RequestThrottlingWindowInMSecs("RequestThrottlingWindowInMSecs"),
        MaxRequestsAllowedPerWindow("MaxRequestsAllowedPerWindow"),
        EnableGZIPContentEncodingFilter("EnableGZIPContentEncodingFilter"),
        AdditionalProviders("AdditionalProviders"),
        OverrideHostHeader("OverrideHostHeader"),
        UseHttpClient4("UseHttpClient4"),
        UseTunnel("UseTunnel"),
        SkipTunnelWithinSameRegion("SkipTunnelWithinSameRegion"),
        SkipTunnelNoServerFoundByLB("SkipTunnelNoServerFoundByLB"),
        InitializeNFLoadBalancer("InitializeNFLoadBalancer"),
        NFLoadBalancerClassName("NFLoadBalancerClassName"),
        NFLoadBalancerRuleClassName("NFLoadBalancerRuleClassName"),
        NFLoadBalancerPingClassName("NFLoadBalancerPingClassName"),
        NFLoadBalancerPingInterval("NFLoadBalancerPingInterval"),
        NFLoadBalancerMaxTotalPingTime("NFLoadBalancerMaxTotalPingTime"),
        PrioritizeVipAddressBasedServers("PrioritizeVipAddressBasedServers"),
        EnablePrimeConnections("EnablePrimeConnections"),
        PrimeConnectionsURI("PrimeConnectionsURI"),
        MaxRetriesPerServerPrimeConnection("MaxRetriesPerServerPrimeConnection"),
        MaxTotalTimeToPrimeConnections("MaxTotalTimeToPrimeConnections"),
        MinPrimeConnectionsRatio("MinPrimeConnectionsRatio");

        private final String configKey;

        NiwsClientConfigKey(String configKey) {
            this.configKey = configKey;
        }

        public String key() {
            return configKey;
        }

        @Override
        public String toString() {
            return configKey;
        }
    }

    /**
     * A ConcurrentHashMap allows reads from request threads while loads or overrides write. It
     * accepts no null keys or values, which is why the setters remove a key instead of storing
     * null.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
    private volatile String clientName;
    /**
     * Starts as an empty map, so each rule getter returns null until loadProperties has run.
     */
    private volatile Map<String, Map<String, HttpVerbUriRegexPropertyValue>> ruleMaps = Collections.emptyMap();

    /**
     * An empty configuration, as used for per-request overrides.
     */
    public NiwsClientConfig() {
    }

    /**
     * The built-in defaults, overridden by the "niws.client.&lt;Key&gt;" properties.
     */
    public static NiwsClientConfig getConfigWithDefaultProperties() {
        NiwsClientConfig config = new NiwsClientConfig();
        config.loadDefaultValues();
        // The order matters: the namespace properties are loaded after the built-in defaults, so a
        // "niws.client.X" property wins over the value set in loadDefaultValues.
        config.loadFromConfiguration(DEFAULT_PROPERTY_NAME_SPACE);
        return config;
    }

    private void loadDefaultValues() {
        putDefault(NiwsClientConfigKey.Port, 7001);
        putDefault(NiwsClientConfigKey.SecurePort, 7001);
        putDefault(NiwsClientConfigKey.VipAddressResolverClassName, DEFAULT_VIP_ADDRESS_RESOLVER);
        putDefault(NiwsClientConfigKey.MaxAutoRetries, DEFAULT_MAX_AUTO_RETRIES);
        putDefault(NiwsClientConfigKey.MaxAutoRetriesNextServer, DEFAULT_MAX_AUTO_RETRIES_NEXT_SERVER);
        putDefault(NiwsClientConfigKey.OkToRetryOnAllOperations, DEFAULT_OK_TO_RETRY_ON_ALL_OPERATIONS);
        putDefault(NiwsClientConfigKey.ConnectTimeout, DEFAULT_CONNECT_TIMEOUT);
        putDefault(NiwsClientConfigKey.ReadTimeout, DEFAULT_READ_TIMEOUT);
        putDefault(NiwsClientConfigKey.ConnectionManagerTimeout, DEFAULT_CONNECTION_MANAGER_TIMEOUT);
        putDefault(NiwsClientConfigKey.MaxHttpConnectionsPerHost, DEFAULT_MAX_HTTP_CONNECTIONS_PER_HOST);
        putDefault(NiwsClientConfigKey.MaxTotalHttpConnections, DEFAULT_MAX_TOTAL_HTTP_CONNECTIONS);
        putDefault(NiwsClientConfigKey.FollowRedirects, DEFAULT_FOLLOW_REDIRECTS);
        putDefault(NiwsClientConfigKey.PoolMinThreads, DEFAULT_POOL_MIN_THREADS);
        putDefault(NiwsClientConfigKey.PoolMaxThreads, DEFAULT_POOL_MAX_THREADS);
        putDefault(NiwsClientConfigKey.PoolKeepAliveTime, DEFAULT_POOL_KEEP_ALIVE_TIME);
        putDefault(NiwsClientConfigKey.PoolKeepAliveTimeUnits, DEFAULT_POOL_KEEP_ALIVE_TIME_UNITS.name());
        putDefault(NiwsClientConfigKey.EnableNIWSEventLogging, false);
        putDefault(NiwsClientConfigKey.PercentageNIWSEventLogged, 0);
        putDefault(NiwsClientConfigKey.EnnableVerboseErrorLogging, false);
        putDefault(NiwsClientConfigKey.EnableNIWSStats, DEFAULT_ENABLE_NIWSSTATS);
        putDefault(NiwsClientConfigKey.EnableNIWSErrorStats, DEFAULT_ENABLE_NIWSERRORSTATS);
        putDefault(NiwsClientConfigKey.SLAMinFailureResponseCode, DEFAULT_SLA_MIN_FAILURE_RESPONSE_CODE);
        putDefault(NiwsClientConfigKey.EnableRequestThrottling, false);
        putDefault(NiwsClientConfigKey.RequestThrottlingWindowInMSecs, DEFAULT_REQUEST_THROTTLING_WINDOW_IN_MILLIS);
        putDefault(NiwsClientConfigKey.MaxRequestsAllowedPerWindow, DEFAULT_MAX_REQUESTS_ALLOWED_PER_WINDOW);
        putDefault(NiwsClientConfigKey.EnableGZIPContentEncodingFilter, false);
        putDefault(NiwsClientConfigKey.UseHttpClient4, false);
        putDefault(NiwsClientConfigKey.UseTunnel, false);
        putDefault(NiwsClientConfigKey.InitializeNFLoadBalancer, DEFAULT_ENABLE_LOADBALANCER);
        putDefault(NiwsClientConfigKey.NFLoadBalancerClassName, "com.netflix.niws.client.ZoneAwareNIWSDiscoveryLoadBalancer");
        putDefault(NiwsClientConfigKey.NFLoadBalancerRuleClassName, "com.netflix.loadbalancer.RoundRobinRule");
        putDefault(NiwsClientConfigKey.NFLoadBalancerPingClassName, "com.netflix.niws.client.NIWSDiscoveryPing");
        putDefault(NiwsClientConfigKey.NFLoadBalancerPingInterval, DEFAULT_NFLOADBALANCER_PING_INTERVAL);
        putDefault(NiwsClientConfigKey.NFLoadBalancerMaxTotalPingTime, DEFAULT_NFLOADBALANCER_MAX_TOTAL_PING_TIME);
        putDefault(NiwsClientConfigKey.EnablePrimeConnections, false);
    }

    /** Held in text form, as values read from the configuration are. */
    private void putDefault(NiwsClientConfigKey key, Object value) {
        // Values are stored as text, so true is held as "true" and 2000 as "2000"; the pool time
        // unit is stored by its name, "SECONDS".
        properties.put(key.key(), String.valueOf(value));
    }

    /**
     * Loads the properties "&lt;restClientName&gt;.niws.client.*" over the values held, and the
     * client's request rules.
     */
    public void loadProperties(String restClientName) {
        // Only keys present in the configuration are overwritten, and every other key keeps the
        // value it held.
        setClientName(restClientName);
        loadFromConfiguration(restClientName + "." + DEFAULT_PROPERTY_NAME_SPACE);
        // The rule groups are built into a new map and swapped in at the end, so a reader sees
        // either the old set of rules or the whole new set.
        Map<String, Map<String, HttpVerbUriRegexPropertyValue>> maps = new ConcurrentHashMap<String, Map<String, HttpVerbUriRegexPropertyValue>>();
        for (String rules : new String[] {SLA_RULES, CACHE_RULES, NIWS_STATS_RULES, METHOD_URI_RULES}) {
            maps.put(rules, loadRules(getInstancePropName(restClientName, rules)));
        }
        ruleMaps = maps;
    }

    private void loadFromConfiguration(String prefix) {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        for (NiwsClientConfigKey key : NiwsClientConfigKey.values()) {
            // For example, with the prefix "myClient.niws.client", ConnectTimeout is read from
            // "myClient.niws.client.ConnectTimeout"; a missing property leaves the held value as
            // it is.
            Object value = config.getProperty(prefix + "." + key.key());
            if (value != null) {
                properties.put(key.key(), propertyValue(value));
            }
        }
    }

    /** A list value (the configuration splits values at commas) is joined again. */
    private static Object propertyValue(Object value) {
        // Commons Configuration can return a comma-separated value as a List; it is joined back
        // with commas, so [a, b] becomes "a,b".
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 0 ? "," : "").append(o);
            }
            return sb.toString();
        }
        return value;
    }

    private static Map<String, HttpVerbUriRegexPropertyValue> loadRules(String prefix) {
        Map<String, HttpVerbUriRegexPropertyValue> rules = new LinkedHashMap<String, HttpVerbUriRegexPropertyValue>();
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // The length check skips a key equal to the prefix itself; for any longer key, the alias
        // is what follows the prefix and its dot. For example, "myClient.niws.client.SLA.search"
        // gives "search". The LinkedHashMap keeps the order in which the configuration returns the
        // keys.
        Iterator<String> keys = config.getKeys(prefix);
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.length() > prefix.length() + 1) {
                String alias = key.substring(prefix.length() + 1);
                rules.put(alias, parseRule(String.valueOf(propertyValue(config.getProperty(key)))));
            }
        }
        return rules;
    }

    /**
     * "GET /path/.*" gives the verb and the URI regex; a value without a verb applies to any verb.
     */
    private static HttpVerbUriRegexPropertyValue parseRule(String value) {
        String v = value.trim();
        int space = v.indexOf(' ');
        // For "GET /path/.*", the text before the first space gives the verb and the rest gives
        // the regex "/path/.*". With no space, or when Verb.get yields null for the first word,
        // the whole trimmed value is the regex and it applies to ANY_VERB; for example, "/path/.*"
        // becomes ANY_VERB with "/path/.*".
        HttpVerbUriRegexPropertyValue.Verb verb = space > 0 ? HttpVerbUriRegexPropertyValue.Verb.get(v.substring(0, space)) : null;
        if (verb == null) {
            return new HttpVerbUriRegexPropertyValue(HttpVerbUriRegexPropertyValue.Verb.ANY_VERB, v);
        }
        // The regex is trimmed, so "GET   /a" gives "/a".
        return new HttpVerbUriRegexPropertyValue(verb, v.substring(space + 1).trim());
    }

    /**
     * Copies the values of the override over the values held, and returns this configuration.
     */
    public NiwsClientConfig applyOverride(NiwsClientConfig override) {
        if (override != null) {
            // Every key the override holds replaces the held value, and keys it lacks are kept, so
            // an override cannot remove a setting. This configuration is changed in place and
            // returned for chaining. The client name is replaced only when the override has one.
            properties.putAll(override.getProperties());
            if (override.clientName != null) {
                clientName = override.clientName;
            }
        }
        return this;
    }

    @Override
    public Object getProperty(NiwsClientConfigKey key) {
        return properties.get(key.key());
    }

    @Override
    public Object getProperty(NiwsClientConfigKey key, Object defaultVal) {
        Object value = properties.get(key.key());
        // The default applies only when the key is absent; a held value is returned in whatever
        // form it has, so a default-layer flag comes back as the String "false", not a Boolean.
        return value == null ? defaultVal : value;
    }

    public void setProperty(NiwsClientConfigKey key, Object value) {
        if (value == null) {
            properties.remove(key.key());
        } else {
            properties.put(key.key(), value);
        }
    }

    /** Sets a setting by its key name (see NiwsClientConfigKey.key()). */
    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public boolean containsProperty(NiwsClientConfigKey key) {
        return properties.containsKey(key.key());
    }

    @Override
    public Map<String, Object> getProperties() {
        // This returns the live map, so writing to it changes this configuration; applyOverride
        // reads another config's values through it.
        return properties;
    }

    public void setProperties(Map<String, Object> props) {
        // All settings, defaults included, are replaced by the given ones, which keep their types.
        // The map passed in must hold no null keys or values, since the backing map rejects them.
        properties.clear();
        properties.putAll(props);
    }

    public boolean isSecure() {
        // "TRUE" gives true, while a missing key or "yes" gives false.
        return Boolean.parseBoolean(String.valueOf(getProperty(NiwsClientConfigKey.IsSecure, "false")));
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getAppName() {
        Object appName = getProperty(NiwsClientConfigKey.AppName);
        // Through String.valueOf, a non-String value comes back as text.
        return appName == null ? null : String.valueOf(appName);
    }

    public String getVersion() {
        Object version = getProperty(NiwsClientConfigKey.Version);
        return version == null ? null : String.valueOf(version);
    }

    /**
     * The VIP addresses of the DeploymentContextBasedVipAddresses macro, resolved by the class
     * named in VipAddressResolverClassName.
     */
    public String resolveDeploymentContextbasedVipAddresses() {
        Object macro = getProperty(NiwsClientConfigKey.DeploymentContextBasedVipAddresses);
        if (macro == null) {
            // Without the macro there are no addresses, and NIWSDiscoveryLoadBalancer then builds
            // an empty server list.
            return null;
        }
        String resolverClassName = String.valueOf(getProperty(NiwsClientConfigKey.VipAddressResolverClassName, DEFAULT_VIP_ADDRESS_RESOLVER));
        try {
            // A new resolver is created on each call, so the named class needs an accessible
            // no-argument constructor. A missing class, a class of the wrong type or a failing
            // resolve all surface as an IllegalArgumentException that names the class.
            VipAddressResolver resolver = (VipAddressResolver) Class.forName(resolverClassName).newInstance();
            return resolver.resolve(String.valueOf(macro), this);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to resolve VIP addresses with " + resolverClassName, e);
        }
    }

    /**
     * A sequence of numbers such as "1000,2000,5000" (one per retry); the default alone when
     * the setting is missing.
     */
    public List<Integer> getNumberSequence(NiwsClientConfigKey key, int defaultValue) {
        Object value = getProperty(key);
        // A missing key passes null, which yields a list holding only the default.
        return getNumberSequenceFromString(value == null ? null : String.valueOf(value), defaultValue);
    }

    /**
     * For example, "1000, 2000,,5000" gives [1000, 2000, 5000], while null, "" or " , " give
     * [defaultValue], so the list is never empty. A non-numeric entry throws
     * NumberFormatException.
     */
    public static List<Integer> getNumberSequenceFromString(String value, int defaultValue) {
        List<Integer> sequence = new ArrayList<Integer>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (s.trim().length() > 0) {
                    sequence.add(Integer.valueOf(s.trim()));
                }
            }
        }
        if (sequence.isEmpty()) {
            sequence.add(defaultValue);
        }
        return sequence;
    }

    public static String getInstancePropName(String restClientName, NiwsClientConfigKey configKey) {
        return getInstancePropName(restClientName, configKey.key());
    }

    public static String getInstancePropName(String restClientName, String key) {
        // For example, ("myClient", "ReadTimeout") gives "myClient.niws.client.ReadTimeout".
        return restClientName + "." + DEFAULT_PROPERTY_NAME_SPACE + "." + key;
    }

    public static String getInstancePropNameInternal(String restClientName, String key) {
        // Gives the same result as getInstancePropName for the same arguments.
        return getInstancePropName(restClientName, key);
    }

    public static String getDefaultPropName(NiwsClientConfigKey configKey) {
        // For example, ReadTimeout gives "niws.client.ReadTimeout".
        return DEFAULT_PROPERTY_NAME_SPACE + "." + configKey.key();
    }

    public Map<String, HttpVerbUriRegexPropertyValue> getSlaAliasRuleMap() {
        // Null until loadProperties has run; afterwards it is a map, possibly empty, from each
        // alias to its verb and URI regex.
        return ruleMaps.get(SLA_RULES);
    }

    public Map<String, HttpVerbUriRegexPropertyValue> getCacheConfigMap() {
        return ruleMaps.get(CACHE_RULES);
    }

    public Map<String, HttpVerbUriRegexPropertyValue> getNIWSStatsConfigMap() {
        return ruleMaps.get(NIWS_STATS_RULES);
    }

    public Map<String, HttpVerbUriRegexPropertyValue> getMethodURIConfigMap() {
        return ruleMaps.get(METHOD_URI_RULES);
    }

    @Override
    public String toString() {
        return "NiwsClientConfig[" + clientName + "]" + properties;
    }
}
