/*
 * Keeps one JMSHeartBeat per JNDI url in a static map and routes registrations and status queries
 * to it. register creates the entry lazily with a check, lock and re-check sequence, then lets the
 * heartbeat start itself when it gets its first listener. Lookups for a url with no entry fall
 * back to defaults: the server is reported up, no destination counts as a heartbeat destination,
 * and rebalancing only logs. shutDown stops every heartbeat and empties the map, so a later
 * registration builds new instances.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JMSHeartBeatManager {
    private static final ILog LOGGER = LogManager.getLogger(JMSHeartBeatManager.class);
    /**
     * Keyed by the exact url string, so the same servers listed in another order get a separate
     * heartbeat.
     */
    private static volatile Map<String, JMSHeartBeat> jndiHeartBeatMap = new ConcurrentHashMap<String, JMSHeartBeat>();
    /**
     * Serializes the creation and removal of entries, while reads go straight to the concurrent
     * map.
     */
    private static Object lock = new Object();
    private static JMSHeartBeatManager jmsHeartBeatManager = new JMSHeartBeatManager();
    
    public JMSHeartBeatManager() {
    }

    /**
     * Stops each heartbeat before removing it, holding the lock so register cannot add an entry
     * mid-sweep.
     */
    public static synchronized void shutDown() {
        synchronized(lock) {
            LOGGER.info("CANCELLING THE TIMER TASKS");
            Iterator it = jndiHeartBeatMap.values().iterator();
            LOGGER.info("RESETTING THE HEARTBEAT");

            while(it.hasNext()) {
                ((JMSHeartBeat)it.next()).shutDown();
                it.remove();
            }
        }

    }

    public static void register(JMSHeartBeatManager.JMSServerStatusChangeListener listener) {
        String jndiUrl = listener.getJNDIUrl();
        if(jndiUrl == null) {
            throw new RuntimeException("JNDI url cannot be null for heartbeat registration. Turn heartbeat off by setting the flag " + "netflix.messaging.heartBeat" + "=false");
        } 
        
        // Reads without the lock first and takes the lock only for a new url. The second lookup
        // stops two threads from creating two heartbeats for one url.
        JMSHeartBeat jmsHeartBeat = jndiHeartBeatMap.get(jndiUrl);
        if(jmsHeartBeat == null) {
            synchronized(lock) {
                jmsHeartBeat = jndiHeartBeatMap.get(jndiUrl);
                if(jmsHeartBeat == null) {
                    // The first listener's naming factory and logical name configure the heartbeat
                    // for all later listeners on this url.
                    jmsHeartBeat = new JMSHeartBeat(jndiUrl, listener.getJNDINamingFactory(), listener.getLogicalName());
                    LOGGER.info("Putting heartbeat in the map for " + jndiUrl);
                    jndiHeartBeatMap.put(jndiUrl, jmsHeartBeat);
                }
            }
        } 

        // This call runs outside the lock: the first registration starts the heartbeat's producer
        // through NFMessagingManager.start, which waits for the manager, while a send that builds a
        // producer pool holds the manager and registers here. Its result is dropped, so when
        // heartbeat is switched off the entry stays in the map unstarted.
        jmsHeartBeat.register(listener);
    }

    @Deprecated
    public static boolean isJMSServerup(String jndiUrl) {
        return isJMSServerUp(jndiUrl);
    }

    /**
     * Unknown urls report up, so callers that never registered behave as if the server were
     * reachable.
     */
    public static boolean isJMSServerUp(String jndiUrl) {
        if(jndiUrl == null) {
            throw new RuntimeException("JNDI url cannot be null for heartbeat registration. Turn heartbeat off by setting the flag " + "netflix.messaging.heartBeat" + "=false");
        } else {
            JMSHeartBeat jmsHeartBeat = jndiHeartBeatMap.get(jndiUrl);
            if(jmsHeartBeat != null) {
                return jmsHeartBeat.isJMSServerup();
            } else {
                LOGGER.warn("JNDI url is not found in the map :" + jndiUrl);
                return true;
            }
        }
    }

    /**
     * Does nothing for an unknown url.
     */
    static void setJMSServerUp(String jndiUrl, boolean up) {
        if(jndiUrl == null) {
            throw new RuntimeException("JNDI url cannot be null for heartbeat registration. Turn heartbeat off by setting the flag " + "netflix.messaging.heartBeat" + "=false");
        } else {
            JMSHeartBeat heartBeat = jndiHeartBeatMap.get(jndiUrl);
            if(heartBeat != null) {
                heartBeat.setJMSServerUp(up);
            }

        }
    }

    static boolean isHeartBeatDestination(String destinationName, String jndiUrl) {
        if(jndiUrl == null) {
            throw new RuntimeException("JNDI url cannot be null for heartbeat registration. Turn heartbeat off by setting the flag " + "netflix.messaging.heartBeat" + "=false");
        } else {
            JMSHeartBeat heartBeat = jndiHeartBeatMap.get(jndiUrl);
            if(heartBeat == null) {
                LOGGER.warn("JNDI url is not found in the map for " + destinationName + " and " + jndiUrl);
                return false;
            } else {
                return heartBeat.isHeartBeatDestination(destinationName);
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect the manager.
     */
    static Map<String, JMSHeartBeat> getJMSHeartBeatMap() {
        return jndiHeartBeatMap;
    }

    static void reBalanceProducers(String jndiUrl) {
        JMSHeartBeat jmsHeartBeat = jndiHeartBeatMap.get(jndiUrl);
        if(jmsHeartBeat != null) {
            LOGGER.info("Refreshing producers");
            jmsHeartBeat.reBalanceProducers();
        } else {
            LogManager.info("Could not refresh producers since the heartbeat for the jndi url " + jndiUrl + " cannot be found");
        }

    }

    static void reBalanceConsumers(String jndiUrl) {
        JMSHeartBeat jmsHeartBeat = jndiHeartBeatMap.get(jndiUrl);
        if(jmsHeartBeat != null) {
            LOGGER.info("Refreshing consumers");
            jmsHeartBeat.reBalanceConsumers();
        } else {
            LogManager.info("Could not refresh consumers since the heartbeat for the jndi url " + jndiUrl + " cannot be found");
        }

    }
    
    /**
     * Implementations supply the url that selects the heartbeat and the naming factory and name
     * used to build it. They get notifyChange calls on registration and on each status change.
     */
    public interface JMSServerStatusChangeListener {
        void notifyChange(boolean up);

        String getJNDINamingFactory();

        String getJNDIUrl();

        String getLogicalName();
    }
}
