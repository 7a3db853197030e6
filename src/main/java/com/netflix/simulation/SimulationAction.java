package com.netflix.simulation;

import com.netflix.config.AbstractDynamicPropertyListener;
import com.netflix.config.FastProperty.StringProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.RestClient;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *
 * Class that abstracts the representation of a simulated action associated with
 * a property defining simulation behavior for a given URI in an API library. 
 *
 */
public class SimulationAction {
    
    private int value;
    private Type type;

    public enum Verb {
        GET("GET"), PUT("PUT"), POST("POST"), DELETE("DELETE"), OPTIONS("OPTIONS"), HEAD("HEAD"), ANY_VERB("ANY");
        private final String verb;
        private static final Map<String, Verb> lookup = new HashMap<String, Verb>();
        static
        {
            for (Verb v : EnumSet.allOf(Verb.class))
            {
                lookup.put(v.name(), v);
            }
        }

        private Verb(String verb)
        {
            this.verb = verb;
        }

        @Override
        public String toString()
        {
            return verb;
        }

        /**
         * Keys are constant names, not the toString values, so "ANY" returns null. Unknown names
         * also return null.
         */
        public static Verb get(String verbName)
        {
            return lookup.get(verbName);
        }
    };
    
    /**
     * Enum that identifies the type of action being simulated for a given URI.
     *
     * It also encapsulates the the property suffixes used in a properties file
     * to define the simulation behavior. We have tow sets of suffixes. The
     * first set is relevant when the simulation behavior is defined at a url
     * level. The second set is relevant when the simulation behavior is defined
     * based on attributes present in the request context.
     */
    public enum Type {
        CONNECT_TIMEOUT(".uri.connect.timeout.millis",".ctms"), 
        READ_TIMEOUT(".uri.read.timeout.millis",".rtms"), 
        RESPONSE_CODE(".uri.response.code", ".rc"), 
        DELAYED_RESPONSE(".uri.response.min.duration.millis", ".rmdms"), 
        NORMAL_RESPONSE(".uri.normal", ".normal");
        
        // property suffix for url based simulation
        private String uriBasedSuffix;
        // property suffix for request context based simulation
        private String requestContextBasedSuffix;

        Type(String uriBasedSuffix, String requestContextBasedSuffix) {
            this.uriBasedSuffix = uriBasedSuffix;
            this.requestContextBasedSuffix = requestContextBasedSuffix;
        }

        public String getRequestContextBasedSuffix() {
            return requestContextBasedSuffix;
        }

        public String getUriBasedSuffix() {
            return uriBasedSuffix;
        }
    };
    
    private Verb verb = Verb.ANY_VERB;
    public static Random randomNumGenerator = new Random();
    private static ConfigListener configListener = new ConfigListener();

    public static final Pattern PATTERN_FOR_PROPERTY_WITH_NUMBER_SUFFIX = Pattern.compile("(.*)(\\.\\d+)$");
    public static final  Pattern PATTERN_FOR_NIWS_SIM_PROPERTY_PREFIX = Pattern.compile("(^.*.niws.client.sim).");
    public static final  Pattern PATTERN_FOR_NFHTTP_SIM_PROPERTY_PREFIX = Pattern.compile("(^.*.nfhttp.client.sim).");
    public static final String PROPERTY_VALUE_SEPARATOR = ",";
    public static final String PERCENT_SUFFIX = ".percent";

    // cache of the property Key, Value pairs (including simulation property)
    // that have the same prefix (e.g.: "NccpProxyTest.niws.client.sim", or
    // "ngVIP.nfhttp.client.sim", etc.)
    //
    // An AppName (such as NCCPProxyTest) can have several simulations properties
    // defined. This cache only holds the simulation properties that have the
    // same prefix.
    //
    // This map shadows the values associated with every property key in order
    // to quickly identify when a particular property value changes. This map
    // is updated by the registered ConfigurationListener.
    private static final ConcurrentHashMap<String, SortedMap<String,StringProperty>> propertyMap = 
        new ConcurrentHashMap<String,SortedMap<String,StringProperty>>();


