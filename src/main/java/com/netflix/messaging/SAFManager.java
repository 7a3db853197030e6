package com.netflix.messaging;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.util.concurrent.NFExecutorPool;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import weblogic.jms.extensions.ClientSAF;
import weblogic.jms.extensions.ClientSAFFactory;
import weblogic.jms.safclient.store.StoreUtils;
import weblogic.messaging.kernel.Statistics;

/**
 * Manages the client side Store and Forward (SAF) component.
 *
 *  The SAF data store directory is read from "netflix.messaging.saf.dataStoreDir" and the store is
 *  opened with the key read from "netflix.messaging.saf.decryptionKey".
 */

public class SAFManager {
    /**
     * Class-wide state shared by all callers. init, stopContext(boolean) and getClientSAFContext
     * lock on the class; the other accessors do not.
     */
    private static final ILog LOGGER = LogManager.getLogger(SAFManager.class);
    private static final String PROP_REINIT_ELIGIBLE = "netflix.messaging.saf.reInitIfEligible";
    static final String PROP_REINIT = "netflix.messaging.saf.Reinit";
    private static final int REINIT_ELIGIBLE_COUNT = 10;

    // The decryption password key.
    private static final String SAF_PASSWORD_KEY = "netflix.messaging.saf.decryptionKey";

    private static volatile boolean safInit = false;
    
    private static volatile boolean beingReinited = false;

    private static ClientSAF clientSAF;
    private static Set<String> safCFs = new HashSet<String>();
    private static Set<String> userConfiguredSAFDestinationNames = new HashSet<String>();
    private static Set<String> fosDestinationNames = new HashSet<String>();
    private static Set<String> autoConfiguredSAFDestinationNames = new HashSet<String>();
    private static Map<String, Set<String>> jndiUrlDestinationsMap = new ConcurrentHashMap<String, Set<String>>();
    private static SAFManager safManager = new SAFManager();

    /** Platform property to drain messages from SAF store. */
    private static final String PROP_FLUSH_TIME_MS = "netflix.messaging.saf.flushTimeinMillis";
    private static final String PROP_COUNTDOWN_TIME_MS = "netflix.messaging.saf.countdownTimeinMillis";
    private static FastProperty.BooleanProperty shouldSAFProperty = new FastProperty.BooleanProperty("netflix.messaging.saf", true);
    private static Map<String, FastProperty.BooleanProperty> shouldSAFProducer = new HashMap<String, FastProperty.BooleanProperty>();

    private SAFManager() {
    }

    public static SAFManager getInstance() {
        return safManager;
    }

    /**
     * Initialize all the required code for SAF. If SAF is already initialized and no SAF producer pool
     * exists, the SAF client is stopped and initialized again.
     *
     */
    public static synchronized void init() {
        // Already initialized: a re-init happens only when no "SAF-" producer pool exists. While
        // such a pool exists, the running client is left alone.
        if (safInit) {
            try {
                if(isPoolInitialized()) {
                    return;
                }
                // Set before stopContext so its flush wait loop exits at once. Without it, init
                // would wait for the store to drain while holding the class lock. Cleared in
                // finally so a failed re-init cannot leave it set.
                beingReinited = true;
                System.out.println("SAF store is being re-inited :" + beingReinited);
                stopContext(true);
                // false, so a re-init never deletes the data store. Messages still in it survive
                // the restart.
                initClientSAF(false);
            }
            finally {
                beingReinited = false;
            }
        } else {
            // First start may delete a leftover data store, but only when that store holds no
            // messages.
            initClientSAF(true);
        }
    }

    
    
    /**
     * Get the JNDI context for the forwarding server.
     *
     * @return The JNDI InitialContext to be used by the Store and Forward
     *         libraries.
     */
    public static synchronized Context getClientSAFContext() {
        // init must have run first; stopContext also sets clientSAF back to null.
        if (clientSAF == null) {
            throw new RuntimeException(
                    "The SAF component seems to be not initialized! You should initialize it only once during the platform initialization");
        }
        try {
            return clientSAF.getContext();
        } catch (Exception e) {
            // What do we do here ?
            throw new RuntimeException(e);
        }
    }

