/*
 * Applies a built ConfigDelta to the event bus obtained from EventBusProvider, timing the whole
 * pass. For each entry it compiles the filter strings. Then, by entry type and the key's
 * attachment point, it adds or removes those filters on either the resolved subscriber or the
 * event class. Entries without a resolved event class or without filter strings are logged and
 * skipped. The delta builder must therefore have filled in the event class and, for subscriber
 * keys, the SubscriberInfo.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.netflix.eventbus.filter.EventFilterCompiler;
import com.netflix.eventbus.filter.lang.InvalidFilterException;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.servo.monitor.StatsTimer;
import com.netflix.servo.monitor.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventbusUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUpdateDaemon.class);
    private final StatsTimer deltaApplicationStats;

    EventbusUpdater(StatsTimer deltaApplicationStats) {
        this.deltaApplicationStats = deltaApplicationStats;
    }

    void applyDelta(ConfigDelta delta) {
        Stopwatch start = deltaApplicationStats.start();
        try {
            EventBus eventBus = EventBusProvider.getEventBus();
            // Entries are applied in list order; for a modified key that means the add of new
            // filters comes before the delete of old ones.
            for (ConfigDeltaEntry deltaEntry : delta.getEntries()) {
                Class<?> eventClass = deltaEntry.getEventClass();
                if(null == eventClass) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("Delta entry received with no event class. Entry: " + deltaEntry);
                    }
                    continue;
                }
                // Null here means the entry's filter set was null or empty, as on the empty side
                // of a modified key.
                EventFilter[] eventFilters = getEventFilter(deltaEntry.getData().getFilters());
                if(null == eventFilters) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("Delta entry received with no event filters. Entry: " + deltaEntry);   // Delta entries without a filter are fine.
                    }
                    continue;
                }
                switch (deltaEntry.getType()) {
                    case Add:
                        switch (deltaEntry.getKey().getAttachmentPoint()) {
                            case Subscriber:
                                // Filters are added one at a time, whereas removal below passes
                                // the whole array in a single call.
                                for (EventFilter filter : eventFilters) {
                                    // This SubscriberInfo was resolved and checked against the
                                    // registered subscribers when the delta was built.
                                    eventBus.addFilterForSubscriber(filter, deltaEntry.getSubscriberInfo());
                                }
                                break;
                            case Event:
                                for (EventFilter filter : eventFilters) {
                                    eventBus.addFilterForEvent(filter, eventClass);
                                }
                                break;
                        }
                        break;
                    case Delete:
                        switch (deltaEntry.getKey().getAttachmentPoint()) {
                            case Subscriber:
                                eventBus.removeFiltersForSubscriber(deltaEntry.getSubscriberInfo(), eventFilters);
                                break;
                            case Event:
                                eventBus.removeFiltersForEvent(eventClass, eventFilters);
                                break;
                        }
                        break;
                }
            }
        } finally {
            start.stop();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private EventFilter[] getEventFilter(Set<String> filters) {
        // Returning null lets applyDelta skip entries with nothing to apply.
        if(null == filters || filters.isEmpty()) {
            return null;
        }
        List<EventFilter> toReturn = new ArrayList<EventFilter>(filters.size());
        EventFilter compiledFilter;
        for (String filter : filters) {

            try {
                // Each string is compiled on its own, and one that fails is logged and left out.
                // The array can therefore be shorter than the set, or empty if none compile.
                compiledFilter = EventFilterCompiler.compileInfixNotation(filter);
                toReturn.add(compiledFilter);
            } catch (InvalidFilterException e) {
                LOGGER.warn("Invalid filter expression received as event bus config. Ignoring.", e);
            }
        }
        return toReturn.toArray(new EventFilter[toReturn.size()]);
    }
}
