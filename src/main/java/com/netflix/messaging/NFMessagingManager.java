package com.netflix.messaging;

import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.platform.core.PlatformManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Message;

/**
 * Main class for doing session creation, destination creation, consumer registration,
 * sending messages, flush or stopping producers/consumers etc.
 *
 */
public final class NFMessagingManager {

    private static final ILog LOGGER = LogManager.getLogger(NFMessagingManager.class);

    /**
     * Chosen once when the class loads. If initManager throws, class initialization fails and the
     * class cannot be used afterwards.
     */
    private static IMessagingManager manager = initManager();
    /**
     * Second manager for destinations whose producer's implementation type differs from the
     * datacenter. It is created in start when cloud is configured, or lazily in getManager.
     */
    private static volatile IMessagingManager other;

    public static final int MSG_DEL_MODE_PERSISTENT = 1;
    public static final int MSG_DEL_MODE_NON_PERSISTENT = 2;

    protected static final String TRACER_PREFIX = "NFMessaging: ";
    // Success or failure return values.
    protected static final Integer RETURN_VAL_FAILURE = -1; // Failure is negative.
    protected static final Integer RETURN_VAL_SUCCESS = 0;  // Success is zero.

    /**
     * Starts with the properties of nfmessaging.properties in the directory named by the system
     * property netflix.messaging.home; with that property unset there are none, and the start fails.
     */
    @Deprecated
    public static void start(String componentName) throws NFMessagingException {
        Properties props = loadHomeProperties();
        try {
            // A program of its own starts the platform from the same settings (the components of
            // netflix.platform.components, MESSAGING among them); a started platform is left as it is.
            NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
        } catch (NFLibraryException e) {
            throw new NFMessagingException(e);
        }
        // No startup hook or statistics.
        start(null, null, componentName, props);
    }

    private static Properties loadHomeProperties() throws NFMessagingException {
        String home = System.getProperty(NFMessagingPreferences.PROP_HOME);
        if (home == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(new File(home, "nfmessaging.properties"));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new NFMessagingException(e);
        }
        return props;
    }

    private static IMessagingManager initManager() {
        try {
            // The cloud datacenter uses SQS; every other datacenter uses JMS.
            if (NetflixConfiguration.DatacenterEnum.cloud.equals(NetflixConfiguration.getDatacenterEnum())) {
                LOGGER.info("IT IS CLOUD!!!!!");
                return new SQSAdapter();
            } else {
                LOGGER.info("IT IS DC!!!!!");
                return new JMSManager();
            }
        } catch (Exception e) {
           // Wrapped so that callers only need to handle the unchecked NFMessagingException.
           throw new NFMessagingException(e);
        }
    }

    /**
     * Connects to the data store.
     * <p>
     * In order to start NF Messaging, we need a component that is registered and a
     * set of properties that NF Messaging understands. See
     * <code>nfmessaging.properties</code>. At the time
     * of startup, the startup needs to know the name of the producer and consumer.
     * </p>
     * @param componentName   the component that needs start the NF Messaging Library.
     * @param propsOverride properties to override in nfmessaging.properties
     * @throws NFMessagingException
     */
    public static void start(String componentName, Properties propsOverride) throws NFMessagingException {
        // Same as the four-argument start with no startup hook and no statistics.
        start(null, null, componentName, propsOverride);
    }

    /**
     * Starts NF Messaging.
     * @param envHook prepare to create connection to data store
     * @param componentName the component that needs start the NF Messaging Library.
     * @throws NFMessagingException
     */
    @Deprecated
    public static void start(INFMessagingStartup envHook, String componentName) throws NFMessagingException {
        // The statistics and property overrides are passed as null.
        start(envHook, null, componentName, null);
    }

    @Deprecated
    public static void start(INFMessagingStartup envHook, IStatistics stats, String componentName) throws NFMessagingException {
        start(envHook, stats, componentName, null);
    }