   // method separator will be " "
   // a method entry, with an associated value, can be of the form:
   //  GET /v1/user/AppStatus, 700
   //  PUT /v2/user/Status, 400
   // 
   // Notice there's a comma between the URI and the associated value
   static final String METHOD_SEPARATOR = " ";

   public static final String REQUEST_CTXT_BASED_SIMULATION_ENABLE_PROP = "niws.client.sim.request.context.enable";

   private static NetflixConfiguration configInstance = NetflixConfiguration.getConfigInstance();
   private static ILog LOG;

    static {
        // Seeds the cache with every simulation key present at class load, so getAction sees keys
        // that were set before any change event.
        if (configInstance != null) {
            for (Iterator<?> i = configInstance.getKeys(); i != null && i.hasNext();) {
                String name = (String) i.next();
                // Keys that contain a marker but yield no prefix are skipped.
                if (name.contains(".niws.client.sim") || name.contains(".nfhttp.client.sim")) {
                    String propPrefix = getPropPrefix(name);
                    if (propPrefix != null) {
                        SortedMap<String, StringProperty> s = getFastPropertyMap(propPrefix);
                        s.put(name, new StringProperty(name, null));
                    }
                }
            }
        }
        // The listener is registered after seeding, so later additions and removals keep the cache
        // in step with the configuration.
        configInstance.addConfigurationListener(configListener);
        LOG = LogManager.getLogger(SimulationAction.class);
    }

    /**
     * The action applies to any verb.
     */
    public SimulationAction(int value, Type type) {
        this(value, type, Verb.ANY_VERB);
    }

    public SimulationAction(int value, Type type, Verb verb) {
        this.value = value;
        this.type = type;
        this.verb = verb;
    }

    public Type getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Return true if the key is well formed with a suffix ".percent" that has
     * a value that is between 1 and 100 inclusive. 
     * 
     * The ".percent" specifies the chance or percentage that the 
     * simulated property will take effect. Note that a rule could contain
     * suffix like ".percent.2" (which is derived from the base rule/key suffix 
     * "2")in which case the semantics is as follows: if the percentage specified 
     * is .percent.2, then ".2" has to match the suffix of the rule key 
     * (like properties of the form ".uri.normal.2" or ".uri.connect.timeout.millis.2", 
     * for ex: "defaultNCCPApp.niws.client.sim.uri.response.code.2") 
     * suffix match (e.g.: .uri.response.code.2); else it will ignore that 
     * percent specifier.
     */
    public static boolean shouldSimulateResponse(String propertyPrefix, String propertyKey) {
        String percentPropertyKey = getPercentPropertyKey(propertyKey);
        String percentPropertyValue = getPercentPropertyValue(propertyPrefix, percentPropertyKey);
        // With no matching ".percent" property the rule never fires, so every simulation rule
        // needs a percent key beside it.
        if (percentPropertyValue != null) {
            int nextInt = randomNumGenerator.nextInt(100) + 1;
            int percent = 0;
            try {
                percent = Integer.parseInt(percentPropertyValue.trim());
                // With percent 30, draws 1 to 30 succeed, which is 30 of the 100 possible values.
                if (nextInt <= percent) {
                    return true;
                }
            } catch (NumberFormatException e) {
                LOG.warn("Value for " + percentPropertyKey + " (" + percentPropertyValue + ") is not a number!, property ignored");
                return false;
            }
        }
        return false;
    }

