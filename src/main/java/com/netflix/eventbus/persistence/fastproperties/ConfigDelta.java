/*
 * Holds the list of add and delete changes computed for the event bus filter configuration, and
 * builds that list with validation. Builder.addEntry resolves each entry's event class by name.
 * For subscriber-level keys it also finds the matching registered SubscriberInfo. Both are stored
 * on the entry, so applying the change later needs no lookup. Subscribers are fetched from the
 * event bus once per event class and kept in a nested index for the builder's lifetime. build
 * freezes the list, so it must be the last call on a builder.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.persistence.Key;
import com.netflix.eventbus.spi.SubscriberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delta found after comparing latest values with the old values.
 */
@SuppressWarnings("rawtypes")
class ConfigDelta {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDelta.class);
    /**
     * Not final because build replaces it with an unmodifiable view of the same list.
     */
    private List<ConfigDeltaEntry> entries;

    ConfigDelta(List<ConfigDeltaEntry> entries) {
        this.entries = entries;
    }

    List<ConfigDeltaEntry> getEntries() {
        return entries;
    }

    /**
     * True when nothing was added to the builder, for example when the compared property maps were
     * equal.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @SuppressWarnings("unused")static class Builder {

        /**
         * Created once with a mutable list; every addEntry appends to it, and build returns this
         * same instance.
         */
        private final ConfigDelta delta = new ConfigDelta(new ArrayList<ConfigDeltaEntry>());

        // Indexed map of Event vs Map of subName(className) vs Map of method vs SubInfo
        private Map<Class, Map<String, Map<String, SubscriberInfo>>> eventVsSubNameVsMethodVsSubInfo =
                new HashMap<Class, Map<String, Map<String, SubscriberInfo>>>();

        /**
         * Throws IllegalArgumentException in three cases: the event class cannot be loaded, no
         * subscriber of the key's class is registered for that event, or that subscriber has no
         * method of the key's name. Callers such as the delta calculator catch it per entry.
         */
        Builder addEntry(ConfigDeltaEntry entry) throws IllegalArgumentException {
            delta.entries.add(entry);
            ensureEventAndSubInfo(entry);
            return this;
        }

        private void ensureEventAndSubInfo(ConfigDeltaEntry entry) {
            Class<?> eventClass = null;
            try {
                // Loads the class by its fully qualified name; a missing class is logged and
                // rethrown as IllegalArgumentException with the original cause.
                eventClass = getEventClass(entry);
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Event class: " + entry.getKey().getEventClassName() +
                            " not found while adding config changes in event bus config delta. Delta entry: " + entry, e);
                throw new IllegalArgumentException("Illegal event class name: " + entry.getKey().getEventClassName(), e);
            }
            entry.setEventClass(eventClass);
            // Event-level keys need only the class, while subscriber-level keys also need the
            // exact registered subscriber so filters can be attached to it.
            if ( entry.getKey().getAttachmentPoint() == Key.AttachmentPoint.Subscriber ) {
                // Do duplicate lookup and give an error now, so that it fails fast instead of during actual update apply.
                // Note that updates are applied asynchronously (asynchronous to registration)
                SubscriberInfo subscriberInfo = getSubInfo(entry, eventClass);
                if(null == subscriberInfo) {
                    throw new IllegalArgumentException("No subscriber found in eventbus for entry: " + entry);
                }
                entry.setSubscriberInfo(subscriberInfo);
            }
        }

        /**
         * Looks up by event class, then subscriber class name, then method name. A missing event
         * index is built on demand. An unknown subscriber class throws here, while an unknown
         * method name returns null, which the caller reports.
         */
        private SubscriberInfo getSubInfo(ConfigDeltaEntry entry, Class<?> eventClass) {
            Map<String, Map<String, SubscriberInfo>> subNameVsMethodVsSubInfo =
                    eventVsSubNameVsMethodVsSubInfo.get(eventClass);
            if (null == subNameVsMethodVsSubInfo) {
                subNameVsMethodVsSubInfo = populateSubsForEvent(eventClass);
            }
            Map<String, SubscriberInfo> methodVsSubInfo =
                    subNameVsMethodVsSubInfo.get(entry.getKey().getSubClassName());
            if (null == methodVsSubInfo) {
                LOGGER.warn("No subscriber registered with eventbus for the key: " + entry.getKey());
                throw new IllegalArgumentException("No subscriber registered with eventbus with class: " +
                                                   entry.getKey().getSubClassName());
            }
            return methodVsSubInfo.get(entry.getKey().getSubMethodName());
        }

        /**
         * Groups every registered subscriber for the event by the runtime class name of its
         * instance, then by method name, and caches the result under the event class. Example:
         * methods onA and onB on one com.x.Sub instance give {com.x.Sub: {onA: info1, onB:
         * info2}}. Two subscribers with equal class and method names share a slot, so the one read
         * later replaces the earlier.
         */
        private Map<String, Map<String, SubscriberInfo>> populateSubsForEvent(Class<?> eventClass) {
            Map<String, Map<String, SubscriberInfo>> subNameVsMethodVsSubInfo =
                    new HashMap<String, Map<String, SubscriberInfo>>();
            Set<SubscriberInfo> allSubscribersForAnEvent = EventBusProvider.getEventBus().getAllSubscribersForAnEvent(eventClass);
            for (SubscriberInfo subscriberInfo : allSubscribersForAnEvent) {
                String subName = subscriberInfo.getSubscriberInstance().getClass().getName();
                Map<String, SubscriberInfo> methodVsSubInfo = subNameVsMethodVsSubInfo.get(subName);
                if (null == methodVsSubInfo) {
                    methodVsSubInfo = new HashMap<String, SubscriberInfo>();
                    subNameVsMethodVsSubInfo.put(subName, methodVsSubInfo);
                }
                methodVsSubInfo.put(subscriberInfo.getSubscriberMethod().getName(), subscriberInfo);
            }
            eventVsSubNameVsMethodVsSubInfo.put(eventClass, subNameVsMethodVsSubInfo);
            return subNameVsMethodVsSubInfo;
        }

        ConfigDelta build() {
            // After this the list rejects changes, so a further addEntry on this builder throws
            // UnsupportedOperationException.
            delta.entries = Collections.unmodifiableList(delta.entries);
            return delta;
        }

        @Nullable
        private Class<?> getEventClass(ConfigDeltaEntry entry)
                throws ClassNotFoundException {
            Key key = entry.getKey();
            // Class.forName uses this class's loader and initializes the event class if it is not
            // yet initialized.
            return Class.forName(key.getEventClassName());
        }
    }

}
