/*
 * Computes the filter configuration changes between the previously seen and the latest properties,
 * keyed by Key, and returns them as a ConfigDelta. Keys present only in the latest map become Add
 * entries, and keys present only in the old map become Delete entries. Keys whose values differ
 * become a pair of entries holding only the filters added and removed. Each entry is validated by
 * the delta builder; one that fails is logged and skipped so the rest still apply. The comparison
 * time is recorded on the supplied timer.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.netflix.eventbus.persistence.Key;
import com.netflix.eventbus.persistence.PersistedData;
import com.netflix.servo.monitor.StatsTimer;
import com.netflix.servo.monitor.Stopwatch;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigDeltaCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDeltaCalculator.class);
    private final StatsTimer timer;

    ConfigDeltaCalculator(StatsTimer timer) {
        this.timer = timer;
    }

    ConfigDelta calculateDelta(Map<Key, PersistedData> lastSeenProperties,
                               Map<Key, PersistedData> latestProperties) {
        Stopwatch start = timer.start();
        ConfigDelta.Builder deltaBuilder = new ConfigDelta.Builder();
        try {
            // Maps.difference compares values with equals, so a key counts as modified only when
            // its PersistedData differs.
            MapDifference<Key, PersistedData> difference = Maps.difference(lastSeenProperties, latestProperties);
            Map<Key, PersistedData> addedEntries = difference.entriesOnlyOnRight();
            for (Map.Entry<Key, PersistedData> addedData : addedEntries.entrySet()) {
                addEntryAndIgnoreErrors(deltaBuilder,
                                        new ConfigDeltaEntry(ConfigDeltaEntry.Type.Add,
                                                             addedData.getKey(), addedData.getValue()));
            }
            Map<Key, PersistedData> deletedEntries = difference.entriesOnlyOnLeft();
            for (Map.Entry<Key, PersistedData> deletedData : deletedEntries.entrySet()) {
                addEntryAndIgnoreErrors(deltaBuilder,
                                        new ConfigDeltaEntry(ConfigDeltaEntry.Type.Delete,
                                                             deletedData.getKey(), deletedData.getValue()));
            }
            // For updated entries we need to calculate a filter delta, instead updating the entire rule.
            Map<Key, MapDifference.ValueDifference<PersistedData>> modifiedEntries = difference.entriesDiffering();
            for (Map.Entry<Key, MapDifference.ValueDifference<PersistedData>> entry : modifiedEntries.entrySet()) {
                Key key = entry.getKey();
                MapDifference.ValueDifference<PersistedData> valueDifference = entry.getValue();
                PersistedData lastSeenValue = valueDifference.leftValue();
                PersistedData latestValue = valueDifference.rightValue();
                Set<String> lastSeenFilters = lastSeenValue.getFilters();
                Set<String> latestFilters = latestValue.getFilters();
                // Example: old filters {a, b} and new {b, c} give an Add entry with {c} and a
                // Delete entry with {a}. Either set may be empty, and the updater skips entries
                // without filters.
                Set<String> deletedFilters = Sets.difference(lastSeenFilters, latestFilters);
                Set<String> addedFilters = Sets.difference(latestFilters, lastSeenFilters);
                addEntryAndIgnoreErrors(deltaBuilder,
                                        new ConfigDeltaEntry(ConfigDeltaEntry.Type.Add, key,
                                                             new PersistedData(PersistedData.Type.EventFilter, addedFilters)));
                addEntryAndIgnoreErrors(deltaBuilder,
                                        new ConfigDeltaEntry(ConfigDeltaEntry.Type.Delete, key,
                                                             new PersistedData(PersistedData.Type.EventFilter, deletedFilters)));

            }
        } finally {
            // Stopping in finally records the time even if a comparison or entry construction
            // throws; build runs afterwards, outside the timed section.
            start.stop();
        }
        return deltaBuilder.build();
    }

    /**
     * Only IllegalArgumentException from validation is swallowed; other exceptions propagate out
     * of calculateDelta.
     */
    private void addEntryAndIgnoreErrors(ConfigDelta.Builder builder, ConfigDeltaEntry entry) {
        try {
            builder.addEntry(entry);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Error while adding an eventbus config delta entry. Ignoring this change.", e);
        }
    }
}
