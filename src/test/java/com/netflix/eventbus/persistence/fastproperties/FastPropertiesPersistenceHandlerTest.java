/*
 * Checks that FastPropertiesPersistenceHandler reads subscriber filter properties from the shared
 * configuration and mirrors them onto the process-wide bus: setting, replacing and clearing a
 * property adds, swaps and removes the subscriber's filters. Each property value is URL-encoded
 * JSON listing filter expressions, and the property name is built by KeySerializer from event
 * class, subscriber class and method. The test polls until the bus shows the expected filters.
 * Cluster participation is enabled and the listener delay cut to 50 ms before the handler starts;
 * finally stops the handler and restores the settings.
 */
package com.netflix.eventbus.persistence.fastproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.persistence.Key;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.eventbus.spi.SubscriberInfo;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.Test;

public class FastPropertiesPersistenceHandlerTest {

    public static class PriceEvent {
        public int getAmount() {
            return 7;
        }
    }

    public static class PriceSubscriber {
        @Subscribe(syncIfAllowed = true)
        public void onPrice(PriceEvent event) {
        }
    }

    /**
     * Wraps the expressions in a JSON object of type EventFilter and URL-encodes it as UTF-8; e.g.
     * filters("a = 1") encodes {"type":"EventFilter","filters":["a = 1"]}. Expressions are
     * inserted as they are, so they must not hold double quotes.
     */
    private static String filters(String... filters) throws Exception {
        StringBuilder json = new StringBuilder("{\"type\":\"EventFilter\",\"filters\":[");
        for (int i = 0; i < filters.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(filters[i]).append('"');
        }
        return URLEncoder.encode(json.append("]}").toString(), "UTF-8");
    }

    /**
     * Polls every 20 ms, for up to 5 seconds, until the filter set has size entries and, when
     * given, its string form contains the first contains value. It returns the set as it stands
     * even after the deadline, leaving the assertion to fail.
     */
    private static Set<?> waitFor(EventBus bus, SubscriberInfo info, int size, String... contains) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while ((bus.getFilterForASubscriber(info).size() != size
                || (contains.length > 0 && !bus.getFilterForASubscriber(info).toString().contains(contains[0])))
               && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return bus.getFilterForASubscriber(info);
    }

    @Test
    public void propertiesDriveTheFiltersOfTheBus() throws Exception {
        EventBus bus = EventBusProvider.getEventBus(); // its own handler keeps the default (not polling)
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty(FastPropertiesPersistenceHandler.DISABLE_CLUSTER_PARTICIPATION_PROP_NAME, "false");
        config.setProperty(FastPropertiesPersistenceHandler.CONFIG_UPDATE_LISTENER_DELAY_PROP_NAME, "50");
        PriceSubscriber subscriber = new PriceSubscriber();
        bus.registerSubscriber(subscriber);
        SubscriberInfo info = bus.getAllSubscribersForAnEvent(PriceEvent.class).iterator().next();
        String name = KeySerializer.serialize(new Key(PriceSubscriber.class.getName(), "onPrice", PriceEvent.class.getName()), true);
        // The name is the prefix, then ".subscriber.", then the event class and the subscriber
        // class with dots turned into hyphens, then the method name.
        assertEquals(KeySerializer.ALL_EVENTBUS_PROPS_PREFIX + ".subscriber."
                     + PriceEvent.class.getName().replace('.', '-') + "."
                     + PriceSubscriber.class.getName().replace('.', '-') + ".onPrice", name);

        FastPropertiesPersistenceHandler handler = new FastPropertiesPersistenceHandler();
        try {
            config.setProperty(name, filters("amount > 5", "amount = 1"));
            config.setProperty(KeySerializer.ALL_EVENTBUS_PROPS_PREFIX + ".event", filters("amount = 2")); // too few parts: ignored
            handler.start();
            // Both expressions in the property became filters of the subscriber.
            assertEquals(2, waitFor(bus, info, 2).size());

            config.setProperty(name, filters("amount > 5", "amount = 3"));
            // Waits on the new expression, since the size stays 2 across the change.
            Set<?> changed = waitFor(bus, info, 2, "amount = 3");
            assertTrue(changed.toString(), changed.toString().contains("amount = 3") && !changed.toString().contains("amount = 1"));

            config.clearProperty(name);
            // Clearing the property removes every filter it had added.
            assertTrue(waitFor(bus, info, 0).isEmpty());
        } finally {
            handler.stop();
            config.clearProperty(FastPropertiesPersistenceHandler.DISABLE_CLUSTER_PARTICIPATION_PROP_NAME);
            // Leaves the process-wide bus without this subscriber for later tests.
            bus.unregisterSubscriber(subscriber);
        }
    }
}
