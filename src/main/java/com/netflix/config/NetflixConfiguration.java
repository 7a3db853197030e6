package com.netflix.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.event.ConfigurationListener;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.config.utils.Pair;
import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.platformserviceclient.Property;
import com.netflix.logging.LogManager;

/**
 * The application's one configuration store, with static shortcuts for the deployment identity
 * (environment, application id, datacenter, region, stack...).
 * <p>
 * A property is looked up in these sources, the first that holds it wins:
 * <ol>
 * <li>runtime overrides ({@link #setRuntimeOverrideProperty}),</li>
 * <li>values set at run time ({@link #setProperty}, {@link #addProperty}),</li>
 * <li>the persisted fast properties that apply to this instance ({@link #loadSimpleDBPropertiesConfig}),</li>
 * <li>system properties,</li>
 * <li>application properties files, the last loaded first ({@link #loadApplicationOverridePropertiesFile}),</li>
 * <li>named configurations of libraries ({@link #addNamedConfiguration}),</li>
 * <li>environment variables.</li>
 * </ol>
 * Each change fires a configuration event, and listeners that are {@link PropertyListener}s are
 * called through their own methods too.
 */
public class NetflixConfiguration extends AbstractConfiguration implements DeploymentContext {

    /** Event type fired after a whole source (a file or a named configuration) was loaded. */
    static final int EVENT_CONFIG_SOURCE_LOADED = 1001;

    static final String PROP_ENVIRONMENT = "netflix.environment";
    static final String PROP_APP_ID = "netflix.appinfo.name";
    static final String PROP_DATACENTER = "netflix.datacenter";
    static final String PROP_REGION = "EC2_REGION";
    static final String PROP_AVAILABILITY_ZONE = "EC2_AVAILABILITY_ZONE";
    static final String PROP_SERVER_ID = "EC2_INSTANCE_ID";
    static final String PROP_CLUSTER = "NETFLIX_CLUSTER";
    static final String PROP_ASG = "NETFLIX_AUTO_SCALE_GROUP";
    static final String PROP_COUNTRY_ID = "netflix.countries.country";
    public static final String[] NETFLIX_STACK_KEYS = {"NETFLIX_STACK", "netflix.stack"};
    static final String PROP_SDB_POLL_INTERVAL = "netflix.config.sdb_properties.poll_interval_ms";

    static final String SOURCE_RUNTIME_OVERRIDE = "runtimeOverride";
    static final String SOURCE_RUNTIME = "runtime";
    static final String SOURCE_PERSISTED = "persistedFastProperties";
    static final String SOURCE_SYSTEM_PROPERTIES = "systemProperties";
    static final String SOURCE_ENVIRONMENT = "environmentVariables";

    public enum EnvironmentEnum {
        dev, test, prod
    }

    public enum DatacenterEnum {
        ndc, cloud
    }

    public enum RegionEnum {
        US_EAST_1("us-east-1"), US_WEST_1("us-west-1"), US_WEST_2("us-west-2"), EU_WEST_1("eu-west-1");

        private final String key;

        RegionEnum(String key) {
            this.key = key;
        }

        /** The region's name as the cloud writes it, e.g. us-east-1. */
        public String key() {
            return key;
        }

        /** Takes either form, us-east-1 or US_EAST_1; null for an unknown region. */
        public static RegionEnum toEnum(String region) {
            for (RegionEnum r : values()) {
                if (r.key.equalsIgnoreCase(region) || r.name().equalsIgnoreCase(region)) {
                    return r;
                }
            }
            return null;
        }
    }

    /** The countries with their numeric ids (the ids of sysutil.CountriesDefs). */
    public enum CountryEnum {
        US(1), GB(2), CA(3);

        private final int key;

        CountryEnum(int key) {
            this.key = key;
        }

        public int key() {
            return key;
        }
    }

    private static final NetflixConfiguration INSTANCE = new NetflixConfiguration();

