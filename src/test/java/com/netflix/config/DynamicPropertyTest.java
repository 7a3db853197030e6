/*
 * Tests the dynamic property layer on the shared configuration instance. Properties made directly
 * or through the factory see runtime changes, and callbacks run once per actual change. Runtime
 * overrides win, unparsable values fall back to defaults, chained properties fall back to another
 * property, and list and set values split at commas. Contextual properties pick a value by
 * matching a context map, and configuration listeners hear each change. Each test uses its own
 * property names and clears them afterwards, because the configuration is shared across tests.
 */
package com.netflix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.Test;

import com.google.common.base.Function;
import com.google.common.base.Functions;

public class DynamicPropertyTest {

    /**
     * This is the shared configuration the properties below read from, so setProperty here is
     * visible to them.
     */
    private final AbstractConfiguration config = ConfigurationManager.getConfigInstance();

    @Test
    public void valueSetAtRunTimeIsSeenByEveryPropertyOfThatNameAndCallbacksRun() {
        String name = "test.dyn.timeout";
        DynamicIntProperty first = new DynamicIntProperty(name, 10);
        // Two properties with the same name keep their own defaults (10 and 20) while unset, but
        // both see any value that is set.
        DynamicIntProperty second = DynamicPropertyFactory.getInstance().getIntProperty(name, 20);
        DynamicStringProperty asString = DynamicPropertyFactory.getInstance().getStringProperty(name, "none");
        final AtomicInteger calls = new AtomicInteger();
        first.addCallback(new Runnable() {
            @Override
            public void run() {
                calls.incrementAndGet();
            }
        });
        assertEquals(10, first.get());
        assertEquals(20, second.get());

        config.setProperty(name, "42");
        assertEquals(42, first.get());
        assertEquals(42, second.get());
        assertEquals("42", asString.get());
        // DynamicProperty.getInstance parses the same stored value as an Integer.
        assertEquals(Integer.valueOf(42), DynamicProperty.getInstance(name).getInteger());
        // Only first has a callback, and the one change ran it once.
        assertEquals(1, calls.get());

        // the same value again is no change
        config.setProperty(name, "42");
        assertEquals(1, calls.get());

        config.clearProperty(name);
        // Clearing counts as a change: the default comes back and the callback runs a second time.
        assertEquals(10, first.get());
        assertEquals(2, calls.get());
    }

    @Test
    public void runtimeOverrideWinsUntilCleared() {
        String name = "test.dyn.override";
        DynamicStringProperty prop = new DynamicStringProperty(name, "default");
        NetflixConfiguration nc = NetflixConfiguration.getConfigInstance();
        nc.setProperty(name, "set");
        nc.setRuntimeOverrideProperty(name, "override");
        // The override hides the plain value, and getPropertySources lists the override source
        // before the runtime one.
        assertEquals("override", prop.get());
        assertEquals(Arrays.asList("runtimeOverride", "runtime"), sourceNames(nc, name));
        nc.clearRuntimeOverrideProperty(name);
        assertEquals("set", prop.get());
        nc.clearProperty(name);
    }

