/*
 * Starts and stops periodic polling for event bus configuration changes by running a
 * PropertyUpdateDaemon on a background timer. Whether polling happens is read once from
 * configuration when the handler is created. The poll period is read when start runs.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.persistence.PersistenceHandler;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistence handler which:
 * <ul>
 <li>Reads properties out of FastProperties (Archaius).</li>
 <li>Keeps track of the changes to these properties.</li>
 <li>Applies the changes to the event bus configuration.</li>
 </ul>
 *
 */
public class FastPropertiesPersistenceHandler implements PersistenceHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FastPropertiesPersistenceHandler.class);

    public static final String DISABLE_CLUSTER_PARTICIPATION_PROP_NAME = "eventbus.disable.cluster.participation";

    public static final String CONFIG_UPDATE_LISTENER_DELAY_PROP_NAME = "eventbus.config.update.listener.schedule.ms";
    public static final long CONFIG_UPDATE_LISTENER_DELAY_MS_DEFAULT = 60 * 1000;   // One minute

    /**
     * Daemon timer thread, so pending polls do not keep the JVM alive.
     */
    private Timer updateListenerTimer = new Timer("eventbus-config-update-timer", true);

    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    private final boolean disableClusterParticipation =
            ConfigurationManager.getConfigInstance().getBoolean(DISABLE_CLUSTER_PARTICIPATION_PROP_NAME, true);

    @Override
    public void start() {
        if(disableClusterParticipation) {
            LOGGER.warn("This eventbus instance does not participate in cluster wide eventbus configuration because" +
                        " you have set the property: " + DISABLE_CLUSTER_PARTICIPATION_PROP_NAME + " to false.");
        } else {
            long delay = ConfigurationManager.getConfigInstance().getLong(CONFIG_UPDATE_LISTENER_DELAY_PROP_NAME,
                                                                          CONFIG_UPDATE_LISTENER_DELAY_MS_DEFAULT);
            // The first run is immediate, then it repeats every delay milliseconds; with the
            // default 60 * 1000 that is once a minute.
            updateListenerTimer.schedule(new PropertyUpdateDaemon(), 0, delay);
            LOGGER.info("Started a daemon thread for listening to eventbus fast properties updates. You can disable this" +
                        " by setting a property: " + DISABLE_CLUSTER_PARTICIPATION_PROP_NAME + " to false. This will make" +
                        " this instance not participate in cluster wide eventbus configuration.");
        }
    }

    @Override
    public void stop() {
        if(!disableClusterParticipation) {
            // A cancelled java.util.Timer cannot schedule again, so calling start after stop
            // throws IllegalStateException.
            updateListenerTimer.cancel();
            LOGGER.info("Signalled the event bus fast property update listener to stop polling.");
        }
    }
}