    /**
     * Starts the manager and, if the cloud implementation type is configured, also sets up an SQS manager.
     */
    public static void start(INFMessagingStartup envHook, IStatistics stats, String componentName, Properties propsOverride) throws NFMessagingException {
        try {
            // The primary manager must start before its implementation types are read on the next
            // line.
            manager.start(envHook, stats, componentName, propsOverride);
            // The cast assumes the manager is an ANFMessagingManager; a ClassCastException is
            // caught below and wrapped. Each successful start with cloud configured replaces other
            // with a new SQSAdapter.
            if (((ANFMessagingManager) manager).getImplementationTypes().contains(NetflixConfiguration.DatacenterEnum.cloud.toString())) {
                other = new SQSAdapter();
            }
        } catch (Exception e) {
           // Every failure, including an NFMessagingException from manager.start, is wrapped once
           // more; the new exception's message is the inner one's message.
           throw new NFMessagingException(e);
        }

    }

    /**
     * Set monitor name.
     *
     * @param name the name
     */
    public static void setMonitorName (String name) {
        if (hasManager ()) {
            // Applies only to the primary manager, never to other.
            manager.setMonitorName(name);
        }
    }

    /**
     * Shutdown NF Messaging.
     *
     * @throws NFMessagingException exception
     */
    public static void stop() throws NFMessagingException {
        if (manager != null) {
            // Stops only the primary manager; the SQS manager held in other is not stopped here.
            // It holds no connection or thread of its own (the SQS service is shared), and its
            // stop would kill the static producers and consumers again.
            manager.stop();
        }
    }

    /**
     * Stop.
     *
     * @param componentName name
     * @throws NFMessagingException exception
     */
    public static void stop(String componentName) throws NFMessagingException {
        if (manager != null) {
            manager.stop(componentName);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Message sending related functions - start                             //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Add Serializable message to be routed to the given destination for processing.
     *
     * @param destinationName destination
     * @param message message
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     * @see NFMessagingManager#sendMessage(String, INFMessageWriter, boolean)
     */
    public static void sendMessage(String destinationName, Serializable message) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            // This overload always sends persistently.
            getManager(destinationName).sendMessage(destinationName, message, true);
        }
    }

    /**
     * Add message via {@link INFMessageWriter}.
     * <p>
     * By creating a {@link INFMessageWriter}, clients can avoid
     * supplying NF Messaging handles to <code>Message</code> objects.
     *
     * @param destinationName destination
     * @param writer writer of the message
     * @param persistent whether the message is persistent
     */
    public static void sendMessage(String destinationName, INFMessageWriter writer, boolean persistent) {
        if (hasManager()) {
            // Every send picks its manager from the destination name through getManager, so one
            // application can send to JMS and SQS destinations.
            getManager(destinationName).sendMessage(destinationName, writer, persistent);
        }
    }