    /**
     * If the SAF store holds no messages, stop the SAF client and delete the first data store file.
     * 
     * @return true if the data store was deleted
     */
    private static boolean removeDataStores() {
        List<String> safDataStores = new ArrayList<String>();
        // Only an empty store is deleted, so stored messages are never discarded here.
        if (getTotalSAFCount() != 0) {
            return false;
        }
        LOGGER.info("Deleting the SAF store since it is empty");
        // Reaches into internal fields of the WebLogic client by name. These paths must match the
        // library in use, or the lookup fails.
        List<Object> fileList = (List<Object>) PropertyUtils
                .getValueByReflection("delegate.agentManager.agent.kernel.persistence.store.ios.heap.dir.files", clientSAF);
        for (Object fileStore : fileList) {
            safDataStores.add((String) PropertyUtils.getValueByReflection("file.path", fileStore));
        }
        if (safDataStores.size() > 1) {
            LOGGER.warn("Unexpected multiple data stores for SAF :" + safDataStores);
            LogManager.warn("We will only remove only the first one just to be safe");
        }
        // Only the first store file is removed, even when several are found.
        String safDataStore = safDataStores.get(0);
        File file = new File(safDataStore);
        // The client must be closed before its file is deleted. false leaves safInit unchanged.
        // The flush loop does not run, because the count was checked to be zero above.
        stopContext(false);
        if (file.delete()) {
            LOGGER.info("Successfully deleted the data store :" + file.getName());
            return true;
        } else {
            // TODO Need to handle this situation better
            return false;
        }
    }

