package com.netflix.messaging;

import com.netflix.logging.annotations.Annotatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Message;

/**
 * Interface describing a messaging manager.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public interface IMessagingManager {

    /**
     * Start the messaging manager.
     */
    void start(INFMessagingStartup startup, IStatistics stats, String componentName, Properties props) throws NFMessagingException;

    /**
     * Initialize the SAF manager.
     */
    void initSAFManager();

    /**
     * Set the monitor name that we are using.
     * @param name
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void setMonitorName(String name);

    /**
     * Stop the MessagingManager
     */
    void stop() throws NFMessagingException;

    /**
     * Stop the given component of the MessagingManager.
     *
     * @param componentName
     */
    void stop(String componentName) throws NFMessagingException;

    /**
     * Send a message to a given destination.
     *
     * @param destination  - String
     * @param message      - Serializable
     * @param persistent - boolean
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessage(String destination, Serializable message, boolean persistent);

    /**
     * Send a message to a given destination.
     *
     * @param destination String
     * @param writer      INFMessageWriter
     * @param persistent boolean
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessage(String destination, INFMessageWriter writer, boolean persistent);

    /**
     * Send a JMS message directly to a given destination.
     *
     * @param destination String
     * @param message     Message JMS Message to send
     * @param persistent boolean
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessage(String destination, Message message, boolean persistent);

    /**
     * Sends a message without keeping it on local disk.
     *
     * @param destination  String
     * @param msgObj Object
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendNonPersistentMessage(String destination, Serializable msgObj) throws NFProducerException, NFMsgNetworkException;

    /**
     * Sends a List of messages to the specified destination.
     *
     * @param destination  String
     * @param messages     ArrayList
     * @param deliveryMode int
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessages(String destination, ArrayList<Serializable> messages, int deliveryMode) throws NFProducerException, NFMsgNetworkException;

    /**
     * Sends a list of messages that are already batched.
     *
     * @param destination The destination to which the message needs to be sent.
     * @param msgList     The List of messages Sent As Strings.
     * @param deliveryMode  Delivery mode value
     */
    @SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
    void sendMessageBatch(String destination, List<String> msgList, int deliveryMode) throws NFProducerException, NFMsgNetworkException;

    /**
     * Sends multiple messages to the given destination, using the given writer.
     *
     * @param destination  String
     * @param writer       INFBatchMessageWriter
     * @param deliveryMode  int
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessages(String destination, INFBatchMessageWriter writer, int deliveryMode) throws NFProducerException, NFMsgNetworkException, Exception;

    /**
     * Sends multiple messages to a given destination, queue or topic.
     *
     * @param destination   Name of the destination queue or topic
     * @param itemsToSend   List of annotateable items to be sent
     * @param deliveryMode   Message delivery mode
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessages(String destination, List<Annotatable> itemsToSend, int deliveryMode);

    /**
     * Sends a Single Annotateable Message to the given destination(queue or topic).
     *
     * @param destination The destination to which the message needs to be sent.
     * @param object      The Annotateable object that needs to be serialized for JMS.
     * @param deliveryMode  Delivery mode value
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void sendMessage(String destination, Annotatable object, int deliveryMode);

    /**
     * Get the monitor of this manager.
     *
     * @return Monitor
     */
    Monitor getMonitor();

    /**
     * Returns whether or not the MessageManager is running.
     *
     * @return boolean
     */
    @SuppressWarnings({"UnusedDeclaration"})
    boolean isRunning();

    /**
     * Returns whether or not the MessageManager has been started.
     *
     * @return boolean
     */
    @SuppressWarnings({"UnusedDeclaration"})
    boolean isStarted();

    /**
     * Returns the properties for this MessageManager instance.
     *
     * @return Properties props for this MessagingManager
     */
    @SuppressWarnings({"UnusedDeclaration"})
    Properties getProperties();

    /**
     * Pause the consumer so that it no longer processes messages.
     *
     * @param consumer String
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void pauseConsumer(String consumer);

    /**
     * Resume the consumer so that it now processes the messages.
     *
     * @param consumer String
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void resumeConsumer(String consumer);

    /**
     * Pause the producer so that it no longer sends messages.
     *
     * @param producer String
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void pauseProducer(String producer);

    /**
     * Resume the producer so that it now sends messages.
     *
     * @param producer String
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void resumeProducer(String producer);

    /**
     * Enumeration to indicate whether to deal in producer names or destination names.
     */
    public enum DestinationType {
        /**
         * Selects whether a given name refers to a producer or to a destination queue or topic.
         */
        PRODUCER_NAME,
        DESTINATION_NAME
    }
}