    private final Map<String, Object> runtimeOverrides = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> runtime = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> persisted = new ConcurrentHashMap<String, Object>();
    /** Application files, the last loaded first. */
    private final List<Pair<String, Configuration>> applicationSources = new CopyOnWriteArrayList<Pair<String, Configuration>>();
    private final Map<String, Configuration> namedConfigurations = Collections.synchronizedMap(new LinkedHashMap<String, Configuration>());

    protected NetflixConfiguration() {
        setDelimiterParsingDisabled(true);
    }

    public static NetflixConfiguration getInstance() throws ConfigurationException, FileNotFoundException {
        return INSTANCE;
    }

    public static NetflixConfiguration getConfigInstance() {
        return INSTANCE;
    }

    public static NetflixConfiguration getConfig() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- the store

    /**
     * Every source that holds the key, with the value it gives, the one in force first.
     */
    public List<Pair<String, Object>> getPropertySources(String key) {
        return lookup(key, true);
    }

    private List<Pair<String, Object>> lookup(String key, boolean all) {
        List<Pair<String, Object>> found = new ArrayList<Pair<String, Object>>();
        if (key == null) {
            return found;
        }
        if (add(found, SOURCE_RUNTIME_OVERRIDE, runtimeOverrides.get(key)) && !all) {
            return found;
        }
        if (add(found, SOURCE_RUNTIME, runtime.get(key)) && !all) {
            return found;
        }
        if (add(found, SOURCE_PERSISTED, persisted.get(key)) && !all) {
            return found;
        }
        if (add(found, SOURCE_SYSTEM_PROPERTIES, System.getProperty(key)) && !all) {
            return found;
        }
        for (Pair<String, Configuration> source : applicationSources) {
            if (add(found, source.first(), source.second().getProperty(key)) && !all) {
                return found;
            }
        }
        for (Map.Entry<String, Configuration> named : namedConfigurations()) {
            if (add(found, named.getKey(), named.getValue().getProperty(key)) && !all) {
                return found;
            }
        }
        add(found, SOURCE_ENVIRONMENT, System.getenv(key));
        return found;
    }

    private static boolean add(List<Pair<String, Object>> found, String source, Object value) {
        if (value == null) {
            return false;
        }
        found.add(new Pair<String, Object>(source, value));
        return true;
    }

    private List<Map.Entry<String, Configuration>> namedConfigurations() {
        synchronized (namedConfigurations) {
            return new ArrayList<Map.Entry<String, Configuration>>(namedConfigurations.entrySet());
        }
    }

    @Override
    public Object getProperty(String key) {
        List<Pair<String, Object>> found = lookup(key, false);
        return found.isEmpty() ? null : found.get(0).second();
    }