    // We sometimes define rules for "prominent" properties having a suffix such as
    // ".1", ".2", etc. for ex: "RibbonSimulationTest.ribbon.nfhttp.client.sim.uri.response.code.1"
    // in such cases we may want to look for "percent" properties that have the
    // same suffix ("RibbonSimulationTest.ribbon.nfhttp.client.sim.uri.response.code.percent.1" or
    // "RibbonSimulationTest.ribbon.nfhttp.client.sim.uri.connect.timeout.millis.percent.2"), in which case
    // the logic in this method checks for base property key + ".percent" + suffix .
    public static String getPercentPropertyKey(String propertyKey) {
        // Only the last ".<digits>" segment is split off. For example,
        // "A.niws.client.sim.uri.response.code.2" gives
        // "A.niws.client.sim.uri.response.code.percent.2", and "A.niws.client.sim.uri.normal"
        // gives "A.niws.client.sim.uri.normal.percent".
        Matcher m = PATTERN_FOR_PROPERTY_WITH_NUMBER_SUFFIX.matcher(propertyKey);
        String propertyKeyPrefix = propertyKey;
        String numberSuffix = null;
        if (m.find()) {
            propertyKeyPrefix = m.group(1);
            // this will effectively insert ".percent" before a number suffix, else will
            // just append ".percent" at the end
            numberSuffix = m.group(2);
        }
        // Without a number suffix, ".percent" is simply appended.
        return propertyKeyPrefix + PERCENT_SUFFIX + ((numberSuffix != null) ? numberSuffix : "");
    }

    private static String getPercentPropertyValue(String propertyPrefix, String percentPropertyKey) {
        if ((propertyPrefix == null) || (percentPropertyKey == null)) {
            return null;
        }
        // Only the cached map is consulted, not the configuration, so a percent key counts only
        // once it has been cached under this prefix.
        Map<String, StringProperty> m = propertyMap.get(propertyPrefix);
        if (m != null) {
            StringProperty sp = m.get(percentPropertyKey);
            if (sp != null) {
                return sp.get();
            }
        }
        return null;
    }
    
