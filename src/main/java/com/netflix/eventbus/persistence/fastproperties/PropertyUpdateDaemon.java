/*
 * Periodically polls the eventbus properties under the com.netflix.eventbus.config prefix, turns
 * each entry whose name is a valid key into a Key and PersistedData pair, and applies the
 * difference from the previous poll to the event bus. Each run builds a fresh snapshot and passes
 * the old and new snapshots to ConfigDeltaCalculator. It hands the resulting delta to
 * EventbusUpdater and only then replaces the remembered snapshot. Four StatsTimers time the whole
 * run, the property scan, the delta calculation and the delta application; the last two are handed
 * to the calculator and the updater. The snapshot field is the only state carried from one run to
 * the next.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.google.common.annotations.VisibleForTesting;
import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.persistence.Key;
import com.netflix.eventbus.persistence.PersistedData;
import com.netflix.eventbus.persistence.Serializer;
import com.netflix.eventbus.utils.EventBusUtils;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.StatsTimer;
import com.netflix.servo.monitor.Stopwatch;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PropertyUpdateDaemon extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUpdateDaemon.class);

    private final StatsTimer oneExecutionStats;
    final StatsTimer propertiesIterationStats;
    final StatsTimer deltaCalculationStats;
    final StatsTimer deltaApplicationStats;
    /**
     * Snapshot from the last run that completed; it starts empty, so the first run compares the
     * current properties against an empty map.
     */
    private Map<Key, PersistedData> lastSeenProperties = new HashMap<Key, PersistedData>();
    private final ConfigDeltaCalculator configDeltaCalculator;
    private final EventbusUpdater eventbusUpdater;

    PropertyUpdateDaemon() {
        oneExecutionStats = EventBusUtils.newStatsTimer("eventbus_config_daemon_total_time", 60000L);
        propertiesIterationStats = EventBusUtils.newStatsTimer("eventbus_config_daemon_props_iteration", 60000L);
        deltaCalculationStats = EventBusUtils.newStatsTimer("eventbus_config_daemon_delta_calculation", 60000L);
        deltaApplicationStats = EventBusUtils.newStatsTimer("eventbus_config_daemon_delta_application", 60000L);

        try {
            // A registration failure is logged and swallowed, so the daemon is still built and can
            // run without its stats.
            Monitors.registerObject(this);
        } catch (Throwable th) {
            LOGGER.error("Unable to register to event bus config update daemon stats to servo.", th);
        }
        configDeltaCalculator = new ConfigDeltaCalculator(deltaCalculationStats);
        eventbusUpdater = new EventbusUpdater(deltaApplicationStats);
    }

    @Override
    public void run() {
        final Stopwatch executionStartWatch = oneExecutionStats.start();
        try {
            // Exceptions are caught here because an exception escaping a TimerTask's run ends the
            // java.util.Timer thread and cancels all later runs.
            execute();
        } catch (Exception e) {
            LOGGER.error("Error while running the eventbus config change daemon task.", e);
        } finally {
            executionStartWatch.stop();
        }
    }

    @VisibleForTesting
    void execute() throws UnsupportedEncodingException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting eventbus config update polling to calculate any changes in the configuration.");
        }

        Map<Key, PersistedData> latestProperties = iterateAllEventbusProps();

        ConfigDelta configDelta = configDeltaCalculator.calculateDelta(lastSeenProperties, latestProperties);

        if (LOGGER.isDebugEnabled()) {
            if (!configDelta.isEmpty()) {
                LOGGER.debug("Received a config delta for event bus. Delta: " + configDelta);
            } else {
                LOGGER.debug("No delta in the eventbus configuration.");
            }
        }

        eventbusUpdater.applyDelta(configDelta);

        // The snapshot is replaced only after applyDelta returns; if any earlier step throws, the
        // old snapshot stays and the next run diffs against it again, so the change is not lost.
        lastSeenProperties = latestProperties;
    }

    /*
    * Reads all eventbus properties and deserializes the ones whose names are valid keys.
    * */
    @VisibleForTesting
    Map<Key, PersistedData> iterateAllEventbusProps() throws UnsupportedEncodingException {
        Map<Key, PersistedData> latestProperties = new HashMap<Key, PersistedData>();
        final Stopwatch propIterationStart = propertiesIterationStats.start();

        try {
            // subset strips the prefix from the property names, which is why the names read below
            // lack it.
            Configuration latestEventbusProps = ConfigurationManager.getConfigInstance().subset("com.netflix.eventbus.config");
            Iterator<String> propNamesWithoutPrefix = latestEventbusProps.getKeys();

            while (propNamesWithoutPrefix.hasNext()) {
                String propNameWithoutPrefix = propNamesWithoutPrefix.next();
                // Names for which KeySerializer returns null are skipped, so unrelated properties
                // in the subset never reach the snapshot.
                final Key key = KeySerializer.deserialize(propNameWithoutPrefix);
                if (null != key) {
                    PersistedData persistedData = Serializer.deserializeDataFromJson(latestEventbusProps.getString(propNameWithoutPrefix));
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Received an eventbus config entry with key %s and value %s",
                                                          key, persistedData));
                    }
                    latestProperties.put(key, persistedData);
                }
            }
        } finally {
            propIterationStart.stop();
        }

        return latestProperties;
    }
}
