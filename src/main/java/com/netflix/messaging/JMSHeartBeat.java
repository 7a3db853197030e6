/*
 * Watches one JMS server cluster, named by its JNDI url, by sending heartbeat messages through a
 * dedicated producer and turning the results into an up or down status that registered listeners
 * are told about. register starts the heartbeat on first use. startHeartBeat then builds and
 * starts the producer and schedules two daemon timers: one runs this task to send heartbeats, the
 * other runs ReBalanceTask to refresh connections. run updates jmsServerUp through setJMSServerUp,
 * which notifies listeners on a shared executor, and ReBalanceTask reads that status to decide
 * whether producers and consumers on the same url need refreshing.
 */
package com.netflix.messaging;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.util.concurrent.NFExecutorPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class JMSHeartBeat extends TimerTask {
    private static final ILog LOGGER = LogManager.getLogger(JMSHeartBeat.class);
    private static final String HEARTBEAT_REBALANCE_INTERVAL_IN_MS = "netflix.producer.heartBeat.reBalanceIntervalInMs";
    private static final String NFMESSAGING_REBALANCE = "NFMessaging-Rebalance";
    private static final String NFMESSAGING_HEART_BEAT = "NFMessaging-HeartBeat";
    
    private static final String MIN_MANAGED_RESOURCES = "messaging.ResourcePool.boundaries.minManagedResources";
    private static final String MAX_MANAGED_RESOURCES = "messaging.ResourcePool.boundaries.maxManagedResources";
    private static final String NUM_ACTIVE_RESOURCES = "messaging.ResourcePool.initial.numberActiveResources";
    private static final String PRODUCER_NAMES = "netflix.producer.names";
    private static final String RETRY_ATTEMPTS = "netflix.messaging.heartBeat.attemptsBeforeSuccess";
    public static final String QUEUE_NAME = "netflix.producer.heartBeat.destinationName";
    public static final String COMP_NAME = "heartBeat";
    
    private static final String HEART_BEAT_INTERVAL_MS = "netflix.messaging.heartBeatIntervalInMs";
    
    //heartBeatIntrvalMs is same for all the queues. Reading the configuration only once
    private static int heartBeatIntervalMs = 0;
    private static final String HEART_BEAT_PROPERTY = "netflix.messaging.heartBeat";
    /**
     * Shared by every instance. Listener notifications are queued on it, and the queue is bounded
     * by the heartBeat queue.maxMessages setting, 100 when unset.
     */
    private static final NFExecutorPool hearBeatListenerExecutor = new NFExecutorPool(NetflixConfiguration.getProperties(), "netflix.messaging.heartBeat.processor", new LinkedBlockingQueue(NFExecutorPool.getProp(NetflixConfiguration.getProperties(), "netflix.messaging.heartBeat", "queue.maxMessages", 100)));
    /**
     * A synchronized list, so any iteration over it must hold its monitor, as setJMSServerUp does.
     */
    private List<JMSHeartBeatManager.JMSServerStatusChangeListener> jmsServerStatusChangeListeners = Collections.synchronizedList(new ArrayList());
    /**
     * Starts true, so a cluster counts as up until heartbeats fail. It is volatile because the
     * timer thread writes it while callers read it.
     */
    private volatile boolean jmsServerUp;
    private volatile Date jmsServerStatusChangeDate;
    private Timer heartBeatTimer;
    private Timer reBalanceTimer;
    /**
     * Stops a second start, and lets run and sendHeartBeat stop early once shutDown clears it.
     */
    private volatile boolean heartBeatEnabled;
    private ReBalanceTask reBalanceTask;
    private String queueName;
    private int retryAttempts;
    /**
     * Number of nodes the heartbeat producer should reach, from getNodeInfo. ReBalanceTask
     * compares the live connection count against it.
     */
    private int numberOfNodes;
    private String jndiUrl;
    private String jndiNamingFactory;
    private String producerName;
    private String ipAddress;
    private String registererName;
    /**
     * When true, ReBalanceTask refreshes all producers and consumers on every tick, instead of
     * only after the heartbeat pool regains connections.
     */
    private static final FastProperty.BooleanProperty PROP_REFRESH_CONNECTIONS_PERIODICALLY = new FastProperty.BooleanProperty("netflix.messaging.refreshConnectionsPeriodically", false);
    
    public JMSHeartBeat(String jndiUrl, String jndiNamingFactory, String registererName) {
        this.jmsServerUp = true;
        this.jmsServerStatusChangeDate = new Date();
        this.heartBeatEnabled = false;
        this.reBalanceTask = new JMSHeartBeat.ReBalanceTask();
        this.jndiUrl = jndiUrl;
        this.jndiNamingFactory = jndiNamingFactory;
        this.registererName = registererName;
    }

    /**
     * Comma-joined addresses that the single-host url resolved to. It stays null for multi-host
     * urls or failed lookups.
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    public void startHeartBeat() {
        try {
            if(this.heartBeatEnabled) {
                return;
            }

            this.heartBeatEnabled = true;
            if(heartBeatIntervalMs == 0) {
                heartBeatIntervalMs = NFMessagingPreferences.getIntProperty("netflix.messaging.heartBeatIntervalInMs");
            }

            this.queueName = NFMessagingPreferences.getProperty("netflix.producer.heartBeat.destinationName");
            this.retryAttempts = NFMessagingPreferences.getIntProperty("netflix.messaging.heartBeat.attemptsBeforeSuccess", 3);
            // Commas become pipes so a multi-host url yields one producer name: a:1,b:2 gives
            // a:1|b:2_heartBeat. Config keys are then built under netflix.producer.<producerName>.
            this.producerName = this.jndiUrl.replaceAll(",", "|") + "_" + "heartBeat";
            Properties props = new Properties();
            props.setProperty("netflix.producer." + this.producerName + "." + "namingFactory", this.jndiNamingFactory);
            props.setProperty("netflix.producer." + this.producerName + "." + "namingUrl", this.jndiUrl);
            // Must run before getHeartBeatResourePoolProperties, which sizes the pool from
            // numberOfNodes.
            this.numberOfNodes = this.getNodeInfo(this.jndiUrl);
            props.putAll(this.getHeartBeatResourePoolProperties());
            props.setProperty("netflix.producer.names", this.producerName);
            props.setProperty("netflix.producer." + this.producerName + ".destinationName", this.queueName);
            LOGGER.info("Setting the destination name as " + this.queueName + " for " + "netflix.producer." + this.producerName + ".destinationName");
            // SSL settings follow those of the registering component, so the heartbeat producer is
            // secured the same way as that component.
            if(NFMessagingPreferences.isSecure(this.registererName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER)) {
                LOGGER.info("Populating all SSL properties for the heart beat");
                NFMessagingPreferences.setProperty("secure", NFMessagingPreferences.CMPNT_TYPE_PRODUCER, this.producerName, Boolean.TRUE.toString(), props);
                NFMessagingPreferences.populateSSLProperties(this.registererName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER, this.producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER, props);
            }

            NFMessagingManager.start(this.producerName, props);
        } catch (Exception e) {
            // A network failure at startup marks the server down and notifies listeners, while
            // other failures are only logged. Either way the timers below still start, so
            // heartbeats keep probing the cluster.
            if(NFNetworkErrors.isNetworkException(e)) {
                this.setJMSServerUp(false);
            } else {
                LOGGER.error("HeartBeat Queue could not start :", e);
            }
        }

        int reBalanceIntervalMs = Integer.parseInt(NFMessagingPreferences.getProperty("netflix.producer.heartBeat.reBalanceIntervalInMs"));
        LOGGER.info("Starting the heartbeat timer for " + this.jndiUrl);
        this.heartBeatTimer = new Timer("NFMessaging-HeartBeat", true);
        // The period covers one run of sendHeartBeat, which sleeps one interval after each
        // attempt, plus one spare interval: 1000 ms and 3 attempts give a 4000 ms period.
        // java.util.Timer accepts a TimerTask only once, so this instance can only be started
        // once.
        this.heartBeatTimer.schedule(this, new Date(System.currentTimeMillis() + (long)heartBeatIntervalMs), (long)(heartBeatIntervalMs * this.retryAttempts + heartBeatIntervalMs));
        LOGGER.info("Starting the rebalance timer for " + this.jndiUrl);
        this.reBalanceTimer = new Timer("NFMessaging-Rebalance", true);
        // Replaces the task made in the constructor; shutDown cancels whichever task this field
        // holds.
        this.reBalanceTask = new JMSHeartBeat.ReBalanceTask();
        this.reBalanceTimer.schedule(this.reBalanceTask, new Date(System.currentTimeMillis() + (long)reBalanceIntervalMs), (long)reBalanceIntervalMs);
    }
    
    private Properties getHeartBeatResourePoolProperties() {
        Properties props = new Properties();
        // Two connections per node, with the initial, min and max counts set equal so the pool
        // stays at that size. For example, 3 resolved addresses give 6 connections.
        String heartBeatConnections = 2 * this.numberOfNodes + "";
        props.setProperty("netflix.producer." + this.producerName + ".multiplex", "false");
        props.setProperty("messaging.ResourcePool.initial.numberActiveResources", heartBeatConnections);
        props.setProperty("messaging.ResourcePool.boundaries.maxManagedResources", heartBeatConnections);
        props.setProperty("messaging.ResourcePool.boundaries.minManagedResources", heartBeatConnections);
        return props;
    }
    
    /**
     * Returns the expected node count: 0 for a null url, the DNS address count for a url with one
     * entry, and otherwise the number of comma-separated entries.
     */
    private int getNodeInfo(String jndiUrl) {
        String[] url = null;
        String hostName = null;
        int hStartIndex = -1;
        String ipAddressFromDNS = "";
        if(jndiUrl == null) {
            return 0;
        }

        url = jndiUrl.split(",");
        if(url.length == 1) {
            hStartIndex = url[0].indexOf("//");
            // The host is the text between // and the last colon, so the port is dropped before
            // the DNS lookup.
            hostName = url[0].substring(hStartIndex + 2, url[0].lastIndexOf(":"));

            try {
                InetAddress[] noIps = InetAddress.getAllByName(hostName);
                InetAddress[] addresses = noIps;
                int count = noIps.length;

                for(int index = 0; index < count; ++index) {
                    InetAddress ip = addresses[index];
                    LOGGER.info("IP Address for " + hostName + " is " + ip.getHostAddress());
                    ipAddressFromDNS = ipAddressFromDNS + (ipAddressFromDNS.length() > 0?",":"") + ip.getHostAddress();
                }

                this.ipAddress = ipAddressFromDNS;
                return noIps.length;
            } catch (UnknownHostException e) {
                // After a failed lookup it falls through and returns 1, the entry count, leaving
                // ipAddress unset.
                LOGGER.error(e);
            }
        }

        return url.length;
    }

    public void shutDown() {
        LOGGER.info("CANCELLING THE TIMER TASKS FOR " + this.jndiUrl);
        // Does nothing for a heartbeat that was never started.
        if(!this.heartBeatEnabled) {
            return;
        }

        // Set directly, without notifying listeners, so status queries report up once monitoring
        // stops.
        this.jmsServerUp = true;
        // Cancels the heartbeat task, the rebalance task and both timers, so the timers' daemon
        // threads exit.
        this.cancel();
        if(this.heartBeatTimer != null) {
            this.heartBeatTimer.cancel();
        }

        if(this.reBalanceTask != null) {
            this.reBalanceTask.cancel();
        }

        if(this.reBalanceTimer != null) {
            this.reBalanceTimer.cancel();
        }

        LOGGER.info("RESETTING THE HEARTBEAT FOR " + this.jndiUrl);
        LOGGER.info("RESETTING THE HEARTBEAT ENABLED FLAG  FOR " + this.jndiUrl);
        // Cleared last. A run still inside sendHeartBeat then returns without changing the status.
        this.heartBeatEnabled = false;
    }

    /**
     * Catches Throwable because an uncaught exception would end the Timer's thread and stop all
     * later heartbeats.
     */
    public void run() {
        try {
            boolean sent = this.sendHeartBeat();
            // Checked after the send, which can take retryAttempts intervals, so a shutdown during
            // the send leaves the status untouched.
            if(!this.heartBeatEnabled) {
                return;
            }
            if(!sent) {
                this.setJMSServerUp(false);
            } else {
                this.setJMSServerUp(true);
            }
        } catch (Throwable th) {
            LOGGER.error(th);
        }
    }
    
    /**
     * Tries retryAttempts sends, sleeping one interval after each, then votes: all successes mean
     * up, all failures mean down, and a mix keeps the current status. With 3 attempts, the results
     * true, false, true return jmsServerUp unchanged.
     */
    private boolean sendHeartBeat() {
        // Sized at least 1 so index 0 exists. With 0 attempts the loop is skipped and the single
        // false entry reports down.
        boolean[] heartBeatSent = new boolean[Math.max(this.retryAttempts, 1)];
        boolean exceptionOccurred = false;
        for (int i = 0; i < this.retryAttempts; ++i) {
            if (!this.heartBeatEnabled) {
                return false;
            }
            exceptionOccurred = false;
            try {
                // Send heartbeat
                NFMessagingManager.getJMSInstance().sendHeartBeatMessage(
                        producerName, "?", IMessagingManager.DestinationType.PRODUCER_NAME);
            } catch (Exception e) {
                // Network errors are expected while the server is down, so they are counted as
                // failures without logging.
                if (!NFNetworkErrors.isNetworkException(e)) {
                    LOGGER.error("Heart beat cannot be sent due to : ", e);
                }
                exceptionOccurred = true;
            }

            try {
                // Sleeps even after a failure so attempts stay evenly spaced; an interrupt is
                // ignored.
                Thread.sleep((long) heartBeatIntervalMs);
            } catch (Exception e) {
            }

            if (!exceptionOccurred) {
                heartBeatSent[i] = true;
            }
        }

        boolean unanimous = true;
        for (int i = 1; i < heartBeatSent.length; ++i) {
            if (heartBeatSent[i] != heartBeatSent[0]) {
                unanimous = false;
            }
        }
        return unanimous ? heartBeatSent[0] : this.jmsServerUp;
    }
    
    /**
     * On the first call, starts the heartbeat only if the heartBeat property is true; otherwise it
     * returns false without adding the listener. Each new listener is told the current status at
     * once.
     */
    public boolean register(JMSHeartBeatManager.JMSServerStatusChangeListener listener) {
        if(!this.heartBeatEnabled) {
            boolean heartBeatProperty = NFMessagingPreferences.getBooleanProperty("netflix.messaging.heartBeat", false);
            if(!heartBeatProperty) {
                LOGGER.info("HeartBeat listener cannot be registered for " + listener.getClass() + " since the property " + HEART_BEAT_PROPERTY + " is not set to true");
                return false;
            }

            this.startHeartBeat();
            this.heartBeatEnabled = true;
        }

        this.jmsServerStatusChangeListeners.add(listener);
        this.notifyListener(this.jmsServerUp, listener);
        return true;
    }
    
    public boolean isJMSServerup() {
        return this.jmsServerUp;
    }

    /**
     * Acts only on a real change: it records the time and tells every listener, holding the list's
     * monitor while iterating, as a synchronized list requires.
     */
    public void setJMSServerUp(boolean up) {
        if(up != this.jmsServerUp) {
            LOGGER.info("Informing all the listeners that the server " + this.jndiUrl + " is down");
            this.jmsServerUp = up;
            this.jmsServerStatusChangeDate = new Date();
            synchronized(this.jmsServerStatusChangeListeners) {
                Iterator listenerIterator = this.jmsServerStatusChangeListeners.iterator();

                while(listenerIterator.hasNext()) {
                    JMSHeartBeatManager.JMSServerStatusChangeListener listener = (JMSHeartBeatManager.JMSServerStatusChangeListener)listenerIterator.next();
                    LOGGER.info("JMS server status changed to : " + this.jmsServerUp + ". Notifying listener " + listener.getClass());
                    this.notifyListener(up, listener);
                }
            }

        }
    }
    
    /**
     * Hands notifyChange to the shared executor instead of calling it inline on the timer or
     * caller thread.
     */
    private void notifyListener(final boolean up, final JMSHeartBeatManager.JMSServerStatusChangeListener listener) {
        hearBeatListenerExecutor.execute(new Runnable() {
            public void run() {
                listener.notifyChange(up);
            }
        });
    }

    public boolean isHeartBeatDestination(String destinationName) {
        // False for a null name, and also before startHeartBeat has set queueName.
        return destinationName != null?this.queueName != null && this.queueName.equals(destinationName):false;
    }

    public Date getJmsServerStatusChangeDate() {
        return this.jmsServerStatusChangeDate;
    }
    
    /**
     * Refreshes every registered consumer, synchronous or asynchronous, whose JNDI url equals this
     * heartbeat's url exactly. Consumers of any other type are skipped.
     */
    void reBalanceConsumers() {
        Collection<ArrayList<INFMsgConsumer>> consumers = ANFMessagingManager.getConsumers().values();
        ANFMsgConsumer jmsConsumer = null;
        AsynchronousConsumer jmsAsyncConsumer = null;
        String consumerJNDIUrl = "";

        for(ArrayList<INFMsgConsumer> consumerList : consumers) {
            Iterator consumerIterator = consumerList.iterator();

            while(consumerIterator.hasNext()) {
                Object consumer = consumerIterator.next();
                if(ANFMsgConsumer.class.isInstance(consumer)) {
                    jmsConsumer = ANFMsgConsumer.class.cast(consumer);
                    consumerJNDIUrl = jmsConsumer.getJNDIUrl();
                } else {
                    if(!AsynchronousConsumer.class.isInstance(consumer)) {
                        continue;
                    }

                    // Cleared so the branch below refreshes the asynchronous consumer, not a
                    // synchronous one left over from an earlier iteration.
                    jmsConsumer = null;
                    jmsAsyncConsumer = AsynchronousConsumer.class.cast(consumer);
                    consumerJNDIUrl = jmsAsyncConsumer.getJNDIUrl();
                }

                if(consumerJNDIUrl.equals(this.jndiUrl)) {
                    if(jmsConsumer != null) {
                        LOGGER.info("Refreshing consumer for ESBHandle : " + jmsConsumer.getName());
                        jmsConsumer.refresh();
                    } else {
                        LOGGER.info("Refreshing consumer for ESBHandle : " + jmsAsyncConsumer.getName());
                        jmsAsyncConsumer.refresh();
                    }
                }
            }
        }
    }
    
    /**
     * Refreshes the producer pools on this url, except those whose handle has SAF enabled.
     */
    void reBalanceProducers() {
        Collection producers = NFMessagingManager.getJMSInstance().getProducers().values();
        Iterator producerIterator = producers.iterator();

        while(producerIterator.hasNext()) {
            NFProducerPool producerPool = (NFProducerPool)producerIterator.next();
            if(!producerPool.esbHandle.isSafEnabled() && producerPool.esbHandle.getJNDIUrl().equals(this.jndiUrl)) {
                LOGGER.info("Refreshing producer for ESBHandle : " + producerPool.esbHandle.logicalName);
                producerPool.refresh();
            }
        }

    }
    
    /**
     * Each tick either refreshes everything, when periodic refresh is on, or first checks the
     * heartbeat producer's connections and refreshes the rest only when that pool recovers.
     */
    private class ReBalanceTask extends TimerTask {
        private ReBalanceTask() {
        }

        public void run() {
            try {
                if(JMSHeartBeat.PROP_REFRESH_CONNECTIONS_PERIODICALLY.get()) {
                    JMSHeartBeat.LOGGER.info("REFRESHING CONSUMERS");
                    JMSHeartBeat.this.reBalanceConsumers();
                    JMSHeartBeat.LOGGER.info("REFRESHING PRODUCERS");
                    JMSHeartBeat.this.reBalanceProducers();
                } else {
                    Map connDistribution = NFMessagingManager.getJMSInstance().getConnDistribution(JMSHeartBeat.this.producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
                    NFProducerPool heartBeatPool = null;
                    int preRefreshConnSize = connDistribution.size();
                    int postRefreshConnSize = 0;
                    // Triggered when the connection count differs from the expected node count, or
                    // when heartbeats report the server down. For example, 3 nodes with 2
                    // connections triggers a refresh.
                    if(preRefreshConnSize != JMSHeartBeat.this.numberOfNodes || !JMSHeartBeat.this.isJMSServerup()) {
                        JMSHeartBeat.LOGGER.info("The cluster " + JMSHeartBeat.this.jndiUrl + " seems to have lost one of the nodes");
                        heartBeatPool = NFMessagingManager.getJMSInstance().getProducers().get(JMSHeartBeat.this.producerName);

                        try {
                            if(heartBeatPool != null) {
                                heartBeatPool.refresh();
                            }
                        } catch (Exception e) {
                            JMSHeartBeat.LOGGER.error(e);
                        }

                        LogManager.info("Finished refreshing the heartbeat pool for " + JMSHeartBeat.this.jndiUrl);
                        connDistribution = NFMessagingManager.getJMSInstance().getConnDistribution(JMSHeartBeat.this.producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
                        postRefreshConnSize = connDistribution.size();
                        JMSHeartBeat.LOGGER.info("Pre refresh conn size for " + JMSHeartBeat.this.jndiUrl + " : " + preRefreshConnSize);
                        JMSHeartBeat.LOGGER.info("Post refresh conn size for " + JMSHeartBeat.this.jndiUrl + " : " + postRefreshConnSize);
                        // Rebalances only when the refresh gained connections: 2 before and 3
                        // after refreshes everything, but 2 and 2 does not. Going from 0 to any
                        // count also qualifies.
                        if(postRefreshConnSize > preRefreshConnSize || preRefreshConnSize == 0 && postRefreshConnSize > 0) {
                            JMSHeartBeat.LOGGER.info("REFRESHING CONSUMERS");
                            JMSHeartBeat.this.reBalanceConsumers();
                            JMSHeartBeat.LOGGER.info("REFRESHING PRODUCERS");
                            JMSHeartBeat.this.reBalanceProducers();
                        }
                    }
                }
            } catch (Throwable e) {
                JMSHeartBeat.LOGGER.error("Rebalancing did not work due to :", e);
            }

        }
    }
}