    public static Iterator<?> getKeysFromPrefix(String propertyKeyPrefix, NetflixConfiguration configInstance) {
        // this is to handle the case where the propertyKeyPrefix itself is a
        // property key having a value.
        
        Iterator<?> it = configInstance.getKeys(propertyKeyPrefix);
        if (configInstance.containsKey(propertyKeyPrefix)) {
            // The insertion-ordered set yields the prefix key first and drops it if getKeys also
            // returned it.
            Set<String> keys = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>());
            keys.add(propertyKeyPrefix);
            if (it != null) {
                while (it.hasNext()) {
                    keys.add(((String) it.next()));
                }
            }
            it = keys.iterator();
        }
        // When the prefix is not itself a key, the configuration's own iterator is returned
        // unchanged.
        return it;
    }

    public static SimulationAction getAction(String propPrefix, String uri) {
        SortedMap<String, StringProperty> fastPropertyMap = getFastPropertyMap(propPrefix);

        for (String propertyKey : fastPropertyMap.keySet()) {
            if (propertyKey.contains(PERCENT_SUFFIX)) {
                // NB: ignore ".percent" settings, they are implicitly evaluated
                // for every "action match".
                continue;
            }

            StringProperty propertyEntry = fastPropertyMap.get(propertyKey);
            String propertyValue = (propertyEntry == null) ? null : propertyEntry.get();
            if (propertyValue != null) {
                Type simulationType = getSimulationType(propertyKey);
                // NORMAL_RESPONSE keys, and keys whose suffix matches no type, never produce an
                // action here.
                if (simulationType.equals(Type.NORMAL_RESPONSE)) {
                    continue;
                }
                // The value must hold exactly one comma, such as "GET /v1/user/AppStatus, 700". A
                // URI regex that contains a comma makes the rule invalid.
                String[] parts = propertyValue.split(PROPERTY_VALUE_SEPARATOR);
                if (parts.length != 2) {
                    LOG.warn("Simulation property (" + propertyKey + ") incorrectly specified with value (" + propertyValue + "), will be ignored");
                    continue;
                }
                String firstPart = parts[0].trim();
                int methodSeparatorIndex = firstPart.indexOf(METHOD_SEPARATOR);
                String uriRegex = firstPart;
                Verb verb = Verb.ANY_VERB;
                // A first token that resolves to ANY_VERB, including "ANY", leaves the whole first
                // part, token included, as the regex.
                if (methodSeparatorIndex != -1) {
                    verb = getVerb(firstPart.substring(0, methodSeparatorIndex));
                    // default verb returned may be ANY_VERB to indicate wildcard
                    if (verb != Verb.ANY_VERB) {
                        uriRegex = firstPart.substring(methodSeparatorIndex + 1);
                    }
                }
                // String.matches needs the regex to cover the entire uri, not just a part of it.
                boolean uriMatches;
                try {
                    uriMatches = uri.matches(uriRegex.trim());
                } catch (PatternSyntaxException e) {
                    LOG.warn("Simulation property (" + propertyKey + ") incorrectly specified with value (" + propertyValue + "), will be ignored");
                    continue;
                }
                if (uriMatches) {
                    int value;
                    try {
                        value = Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException e) {
                        LOG.warn("Simulation property (" + propertyKey + ") incorrectly specified with value (" + propertyValue + "), will be ignored");
                        continue;
                    }
                    // Response code rules outside 400 to 599 are skipped without a warning.
                    if (isValidValue(value, simulationType)) {
                        if (shouldSimulateResponse(propPrefix, propertyKey)) {
                            return new SimulationAction(simulationType == Type.NORMAL_RESPONSE ? 0 : value, simulationType, verb);
                        }
                    }
                }
            }
        }
        // Reached when no rule matched, or every matching rule failed its percent draw.
        return new SimulationAction(0, Type.NORMAL_RESPONSE);
    }

    /**
     * Determines the simulated action based on the attributes present in the
     * current request context.
     * Using the request context also allows to better define behavior at the
     * functional route level, not URI level.
     */
    public static SimulationAction getActionBasedOnRequestContext(RestClient client) {
        try {
            RequestContext ctxt = CurrentRequestContext.get();
            // Only the exact string "true" enables context based simulation.
            if (ctxt != null && "true".equals(ctxt.get(REQUEST_CTXT_BASED_SIMULATION_ENABLE_PROP))) {
                // request context keys use the lowercased app name
                String appName = client.getAppId();
                if (appName == null) {
                    LOG.warn(new StringBuilder().append("app name on rest client (")
                            .append(client.getRestClientName()).append(") is null, no ")
                            .append("simulation will be performed.").toString());
                } else {
                    appName = appName.toLowerCase();
                    for (Type t : Type.values()) {
                        if (t.equals(Type.NORMAL_RESPONSE)) {
                            continue;
                        }
                        // For example, app id "Foo" and RESPONSE_CODE give the key
                        // "foo.niws.client.sim.rc". The first type with a value, in declaration
                        // order, wins.
                        String value = ctxt.get(new StringBuilder(100).append(appName).append(".niws.client.sim").append(t.getRequestContextBasedSuffix()).toString());
                        if (value != null) {
                            return new SimulationAction(Integer.parseInt(value), t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.warn("Encountered unexpected Exception while trying to determine if call should be simulated, will not perform any simulation", t);
        }
        // no match, no simulation
        return new SimulationAction(0, Type.NORMAL_RESPONSE);
    }

    private static Verb getVerb(String verbName) {
        if (verbName != null) {
            // Verb names match regardless of case but are looked up by constant name, so
            // "ANY_VERB" resolves and "ANY" falls back to ANY_VERB.
            Verb v = Verb.get(verbName.trim().toUpperCase());
            return v == null ? Verb.ANY_VERB : v;
        }

        return Verb.ANY_VERB;
    }

    private static boolean isValidValue(int value, Type type) {
        if (type == Type.RESPONSE_CODE) {
            if ((value >= 400) && (value < 600)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static Type getSimulationType(String propertyKey) {
        for (Type t : Type.values()) {
            // The first type, in declaration order, whose suffix occurs anywhere in the key wins.
            // A key with none of the suffixes counts as NORMAL_RESPONSE.
            if (propertyKey.contains(t.getUriBasedSuffix())) {
                return t;
            }
        }
        return Type.NORMAL_RESPONSE;
    }

    /**
     * Never returns null. Each prefix gets one shared sorted map, created lazily.
     */
    private static SortedMap<String, StringProperty> getFastPropertyMap(String propPrefix) {
        SortedMap<String, StringProperty> s = propertyMap.get(propPrefix);
        if (s == null) {
            synchronized (SimulationAction.class) {
                s = propertyMap.get(propPrefix);
                if (s == null) {
                    // this comparator orders the keys by the simulation type
                    // given by their suffix, in the declared order of the types:
                    // 1. uri connect timeout
                    // 2. uri read timeout
                    // 3. ...etc
                    // and then by key name within the same type
                    s = new ConcurrentSkipListMap<String, StringProperty>(
                            new Comparator<String>() {
                                @Override
                                public int compare(String key1, String key2) {
                                    // Types compare by declaration order, so getAction tries
                                    // connect timeout rules first, then read timeout, response
                                    // code, delayed response and normal. Keys of the same type
                                    // fall back to plain string order, so ".uri.response.code.1"
                                    // comes before ".uri.response.code.2".
                                    int typeComparisonResult = getSimulationType(key1).compareTo(getSimulationType(key2));
                                    if (typeComparisonResult == 0) {
                                        return key1.compareTo(key2);
                                    } else {
                                        return typeComparisonResult;
                                    }
                                }
                            });
                    // Whichever map was stored first is kept, so all callers share the same
                    // instance.
                    SortedMap<String, StringProperty> previous = propertyMap.putIfAbsent(propPrefix, s);
                    if (previous != null) {
                        s = previous;
                    }
                }
                return s;
            }
        }
        return s;
    }    

    /**
     * Returns the prefix used to group the simulation properties, i.e. the
     * property name up to and including "niws.client.sim" or
     * "nfhttp.client.sim", such as:
     * defaultNCCPApp.niws.client.sim
     *
     * Returns null if the property name contains neither.
     */
    static String getPropPrefix(String propName) {
        // The niws marker is tried before the nfhttp one. Each pattern needs at least one
        // character after the marker. Because .* is greedy, a name containing the marker twice is
        // grouped by the last occurrence.
        String propPrefix = null;
        // Full key could be:  RosterClientTest.com.netflix.niws.client.http.RosterClient.ribbon.nfhttp.client.sim.uri.normal.percent.30"
        Matcher m = PATTERN_FOR_NIWS_SIM_PROPERTY_PREFIX.matcher(propName);
        if (m.find()) {
            propPrefix = m.group(1); // e.g.: KeepAliveTest.niws.client.sim
        } else {
            m = PATTERN_FOR_NFHTTP_SIM_PROPERTY_PREFIX.matcher(propName);
            if (m.find()) {
                propPrefix = m.group(1); // e.g.: KeepAliveTest.nfhttp.client.sim
            }
        }
        return propPrefix;
    }

    public Verb getVerb() {
        return verb;
    }

    static class ConfigListener extends AbstractDynamicPropertyListener {

        @Override
        public void handlePropertyEvent(String name, Object value, EventType eventType) {
            String propPrefix = null;
            propPrefix = getPropPrefix(name);
            if (propPrefix != null) {
                SortedMap<String, StringProperty> s = getFastPropertyMap(propPrefix);
                switch (eventType) {
                    case ADD:
                    case SET:
                        StringProperty sp = s.get(name);
                        // An existing entry is left in place, and only keys not yet cached get a
                        // new property.
                        if (sp == null) {
                            s.put(name, new StringProperty(name, null));
                        }
                        break;
                    // A cleared key leaves the map, so its rule and percent lookups stop matching.
                    case CLEAR:
                        s.remove(name);
                }
            }
        }
    };

}
