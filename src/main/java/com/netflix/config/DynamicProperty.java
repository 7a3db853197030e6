/*
 * Keeps one DynamicProperty per name in a static registry and ties them all to a single
 * configuration, which initialize sets once. Reads always go straight to that configuration; the
 * cached lastValue serves only to detect changes. A listener on the configuration calls update on
 * the named property, or on every property when an event has no name. update runs callbacks only
 * when the string value really differs.
 */
package com.netflix.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

import com.netflix.logging.LogManager;

/**
 * A property of the configuration that {@link ConfigurationManager} hands out, one instance per
 * name. Each read gives the value in force now; when a change of the configuration changes the
 * value, the change time is taken and the callbacks run.
 * <p>
 * The getters without a default return null for an unset property and throw
 * IllegalArgumentException for a value of the wrong form; those with a default return the
 * default in both cases.
 */
public class DynamicProperty {

    /**
     * Registry of every property handed out; this class never removes an entry.
     */
    private static final ConcurrentHashMap<String, DynamicProperty> ALL = new ConcurrentHashMap<String, DynamicProperty>();
    /**
     * Set once by initialize; while it is null, every read gives null.
     */
    private static volatile AbstractConfiguration config;

    private final String name;
    private final Set<Runnable> callbacks = new CopyOnWriteArraySet<Runnable>();
    /**
     * The string value seen at the last update, compared with the new one to decide whether
     * callbacks run.
     */
    private volatile String lastValue;
    private volatile long changedTime;

    /** For subclasses that forward to another property. */
    protected DynamicProperty() {
        this.name = null;
    }

    private DynamicProperty(String name) {
        this.name = name;
        // The starting value is taken at construction, so a later update fires callbacks only if
        // the value differs from this one.
        this.lastValue = readString(name);
        this.changedTime = System.currentTimeMillis();
    }

    /**
     * Binds all properties to the configuration (once) and listens to its changes.
     */
    static synchronized void initialize(AbstractConfiguration configuration) {
        // A second call is ignored, even with a different configuration.
        if (config != null) {
            return;
        }
        config = configuration;
        configuration.addConfigurationListener(new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                // Only after-update events are handled, so the value read is the new one.
                if (event.isBeforeUpdate()) {
                    return;
                }
                if (event.getPropertyName() != null) {
                    DynamicProperty prop = ALL.get(event.getPropertyName());
                    if (prop != null) {
                        prop.update();
                    }
                } else {
                    // An event without a property name could touch any key, so every registered
                    // property is refreshed.
                    for (DynamicProperty prop : ALL.values()) {
                        prop.update();
                    }
                }
            }
        });
        // Properties created before the configuration was set hold null; this pass picks up their
        // real values and fires their callbacks.
        for (DynamicProperty prop : ALL.values()) {
            prop.update();
        }
    }

    public static DynamicProperty getInstance(String name) {
        DynamicPropertyFactory.getInstance();
        DynamicProperty prop = ALL.get(name);
        if (prop == null) {
            DynamicProperty created = new DynamicProperty(name);
            // Two threads may both construct a property for a new name; putIfAbsent keeps the
            // first one stored and drops the other, so every caller gets the same object.
            prop = ALL.putIfAbsent(name, created);
            if (prop == null) {
                prop = created;
            }
        }
        return prop;
    }

    private static String readString(String name) {
        AbstractConfiguration c = config;
        Object value = (c == null) ? null : c.getProperty(name);
        // Non-string values are turned into a string by NetflixConfiguration.asString, so all
        // typed getters parse from that string.
        return (value == null) ? null : NetflixConfiguration.asString(value);
    }

    private void update() {
        String value = readString(name);
        String old = lastValue;
        // Null-safe equality: null against null, or two equal strings, is no change; any other
        // pair is a change.
        if (value == null ? old == null : value.equals(old)) {
            return;
        }
        lastValue = value;
        changedTime = System.currentTimeMillis();
        // Callbacks run on the thread that delivered the configuration event. The copy-on-write
        // set lets callbacks be added or removed while this loop runs.
        for (Runnable r : callbacks) {
            try {
                r.run();
            } catch (RuntimeException e) {
                // One failing callback does not keep the others from running. The logger is got
                // here, not in a static field, because the logging set-up reads fast properties.
                LogManager.getLogger(DynamicProperty.class).error("Callback of property " + name + " failed", e);
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The time (ms) the value was last seen to change, or this property was made. */
    public long getChangedTimestamp() {
        return changedTime;
    }

    /**
     * Reads the configuration on each call rather than returning lastValue, so the result is
     * current even before the change event is handled.
     */
    public String getString() {
        return readString(name);
    }

    public String getString(String defaultValue) {
        String value = getString();
        return (value == null) ? defaultValue : value;
    }

    public Boolean getBoolean() throws IllegalArgumentException {
        String value = trimmed();
        if (value == null) {
            return null;
        }
        // Only true or false, in any letter case, is accepted; "yes" or "1" throws.
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw invalid(value, "boolean");
    }

    public Boolean getBoolean(Boolean defaultValue) {
        try {
            Boolean value = getBoolean();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public Integer getInteger() throws IllegalArgumentException {
        String value = trimmed();
        try {
            // Integer.valueOf accepts neither a decimal point nor a value outside int range, so
            // "3.0" or "3000000000" is reported as invalid.
            return (value == null) ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw invalid(value, "int");
        }
    }

    public Integer getInteger(Integer defaultValue) {
        try {
            Integer value = getInteger();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public Float getFloat() throws IllegalArgumentException {
        String value = trimmed();
        try {
            return (value == null) ? null : Float.valueOf(value);
        } catch (NumberFormatException e) {
            throw invalid(value, "float");
        }
    }

    public Float getFloat(Float defaultValue) {
        try {
            Float value = getFloat();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public Long getLong() throws IllegalArgumentException {
        String value = trimmed();
        try {
            return (value == null) ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw invalid(value, "long");
        }
    }

    public Long getLong(Long defaultValue) {
        try {
            Long value = getLong();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public Double getDouble() throws IllegalArgumentException {
        String value = trimmed();
        try {
            return (value == null) ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw invalid(value, "double");
        }
    }

    public Double getDouble(Double defaultValue) {
        try {
            Double value = getDouble();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** The class the value names. */
    @SuppressWarnings("rawtypes")
    public Class getNamedClass() throws IllegalArgumentException {
        String value = trimmed();
        if (value == null) {
            return null;
        }
        try {
            // Class.forName loads and initializes the class through this class's loader.
            return Class.forName(value);
        } catch (ClassNotFoundException e) {
            throw invalid(value, "class");
        }
    }

    public Class<?> getNamedClass(Class<?> defaultValue) {
        try {
            Class<?> value = getNamedClass();
            return (value == null) ? defaultValue : value;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** Runs the callback each time the value changes. */
    public void addCallback(Runnable r) {
        // A null callback is ignored, and a callback already added is kept only once because the
        // set holds no duplicates.
        if (r != null) {
            callbacks.add(r);
        }
    }

    public boolean removeCallback(Runnable r) {
        return callbacks.remove(r);
    }

    private String trimmed() {
        String value = getString();
        return (value == null) ? null : value.trim();
    }

    private IllegalArgumentException invalid(String value, String type) {
        return new IllegalArgumentException("Property " + name + " is not a valid " + type + ": " + value);
    }

    @Override
    public String toString() {
        // Shows the live configuration value, not lastValue.
        return "DynamicProperty{" + name + "=" + getString() + "}";
    }
}