    @Test
    public void badValuesGiveTheDefaultOrThrowWithoutOne() {
        String name = "test.dyn.bad";
        DynamicLongProperty prop = new DynamicLongProperty(name, 5L);
        DynamicBooleanProperty flag = new DynamicBooleanProperty(name, true);
        config.setProperty(name, "not-a-number");
        // An unparsable value gives each property its own default: 5 for the long and true for the
        // boolean.
        assertEquals(5L, prop.get());
        assertTrue(flag.get());
        try {
            // Parsing directly through DynamicProperty has no default to fall back on, so it
            // throws.
            DynamicProperty.getInstance(name).getLong();
            fail("a bad long must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // An unset name gives null rather than throwing.
        assertNull(DynamicProperty.getInstance("test.dyn.unset").getInteger());
        config.clearProperty(name);
    }

    @Test
    public void chainedPropertyFallsBackUntilItsOwnNameIsSet() {
        DynamicStringProperty fallback = new DynamicStringProperty("test.dyn.chain.default", "503");
        ChainedDynamicProperty.StringProperty chained =
                new ChainedDynamicProperty.StringProperty("test.dyn.chain.client", fallback);
        final AtomicInteger calls = new AtomicInteger();
        chained.addCallback(new Runnable() {
            @Override
            public void run() {
                calls.incrementAndGet();
            }
        });
        assertEquals("503", chained.get());
        config.setProperty("test.dyn.chain.default", "500");
        // While the chained name is unset, the value follows the fallback property, including its
        // changes.
        assertEquals("500", chained.get());
        config.setProperty("test.dyn.chain.client", "502");
        assertEquals("502", chained.get());
        // The callback ran for both changes: the fallback's 500 and the chained property's own
        // 502.
        assertEquals(2, calls.get());
        config.clearProperty("test.dyn.chain.default");
        config.clearProperty("test.dyn.chain.client");
    }

    @Test
    public void listAndSetPropertiesSplitAtCommas() {
        DynamicStringListProperty list = new DynamicStringListProperty("test.dyn.list", Collections.<String>emptyList());
        DynamicStringSetProperty set = new DynamicStringSetProperty("test.dyn.list", Collections.<String>emptySet());
        assertTrue(list.get().isEmpty());
        config.setProperty("test.dyn.list", "a, b,,a");
        // "a, b,,a" splits into a, b, a: spaces are trimmed, the empty item is dropped and
        // duplicates stay in the list.
        assertEquals(Arrays.asList("a", "b", "a"), list.get());
        // The set keeps a and b, dropping the repeated a.
        assertEquals(2, set.get().size());
        config.clearProperty("test.dyn.list");
    }

    @Test
    public void contextualPropertyPicksTheFirstMatchingEntry() {
        final Map<String, String> context = new HashMap<String, String>();
        Function<String, String> lookup = Functions.forMap(context, null);
        DynamicContextualProperty<Integer> prop =
                new DynamicContextualProperty<Integer>("test.dyn.ctx", 1, new DefaultContextualPredicate(lookup));
        assertEquals(Integer.valueOf(1), prop.getValue());
        config.setProperty("test.dyn.ctx",
                "[{\"if\": {\"rc:devType\": [\"12\", \"13\"], \"rc:isoCountry\": [\"US\"]}, \"value\": 50}, {\"value\": 10}]");
        context.put("rc:devType", "13");
        context.put("rc:isoCountry", "US");
        assertEquals(Integer.valueOf(50), prop.getValue());
        context.put("rc:isoCountry", "GB");
        // With GB, the first entry's country list no longer matches, so the unconditional 10 is
        // chosen.
        assertEquals(Integer.valueOf(10), prop.getValue());
        config.setProperty("test.dyn.ctx", "7");
        // A plain value that is not in the JSON list form is used for every context.
        assertEquals(Integer.valueOf(7), prop.getValue());
        config.clearProperty("test.dyn.ctx");
        // Clearing the property brings back the constructor default of 1.
        assertEquals(Integer.valueOf(1), prop.getValue());
    }

    @Test
    public void propertyListenersHearCompletedChanges() {
        final List<String> heard = new ArrayList<String>();
        AbstractDynamicPropertyListener listener = new AbstractDynamicPropertyListener() {
            @Override
            public void handlePropertyEvent(String name, Object value, EventType eventType) {
                // The listener hears every configuration change, so it keeps only this test's
                // names.
                if (name.startsWith("test.dyn.listen")) {
                    heard.add(eventType + " " + name + "=" + value);
                }
            }
        };
        NetflixConfiguration nc = NetflixConfiguration.getConfigInstance();
        nc.addConfigurationListener(listener);
        try {
            nc.setProperty("test.dyn.listen", "1");
            nc.addProperty("test.dyn.listen.other", "2");
            nc.clearProperty("test.dyn.listen");
        } finally {
            nc.removeConfigurationListener(listener);
            // This runs after the listener is removed, so this CLEAR is not recorded.
            nc.clearProperty("test.dyn.listen.other");
        }
        // One event per completed change, with its type; a clear is reported with a null value.
        assertEquals(Arrays.asList("SET test.dyn.listen=1", "ADD test.dyn.listen.other=2", "CLEAR test.dyn.listen=null"), heard);
        assertFalse(nc.containsKey("test.dyn.listen"));
    }

    static List<String> sourceNames(NetflixConfiguration nc, String key) {
        List<String> names = new ArrayList<String>();
        // Pair.first is the source name; the value part is not used.
        for (com.netflix.config.utils.Pair<String, Object> source : nc.getPropertySources(key)) {
            names.add(source.first());
        }
        return names;
    }
}