    /**
     * Waits for the SAF store to drain, stops the SAF producer pools and closes the SAF client.
     * 
     * @param reset whether SAF should be marked as not initialized afterwards
     */
    private static synchronized void stopContext(boolean reset) {
        if (clientSAF == null) {
            LOGGER.warn("SAF is not running");
            return;
        }
        /*
         * Reset the agent number and the store number.
         */
        PropertyUtils.setValueByReflection("delegate.agentManager.agentNumber", new Integer(0), clientSAF);
        PropertyUtils.setStaticValueByReflection("storeNum", new Integer(0), StoreUtils.class);
        LOGGER.info("Agent number :" + PropertyUtils.getValueByReflection("delegate.agentManager.agentNumber", clientSAF));

        long flushStartTime = System.currentTimeMillis();
        int flushWaitTime = NFMessagingPreferences.getIntProperty(PROP_FLUSH_TIME_MS);
        int countdownWaitTime = NFMessagingPreferences.getIntProperty(PROP_COUNTDOWN_TIME_MS);
        /*
         * Need to wait for messages to flush out before closing
         */
        while ((getTotalSAFCount() > 0) && (System.currentTimeMillis() < ((flushStartTime + flushWaitTime)))
                && !beingReinited) {
            LOGGER.info("SAF Message Countdown : " + getTotalSAFCount());
            try {
                Thread.sleep(countdownWaitTime);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        LogManager.info("Number of messages in SAF file: " + getTotalSAFCount());
        LOGGER.info("SAF MessageDetails: ");
        printSAFCountByDestination();
        // SAF producer pools are stopped before the client they send through is closed.
        stopPools();
        if (clientSAF != null) {
            // close runs on its own thread, so a hanging close holds this method up for at most 5
            // seconds. shutdown does not interrupt that thread, so a slow close can still finish
            // after this method returns.
            ExecutorService ste = new NFExecutorPool("SAFManager", 0, 5, 900L, TimeUnit.SECONDS, new SynchronousQueue());
            Future future = ste.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    try {
                        clientSAF.close();
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                    return 1;
                }
            });
            try {
                future.get(5000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LOGGER.error(e);
            } finally {
                if(ste != null) {
                    ste.shutdown();
                }
            }
            // Cleared whether or not close succeeded or timed out, so the next initClientSAF
            // builds a new client.
            clientSAF = null;
            if (reset) {
                safInit = false;
            }
        }
    }

    /**
     * Stops the SAF context, if it is running. Please note this will clean up the data structures
     * that contain the JNDI urls for SAF. If you have started adding destinations after calling this
     * method then please make sure you call NFMessaging.init again. 
     * 
     */
    public static void stopContext() {
        // Unlike stopContext(false), this also forgets every registered destination and JNDI URL.
        // safCFs is kept.
        stopContext(true);
        userConfiguredSAFDestinationNames.clear();
        fosDestinationNames.clear();
        autoConfiguredSAFDestinationNames.clear();
        jndiUrlDestinationsMap.clear();
    }

    /**
     * Get the total SAF counts for all stores that send messages to an external destination.
     * 
     */
    public static int getTotalSAFCount() {

        // Zero when the client is not open, because the map is then empty.
        Map<String, Statistics> safStatisticsMap = getSAFCountByDestination();
        int totalCount = 0;
        for (Map.Entry<String, Statistics> statisticsMap : safStatisticsMap.entrySet()) {
            totalCount += statisticsMap.getValue().getMessagesCurrent();
        }
        return totalCount;

    }

    /**
     * Initialize the ClientSAF.
     */
    private static void initClientSAF(boolean removeDataStores) {
        InputStream safConfInputStream = null;
        try {
            // Does nothing while a client exists. Call stopContext first to pick up new
            // destinations.
            if (clientSAF == null) {
                // The SAF configuration is built from the connection factories and destinations
                // registered at this moment.
                safConfInputStream = SAFContext.createSAFContext(safCFs, jndiUrlDestinationsMap);
                clientSAF = ClientSAFFactory.getClientSAF(safConfInputStream);
                if (!clientSAF.isOpen()) {
                    clientSAF.open(NFMessagingPreferences.getProperty(SAF_PASSWORD_KEY).toCharArray());
                }
                // Deletion is tried only on the first start. The recursive call passes false, so a
                // store is deleted and reopened at most once.
                if (!safInit && removeDataStores) {
                    if (removeDataStores()) {
                        initClientSAF(false);
                    }
                }
                // Set after any reopen, so a failure in either pass leaves SAF not initialized.
                safInit = true;
            }
        } catch (Exception e) {
            // Every failure is wrapped. The message names the data store directory.
            throw new RuntimeException("The SAF component cannot be initialized for some reason. Please check the directory permissions for "
                    + NFMessagingPreferences.getProperty("netflix.messaging.saf.dataStoreDir"), e);
        } finally {
            if (safConfInputStream != null) {
                try {
                    safConfInputStream.close();
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }

        }
    }

    /**
     * Returns true if FOS is enabled for the given destination.
     * 
     * @param destinationName
     * @return
     */
    public static boolean isFOSEnabled(String destinationName) {
        return fosDestinationNames.contains(destinationName);

    }

    /**
     * Returns true if SAF is enabled for the destination.
     * 
     * @param destinationName
     * @return
     */
    public static boolean isSAFEnabled(String destinationName) {
        return userConfiguredSAFDestinationNames.contains(destinationName);
    }

    /**
     * Return if SAF should be used for the given producer. This takes into account the JMS server that is
     * being used as well.
     * 
     * @param producerName
     * @return true if the SAF is enabled for this producer, false otherwise
     */
    public static boolean isSAFEligible(String producerName) {
        String jndiUrl = NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        String destinationName = NFMessagingPreferences.getDestinationName(producerName);
        // SAF destinations always qualify. FOS destinations qualify only while the heartbeat
        // reports the JMS server at the first JNDI URL as down.
        return isSAFEnabled(destinationName) || (isFOSEnabled(destinationName) && !JMSHeartBeatManager.isJMSServerUp(jndiUrl));
    }

    /**
     * Check if the property for either saf or fos are enabled.
     * 
     * @param producerName
     * @return
     */
    public static boolean isSAFPropertyEnabled(String producerName) {
        FastProperty.BooleanProperty producerSAFProperty = shouldSAFProducer.get(producerName);
        // The global flag overrides everything. A per-producer flag exists only after
        // addIfEligibleForSAF has registered that producer; unregistered producers follow the
        // global flag alone.
        if ((producerSAFProperty != null && !producerSAFProperty.get()) || (!shouldSAFProperty.get())) {
            return false;
        }
        return true;
    }

    /**
     * Adds the destination of the given producer to the eligibility list if it is configured for SAF or FOS.
     * 
     * @param producerName
     */
    public static void addIfEligibleForSAF(String producerName) {
        // Heartbeat producers are never routed through SAF.
        if ((producerName != null && producerName.contains("heartBeat")) || !isSAFPropertyEnabled(producerName)) {
            return;
        }
        String destinationName = NFMessagingPreferences.getDestinationName(producerName);
        boolean safOrFosProducer = false;
        boolean saf = NFMessagingPreferences.getBooleanProperty("saf", NFMessagingPreferences.CMPNT_TYPE_PRODUCER,
                producerName, false);
        boolean fos = NFMessagingPreferences.getBooleanProperty("fos", NFMessagingPreferences.CMPNT_TYPE_PRODUCER,
                producerName, false);
        String jndiUrl = NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);

        // Only the first registration of a destination adds it to the URL map and creates its
        // per-producer flag, which defaults to true. Later calls log the warning, even when the
        // URL is the same.
        if (!autoConfiguredSAFDestinationNames.contains(destinationName)
                && !userConfiguredSAFDestinationNames.contains(destinationName)
                && !fosDestinationNames.contains(destinationName)) {
            Set<String> destinations = jndiUrlDestinationsMap.get(jndiUrl);
            if (destinations == null) {
                // Kept sorted, so the generated SAF configuration lists destinations in name
                // order.
                destinations = new TreeSet<String>();
                jndiUrlDestinationsMap.put(jndiUrl, destinations);
            }
            shouldSAFProducer.put(producerName, new FastProperty.BooleanProperty("netflix.producer."
                    + producerName + ".saf", true));
            destinations.add(destinationName);
        } else {
            // We do not support the same destination name for different URLs
            LogManager.warn("The destination " + destinationName + " is already configured as a SAF destination for a different JNDI URL."
                    + "We do not support same destination names for different JNDI urls. Please change the destination Name");
        }
        String connectionFactory = NFMessagingPreferences.getConnectionFactory(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        safCFs.add(connectionFactory);
        // saf takes precedence over fos. A producer with neither flag is still auto-configured for
        // SAF.
        if (saf) {
            userConfiguredSAFDestinationNames.add(destinationName);
        } else if (fos) {
            fosDestinationNames.add(destinationName);
        } else {
            autoConfiguredSAFDestinationNames.add(destinationName);
        }

    }

    /**
     * Returns number of destinations configured for SAF
     */
    public static int getNumberConfiguredForSAF() {
        // Plain sum of the three sets. A destination placed in two sets by separate calls is
        // counted twice.
        return userConfiguredSAFDestinationNames.size() + fosDestinationNames.size() + autoConfiguredSAFDestinationNames.size();
    }

    /**
     * Delete the destination of the given producer that was configured for SAF or FOS previously.
     * 
     * @param producerName
     */
    public static void removeSAForFOSDestination(String producerName) {
        String destinationName = NFMessagingPreferences.getDestinationName(producerName, false);
        // Nothing is removed for a producer without a destination name.
        if (destinationName == null) {
            return;
        }
        userConfiguredSAFDestinationNames.remove(destinationName);
        fosDestinationNames.remove(destinationName);
        autoConfiguredSAFDestinationNames.remove(destinationName);
        String jndiUrl = NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        Set<String> destinationNames = jndiUrlDestinationsMap.get(jndiUrl);
        if (destinationNames != null) {
            destinationNames.remove(destinationName);
            // The URL entry is dropped with its last destination. The per-producer flag in
            // shouldSAFProducer stays.
            if (destinationNames.size() == 0) {
                jndiUrlDestinationsMap.remove(jndiUrl);
            }
        }

    }

    /**
     * Remove the pools created for SAF.
     */
    private static void stopPools() {
        ConcurrentHashMap<String, NFProducerPool> producers = NFMessagingManager.getJMSInstance().getProducers();
        Iterator<Map.Entry<String, NFProducerPool>> it = producers.entrySet().iterator();
        Map.Entry<String, NFProducerPool> entry = null;
        while (it.hasNext()) {
            entry = it.next();
            // Uses the same "SAF-" key rule as isPoolInitialized. Removal goes through the
            // iterator so the loop can continue.
            if (entry.getKey().indexOf("SAF-") != -1) {
                entry.getValue().stop();
                it.remove();
            }
        }
    }

    /**
     * Returns true if any producer pool created for SAF exists.
     */
    private static boolean isPoolInitialized() {
        ConcurrentHashMap<String, NFProducerPool> producers = NFMessagingManager.getJMSInstance().getProducers();
        Iterator<Map.Entry<String, NFProducerPool>> it = producers.entrySet().iterator();
        Map.Entry<String, NFProducerPool> entry = null;
        while (it.hasNext()) {
            entry = it.next();
            if (entry.getKey().indexOf("SAF-") != -1) {
                return true;
            } 
        }
        return false;
    }

    /**
     * Get the SAF count for all the destinations configured for SAF.
     * 
     * @return the statistics per destination name, empty if SAF is not open
     */
    public static Map<String, Statistics> getSAFCountByDestination() {
        Map<String, Statistics> safCountMap = new HashMap<String, Statistics>();
        // Empty, not null, when the client is closed or was never opened. Callers can iterate
        // without checks.
        if (clientSAF == null || !clientSAF.isOpen()) {
            return safCountMap;
        }
        Map<String, Object> destinationQueueImplMap = (Map<String, Object>) PropertyUtils.getValueByReflection(
                "delegate.agentManager.agent.destinations", clientSAF);
        long totalCount = 0;
        if (destinationQueueImplMap == null) {
            return safCountMap;
        }
        for (Map.Entry<String, Object> destEntry : destinationQueueImplMap.entrySet()) {
            Statistics statistics = (Statistics) PropertyUtils.getValueByReflection("statistics", destEntry.getValue());
            safCountMap.put(destEntry.getKey(), statistics);
        }
        return safCountMap;
    }

    /**
     * Print the SAF count per destination. This can be used to track if the messages are getting drained from the store.
     * 
     */
    public static void printSAFCountByDestination() {
        Map<String, Statistics> safStatisticsMap = getSAFCountByDestination();
        for (Map.Entry<String, Statistics> statistics : safStatisticsMap.entrySet()) {
            LOGGER.info("Destination Name : " + statistics.getKey());
            LOGGER.info("Destination Count : " + statistics.getValue().getMessagesCurrent());
            LOGGER.info("");
        }
    }

    /**
     * Returns if SAF has been initialized.
     */
    public static boolean isRunning() {
        return safInit;
    }

    /**
     * Returns if SAF is being reinited.
     */
    public static boolean isBeingReinited() {
        return beingReinited;
    }

    /**
     * Lets re-init SAF if the following things apply.
     * 1. We are in a running state.
     * 2. The store holds more than REINIT_ELIGIBLE_COUNT messages.
     * 3. The re-init property is enabled.
     */
    public static void reinitIfEligible() {
        try {
            // Requires a running SAF with more than REINIT_ELIGIBLE_COUNT (10) stored messages.
            // init still does nothing while a SAF pool exists.
            if (SAFManager.isRunning() && (SAFManager.getTotalSAFCount() > REINIT_ELIGIBLE_COUNT)) {
                if (NetflixConfiguration.getInstance().getBoolean(PROP_REINIT_ELIGIBLE, Boolean.TRUE)) {
                     init();
               }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
       
    }
    
}