    @Override
    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }

    @Override
    public boolean isEmpty() {
        return !getKeys().hasNext();
    }

    @Override
    public Iterator<String> getKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        keys.addAll(runtimeOverrides.keySet());
        keys.addAll(runtime.keySet());
        keys.addAll(persisted.keySet());
        keys.addAll(System.getProperties().stringPropertyNames());
        for (Pair<String, Configuration> source : applicationSources) {
            addKeys(keys, source.second());
        }
        for (Map.Entry<String, Configuration> named : namedConfigurations()) {
            addKeys(keys, named.getValue());
        }
        keys.addAll(System.getenv().keySet());
        return Collections.unmodifiableSet(keys).iterator();
    }

    private static void addKeys(Set<String> keys, Configuration config) {
        for (Iterator<String> it = config.getKeys(); it.hasNext();) {
            keys.add(it.next());
        }
    }

    @Override
    protected void addPropertyDirect(String key, Object value) {
        if (value != null) {
            Object old = runtime.get(key);
            if (old == null) {
                runtime.put(key, value);
            } else {
                List<Object> values = new ArrayList<Object>();
                if (old instanceof Collection) {
                    values.addAll((Collection<?>) old);
                } else {
                    values.add(old);
                }
                values.add(value);
                runtime.put(key, values);
            }
        }
    }

    @Override
    protected void clearPropertyDirect(String key) {
        runtime.remove(key);
    }

    /**
     * Replaces the run-time value of the key (a null value clears it).
     */
    @Override
    public void setProperty(String key, Object value) {
        fireEvent(EVENT_SET_PROPERTY, key, value, true);
        if (value == null) {
            runtime.remove(key);
        } else {
            runtime.put(key, value);
        }
        fireEvent(EVENT_SET_PROPERTY, key, value, false);
    }

    /**
     * Drops the values set at run time and the runtime overrides; the loaded sources stay.
     */
    @Override
    public void clear() {
        fireEvent(EVENT_CLEAR, null, null, true);
        runtime.clear();
        runtimeOverrides.clear();
        fireEvent(EVENT_CLEAR, null, null, false);
    }

    public void setRuntimeOverrideProperty(String key, Object value) {
        fireEvent(EVENT_SET_PROPERTY, key, value, true);
        runtimeOverrides.put(key, value);
        fireEvent(EVENT_SET_PROPERTY, key, value, false);
    }

    public void clearRuntimeOverrideProperty(String key) {
        Object old = runtimeOverrides.get(key);
        fireEvent(EVENT_CLEAR_PROPERTY, key, old, true);
        runtimeOverrides.remove(key);
        fireEvent(EVENT_CLEAR_PROPERTY, key, old, false);
    }

    /**
     * Also calls the {@link PropertyListener} methods of the listeners that implement it.
     */
    @Override
    protected void fireEvent(int type, String propName, Object propValue, boolean before) {
        super.fireEvent(type, propName, propValue, before);
        for (ConfigurationListener l : getConfigurationListeners()) {
            if (!(l instanceof PropertyListener)) {
                continue;
            }
            PropertyListener pl = (PropertyListener) l;
            switch (type) {
            case EVENT_ADD_PROPERTY:
                pl.addProperty(this, propName, propValue, before);
                break;
            case EVENT_SET_PROPERTY:
                pl.setProperty(this, propName, propValue, before);
                break;
            case EVENT_CLEAR_PROPERTY:
                pl.clearProperty(this, propName, propValue, before);
                break;
            case EVENT_CLEAR:
                pl.clear(this, before);
                break;
            case EVENT_CONFIG_SOURCE_LOADED:
                if (!before) {
                    pl.configSourceLoaded(propValue);
                }
                break;
            default:
                break;
            }
        }
    }

    // ---------------------------------------------------------------- sources

    /**
     * Loads a properties file (a class path resource or a file) over the application's
     * properties loaded so far.
     *
     * @throws FileNotFoundException if there is no such resource or file
     */
    public static void loadApplicationOverridePropertiesFile(String name) throws ConfigurationException, FileNotFoundException {
        URL url = getResource(name);
        if (url == null) {
            throw new FileNotFoundException(name);
        }
        INSTANCE.applicationSources.add(0, new Pair<String, Configuration>(name, loadProperties(url)));
        INSTANCE.fireEvent(EVENT_CONFIG_SOURCE_LOADED, null, name, true);
        INSTANCE.fireEvent(EVENT_CONFIG_SOURCE_LOADED, null, name, false);
    }

    /**
     * Reads a properties file as it is written: values are not split at commas.
     */
    public static PropertiesConfiguration loadProperties(URL url) throws ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setDelimiterParsingDisabled(true);
        config.load(url);
        return config;
    }

    /**
     * Adds (or replaces) the configuration of a library under its name. It gives the values that
     * no application file, system property or run-time value gives.
     */
    public void addNamedConfiguration(String name, Configuration config) {
        namedConfigurations.put(name, config);
        fireEvent(EVENT_CONFIG_SOURCE_LOADED, null, name, true);
        fireEvent(EVENT_CONFIG_SOURCE_LOADED, null, name, false);
    }

    /**
     * The configuration loaded under this name, or null.
     */
    public Configuration getNamedConfiguration(String name) {
        return namedConfigurations.get(name);
    }

    public Configuration getConfiguration(String name) {
        return getNamedConfiguration(name);
    }

    /**
     * Adds the fast properties that the property service persists and that apply to this instance,
     * read now and then every {@value #PROP_SDB_POLL_INTERVAL} ms (default 60000): a new or changed
     * value is set and a deleted one cleared, with their events, so dynamic properties and their
     * callbacks follow.
     */
    public static void loadSimpleDBPropertiesConfig() {
        final PlatformServiceClient client = PlatformServiceClient.getInstance();
        client.initialize();
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                try {
                    INSTANCE.setPersistedProperties(applying(client.getPersistedProperties().getPropertiesList()));
                } catch (RuntimeException e) {
                    LogManager.getLogger(NetflixConfiguration.class).warn("Could not read the persisted fast properties", e);
                }
            }
        };
        poll.run();
        long interval = INSTANCE.getLong(PROP_SDB_POLL_INTERVAL, 60000L);
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("PersistedFastPropertiesPoller").build())
                .scheduleWithFixedDelay(poll, interval, interval, TimeUnit.MILLISECONDS);
    }

    /** The value of each key from the fast property that applies here with the most scope fields set. */
    private static Map<String, String> applying(List<Property> properties) {
        Map<String, String> values = new HashMap<String, String>();
        Map<String, Integer> scopes = new HashMap<String, Integer>();
        for (Property p : properties) {
            int scope = scopeMatch(p);
            Integer best = scopes.get(p.getKey());
            if (scope >= 0 && p.getValue() != null && (best == null || scope > best)) {
                values.put(p.getKey(), p.getValue());
                scopes.put(p.getKey(), scope);
            }
        }
        return values;
    }

    /**
     * How many scope fields the fast property sets, each naming this instance (a field may list
     * values, e.g. countries "US,CA"); -1 if one does not. This instance's AMI is not known here.
     */
    private static int scopeMatch(Property p) {
        String[][] scopes = { { p.getEnv(), getEnvironment() }, { p.getAppId(), getAppId() },
                { p.getRegion(), getRegion() }, { p.getStack(), getStack() }, { p.getServerId(), getServerId() },
                { p.getCountries(), getCountryId() }, { p.getAsg(), getAsg() }, { p.getCluster(), getCluster() },
                { p.getZone(), getAvailabilityZone() }, { p.getAmi(), null } };
        int set = 0;
        for (String[] scope : scopes) {
            if (scope[0] != null) {
                if (scope[1] == null
                        || !Arrays.asList(scope[0].toLowerCase(Locale.ENGLISH).split("\\s*,\\s*")).contains(scope[1].toLowerCase(Locale.ENGLISH))) {
                    return -1;
                }
                set++;
            }
        }
        return set;
    }

    private void setPersistedProperties(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!e.getValue().equals(persisted.get(e.getKey()))) {
                fireEvent(EVENT_SET_PROPERTY, e.getKey(), e.getValue(), true);
                persisted.put(e.getKey(), e.getValue());
                fireEvent(EVENT_SET_PROPERTY, e.getKey(), e.getValue(), false);
            }
        }
        for (String key : persisted.keySet()) {
            if (!values.containsKey(key)) {
                Object old = persisted.get(key);
                fireEvent(EVENT_CLEAR_PROPERTY, key, old, true);
                persisted.remove(key);
                fireEvent(EVENT_CLEAR_PROPERTY, key, old, false);
            }
        }
    }

    /**
     * A class path resource, else a file of that path; null if neither exists.
     */
    public static URL getResource(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader == null) ? null : loader.getResource(name);
        if (url == null) {
            url = NetflixConfiguration.class.getClassLoader().getResource(name);
        }
        if (url == null) {
            File file = new File(name);
            if (file.exists()) {
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        return url;
    }

    /**
     * Loads the named class and checks that it is a subclass of the given type; null when the
     * property is not set.
     */
    public <T> Class<? extends T> getClass(String key, Class<T> type) throws ClassNotFoundException {
        String className = getString(key);
        if (className == null) {
            return null;
        }
        return Class.forName(className.trim()).asSubclass(type);
    }

    // ---------------------------------------------------------------- as Properties

    public static Properties getProperties() {
        return getProperties(INSTANCE);
    }

    /**
     * A copy of the configuration's properties (empty for null); list values are joined with commas.
     */
    public static Properties getProperties(Configuration config) {
        Properties props = new Properties();
        if (config == null) {
            return props;
        }
        for (Iterator<String> it = config.getKeys(); it.hasNext();) {
            String key = it.next();
            Object value = config.getProperty(key);
            if (value != null) {
                props.setProperty(key, asString(value));
            }
        }
        return props;
    }

    /**
     * The properties of a configuration taken under the given prefix; when the configuration is
     * null, those under the prefix in this store, with the prefix taken off.
     */
    public static Map<String, String> getProperties(String prefix, Configuration config) {
        Configuration source = (config != null) ? config : INSTANCE.subset(prefix);
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<Object, Object> e : getProperties(source).entrySet()) {
            map.put((String) e.getKey(), (String) e.getValue());
        }
        return map;
    }

    static String asString(Object value) {
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    // ---------------------------------------------------------------- deployment identity

    private static String get(String key) {
        Object value = INSTANCE.getProperty(key);
        return (value == null) ? null : asString(value).trim();
    }

    public static String getEnvironment() {
        return get(PROP_ENVIRONMENT);
    }

    public static void setEnvironment(String env) {
        INSTANCE.setProperty(PROP_ENVIRONMENT, env);
    }

    /** The environment, or null if it is none of the known ones. */
    public static EnvironmentEnum getEnvironmentEnum() {
        String env = getEnvironment();
        for (EnvironmentEnum e : EnvironmentEnum.values()) {
            if (e.name().equalsIgnoreCase(env)) {
                return e;
            }
        }
        return null;
    }

    public static String getAppId() {
        return get(PROP_APP_ID);
    }

    public static void setAppId(String appId) {
        INSTANCE.setProperty(PROP_APP_ID, appId);
    }

    public static String getDatacenter() {
        return get(PROP_DATACENTER);
    }

    /** The datacenter, or null if it is none of the known ones. */
    public static DatacenterEnum getDatacenterEnum() {
        String dc = getDatacenter();
        for (DatacenterEnum d : DatacenterEnum.values()) {
            if (d.name().equalsIgnoreCase(dc)) {
                return d;
            }
        }
        return null;
    }

    public static String getRegion() {
        return get(PROP_REGION);
    }

    public static String getAvailabilityZone() {
        return get(PROP_AVAILABILITY_ZONE);
    }

    public static String getServerId() {
        return get(PROP_SERVER_ID);
    }

    public static String getCluster() {
        return get(PROP_CLUSTER);
    }

    public static String getAsg() {
        return get(PROP_ASG);
    }

    public static String getCountryId() {
        return get(PROP_COUNTRY_ID);
    }

    /** The first of {@link #NETFLIX_STACK_KEYS} that is set. */
    public static String getStack() {
        for (String key : NETFLIX_STACK_KEYS) {
            String stack = get(key);
            if (stack != null) {
                return stack;
            }
        }
        return null;
    }

    @Override
    public String getDeploymentEnvironment() {
        return getEnvironment();
    }

    @Override
    public String getDeploymentDatacenter() {
        return getDatacenter();
    }

    @Override
    public String getDeploymentRegion() {
        return getRegion();
    }
}