    /**
     * Add message to be routed to the given destination for processing, either persistent or non-persistent; in order to support JMS persistence.
     *
     * @param destinationName destination
     * @param message message
     * @param persistent whether message should be stored on SAN and survive a crash or kept in memory
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     */
    protected static void sendMessage(String destinationName, Serializable message, boolean persistent) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            getManager(destinationName).sendMessage(destinationName, message, persistent);
        }
    }

    /**
     * Add message to be routed to the given destination for processing, either persistent or non-persistent; in order to support JMS persistence.
     *
     * @param destinationName destination
     * @param message the JMS message
     * @param persistent whether message should be stored on SAN and survive a crash or kept in memory
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     */
    protected static void sendMessage(String destinationName, Message message, boolean persistent) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            getManager(destinationName).sendMessage(destinationName, message, persistent);
        }
    }

    /**
     * Add message to be routed to the given destination for processing, never storing it on SAN in case of JMS; to be used only if message does not really require persistence.
     *
     * @param destinationName destination
     * @param message message
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     */
    public static void sendNonPersistentMessage(String destinationName, Serializable message) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            // Non-persistent: under JMS the message is kept in memory only and is not expected to
            // survive a crash.
            getManager(destinationName).sendNonPersistentMessage(destinationName, message);
        }
    }

    /**
     * Add messages to be routed to the given destination for processing; this is similar to {@link #sendMessage(String, Serializable)} but with an array of objects instead.
     *
     * @param destinationName destination
     * @param messages list of message to be sent
     * @param deliveryMode whether messages should be persistent ({@link NFMessagingManager#MSG_DEL_MODE_PERSISTENT}) or non-persistent ({@link NFMessagingManager#MSG_DEL_MODE_NON_PERSISTENT}
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     */
    public static void sendMessages(String destinationName, ArrayList<Serializable> messages, int deliveryMode) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            // deliveryMode is passed through unchecked; expected values are
            // MSG_DEL_MODE_PERSISTENT (1) or MSG_DEL_MODE_NON_PERSISTENT (2).
            getManager(destinationName).sendMessages(destinationName, messages, deliveryMode);
        }
    }

    /**
     * Add a batch of string messages to be routed to the given destination for processing.
     *
     * @param destinationName destination
     * @param messages list of message to be sent
     * @param deliveryMode whether messages should be persistent ({@link NFMessagingManager#MSG_DEL_MODE_PERSISTENT}) or non-persistent ({@link NFMessagingManager#MSG_DEL_MODE_NON_PERSISTENT}
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     */
    public static void sendMessageBatch(String destinationName, List<String> messages, int deliveryMode) throws NFProducerException, NFMsgNetworkException {
        if (hasManager()) {
            getManager(destinationName).sendMessageBatch(destinationName, messages, deliveryMode);
        }
    }

    /**
     * 
     * Add messages to be routed to the given destination for processing.
     * 
     * @param destinationName Clients will use this to identify
     *                        the destination where the messages will be
     *                        delivered to.
     * @param writer Instead of having to process an array of objects to know where to send the messages,
     *               this becomes sending a writer instead. The writer takes the responsibility of knowing
     *               where the messages should go.
     * @param deliveryMode Whether messages should be persistent ({@link NFMessagingManager#MSG_DEL_MODE_PERSISTENT}) or
     *               non-persistent ({@link NFMessagingManager#MSG_DEL_MODE_NON_PERSISTENT}
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     * @see NFMessagingManager#sendMessage(String, INFMessageWriter, boolean)
     */
    public static void sendMessages(String destinationName, INFBatchMessageWriter writer, int deliveryMode) throws NFProducerException, NFMsgNetworkException, Exception {
        if (hasManager()) {
            getManager(destinationName).sendMessages(destinationName, writer, deliveryMode);
        }
    }

    /**
     * Add messages to be routed to the given destination for processing.
     *
     * @param destinationName - Clients will use this name in order to route messages to the correct
     *                        destination.
     * @param annotatableList - List of the {@link Annotatable} objects to be sent on the wire.
     * @param deliveryMode - The delivery mode: persistent or not.
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     * @throws Exception
     * @see NFMessagingManager#sendMessage(String, Annotatable, int)
     */
    public static void sendMessages(String destinationName, List<Annotatable> annotatableList, int deliveryMode) throws NFProducerException, NFMsgNetworkException, Exception {
        if (hasManager()) {
            getManager(destinationName).sendMessages(destinationName, annotatableList, deliveryMode);
        }
    }

    /**
     * Add messages to be routed to the given destination for processing.
     * @param destinationName - Clients will use this name in order to route messages to the correct
     *                        destination.
     * @param annotatable - The {@link Annotatable} object to be sent on the wire.
     * @param deliveryMode - The delivery mode: persistent or not.
     * @throws NFProducerException
     * @throws NFMsgNetworkException
     * @throws Exception
     */
    public static void sendMessage(String destinationName, Annotatable annotatable, int deliveryMode) throws NFProducerException, NFMsgNetworkException, Exception {
        if (hasManager()) {
            getManager(destinationName).sendMessage(destinationName, annotatable, deliveryMode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Message sending related functions - end                               //
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // Monitoring related functions - start                                  //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get to the monitor to extract status of producers, consumers and other componentDestinations in question.
     *
     * @return monitor
     */
    public static Monitor getMonitor() {
        if (hasManager()) {
            // Monitoring, status and properties always come from the primary manager, even for
            // destinations routed to other.
            return manager.getMonitor();
        }
        return null;
    }
    /**
     * Checks if NFMessaging is up and running.
     *
     * @return true if NF Messaging is running
     *
     */
    public static boolean isRunning() {
        if (hasManager()) {
            return manager.isRunning();
        }

        return false;
    }

    /**
     * Checks whether NF Messaging has been started.
     * @return true if started, false otherwise
     */
    public static boolean isStarted() {
        if (hasManager()) {
            return manager.isStarted();
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    // Monitoring related functions - end                                   //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Get a copy of all the properties used currently by nf-messaging. This is a modifiable object.
     *
     * @return properties properties used by nfmessaging.
     */
    public static Properties getProperties() {
        if (hasManager()) {
            // Returns a new Properties object, so changes made by the caller do not reach the
            // manager's own properties.
            Properties properties = new Properties();
            properties.putAll(manager.getProperties());
            return properties;
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Messaging operations related functions - Consumer start                //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Pause upstream consumer listening to a destination.
     *
     * @param consumerName nameConsumer
     */
    public static void pauseConsumer(String consumerName) {
        if (hasManager()) {
            // Consumer and producer controls go only to the primary manager.
            manager.pauseConsumer(consumerName);
        }
    }

    /**
     * Method resumes a paused consumer so it starts consuming messages again.
     *
     * @param consumerName nameConsumer
     */
    public static void resumeConsumer(String consumerName) {
        if (hasManager()) {
            manager.resumeConsumer(consumerName);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Messaging operations related functions - Consumer end                  //
    ////////////////////////////////////////////////////////////////////////////
    // Messaging operations related functions - Producer start                //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Pause a producer.
     *
     * @param producerName nameProducer
     */
    public static void pauseProducer(String producerName) {
        if (hasManager()) {
            manager.pauseProducer(producerName);
        }
    }

    /**
     * Resuming of a producer that was earlier paused.
     *
     * @param producerName nameProducer
     */
    public static void resumeProducer(String producerName) {
        if (hasManager()) {
            manager.resumeProducer(producerName);
        }
    }


    /**
     * Check if messaging is enabled/started.
     *
     * @return true if messaging has been started
     */
    private static boolean hasManager() {

        if (null == manager) {
            // Logs a warning on every call while there is no manager, and callers then skip the
            // operation without an error.
            LOGGER.warn("NFMessagingManager is not running");
            return false;
        }

        return true;
    }

    /*
     * Returns the current manager if it is a JMSManager, otherwise a new JMSManager.
     */
    static JMSManager getJMSInstance() {
        // When the primary manager is not a JMSManager, each call builds a new instance, so state
        // is not shared between calls.
        if (manager instanceof JMSManager) {
            return (JMSManager) manager;
        } else {
            return new JMSManager();
        }
    }

    public static boolean isComponentExist(Properties properties) {
        return ANFMessagingManager.isComponentExist(properties);
    }

    static IMessagingManager getManager(String destinationName) {
        // Routing rule: a destination uses the primary manager when its producer's implementation
        // type matches the datacenter name, ignoring case; otherwise it goes to other.
        String producerName = NFMessagingPreferences.getProducerName(destinationName);
        if (NFMessagingPreferences.getImplementationType(producerName).equalsIgnoreCase(NFMessagingPreferences.getDatacenter())) {
            return manager;
        }
        try {
            if (other == null) {
                synchronized (NFMessagingManager.class) {
                    if (other == null) {
                        other = new SQSAdapter();
                    }
                }
            }
        } catch (Throwable e) {
                // A failed construction leaves other null, so the next call tries again.
                throw new RuntimeException("Cannot initialize SQS:", e);
        }
        return other;

    }
}
