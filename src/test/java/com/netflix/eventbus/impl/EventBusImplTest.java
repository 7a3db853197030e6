/*
 * Exercises EventBusImpl end to end. Subscribers are found by their @Subscribe methods, each event
 * passes event filters and then subscriber filters before delivery, and unregistering removes both
 * the subscriber and its event type. The second test lets batching and dynamic subscribers deliver
 * on their own threads and polls their lists until a deadline. The third shows registration
 * refusing objects with no subscribe method or with malformed ones.
 */
package com.netflix.eventbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.eventbus.filter.AlwaysFalseEventFilter;
import com.netflix.eventbus.filter.EventFilterCompiler;
import com.netflix.eventbus.spi.DynamicSubscriber;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.eventbus.spi.InvalidSubscriberException;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.eventbus.spi.SubscriberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class EventBusImplTest {

    public static class Event {
        private final String name;
        private final int code;

        public Event(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }

    static class SyncSubscriber {
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());

        /**
         * The first test reads received right after publish, relying on this delivery happening on
         * the publishing thread.
         */
        @Subscribe(syncIfAllowed = true)
        void consume(Event event) {
            received.add(event.getName());
        }
    }

    static class BatchSubscriber {
        final List<Integer> batchSizes = new CopyOnWriteArrayList<Integer>();

        /**
         * A batch goes out at 3 events or after 60 seconds, so six events give two full batches of
         * 3 well before the age limit.
         */
        @Subscribe(batchingStrategy = Subscribe.BatchingStrategy.SizeOrAge, batchSize = 3, batchAge = 60000)
        void consume(Iterable<Event> events) {
            int n = 0;
            for (Event ignored : events) {
                n++;
            }
            batchSizes.add(n);
        }
    }

    /**
     * getEventType fixes the type received, so the Object parameter still gets only Event
     * instances; the String published later never arrives, as the count of 6 shows.
     */
    static class Dynamic implements DynamicSubscriber {
        final List<Object> received = new CopyOnWriteArrayList<Object>();

        @Override
        public Class<?> getEventType() {
            return Event.class;
        }

        @Subscribe
        public void consume(Object event) {
            received.add(event);
        }
    }

    @Test
    public void publishFiltersAndUnregister() throws Exception {
        EventBusImpl bus = new EventBusImpl();
        SyncSubscriber subscriber = new SyncSubscriber();
        // The always-false filter blocks every event until another filter is added beside it.
        bus.registerSubscriber(AlwaysFalseEventFilter.INSTANCE, subscriber);
        // The single SubscriberInfo is what the filter calls below use to address this subscriber.
        SubscriberInfo info = bus.getAllSubscribersForAnEvent(Event.class).iterator().next();

        bus.publish(new Event("blocked", 1));
        assertTrue(subscriber.received.isEmpty());

        // Filters of one subscriber pass an event if any of them accepts it.
        EventFilter codeFilter = EventFilterCompiler.compileInfixNotation("code >= 500");
        // With two filters, a 200 passes neither, while 503 passes codeFilter.
        bus.addFilterForSubscriber(codeFilter, info);
        bus.publish(new Event("a", 200));
        bus.publish(new Event("b", 503));
        assertEquals(Collections.singletonList("b"), subscriber.received);

        // Event filters apply before subscriber filters; a recompiled filter removes the added one.
        bus.removeFiltersForSubscriber(info, AlwaysFalseEventFilter.INSTANCE, EventFilterCompiler.compileInfixNotation("code>=500"));
        // Both filters are gone, so the subscriber now receives whatever the event filter lets
        // through.
        assertTrue(bus.getFilterForASubscriber(info).isEmpty());
        bus.addFilterForEvent(EventFilterCompiler.compileInfixNotation("name != 'c'"), Event.class);
        // "c" is dropped by the event filter and "d" passes.
        bus.publish(new Event("c", 1));
        bus.publish(new Event("d", 1));
        assertEquals(java.util.Arrays.asList("b", "d"), subscriber.received);

        // Unregistering returns the event types the subscriber was registered for.
        assertEquals(Collections.<Class<?>>singleton(Event.class), bus.unregisterSubscriber(subscriber));
        bus.publish(new Event("e", 1));
        assertEquals(2, subscriber.received.size());
        assertTrue(bus.getAllRegisteredEventTypes().isEmpty());
    }

    @Test
    public void batchingAndDynamicSubscribersRunOnTheirOwnThreads() throws Exception {
        EventBusImpl bus = new EventBusImpl();
        BatchSubscriber batch = new BatchSubscriber();
        Dynamic dynamic = new Dynamic();
        bus.registerSubscriber(batch);
        bus.registerSubscriber(dynamic);
        for (int i = 0; i < 6; i++) {
            bus.publish(new Event("e" + i, i));
        }
        bus.publish("not an event");
        // The loop ends once two batches and six dynamic events have arrived, or after 5 seconds;
        // the assertions then report what arrived.
        long deadline = System.currentTimeMillis() + 5000;
        while ((batch.batchSizes.size() < 2 || dynamic.received.size() < 6) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(java.util.Arrays.asList(3, 3), batch.batchSizes);
        assertEquals(6, dynamic.received.size());
    }

    @Test
    public void invalidSubscribersAreRefused() {
        // Refused: an object with no subscribe method, a method with two parameters, and an
        // Age-batched method whose parameter is not Iterable.
        Object[] invalid = {
            new Object(),
            new Object() {
                @Subscribe
                public void twoArgs(Event a, Event b) {
                }
            },
            new Object() {
                @Subscribe(batchingStrategy = Subscribe.BatchingStrategy.Age)
                public void notIterable(Event a) {
                }
            }
        };
        for (Object subscriber : invalid) {
            try {
                // A fresh bus for each case keeps one refusal from affecting the next.
                new EventBusImpl().registerSubscriber(subscriber);
                fail("Registered an invalid subscriber");
            } catch (InvalidSubscriberException expected) {
                // refused
            }
        }
    }
}
