package com.netflix.messaging;

/**
 * JMX getter setters for NF-Messaging
 *
 */
public interface MonitorMBean {
    
    
    /**
     * Standard JMX MBean interface: a class named Monitor implementing it is exposed under these
     * names, getters become read-only attributes and every other method an operation.
     */
    public String getProducerData();

    /** Monitors states of registered consumers.
     */
    public String getConsumerData();

    
    /** Pause/Stop a consumer with the given name.
     *
     * @param consumerName
     */
    public void pauseConsumer(String consumerName);


    /** Resume a paused consumer so it can start consuming messages again.
     *
     * @param consumerName
     */
    public void resumeConsumer(String consumerName);

    /** Sets the consumer speed(messages per minute)
     *
     * @param consumerName
     * @param speed
     */
    public void setConsumerSpeed(String consumerName, int speed);

    /** Removes any limit on the consumer so it starts receiving all msgs from destination as fast as possible.
     *
     * @param consumerName
     */
    public void stopThrottle(String consumerName);


    /** Unregister the consumer so it is not available for use anymore.
     *
     * @param consumerName
     */
    public void killConsumer(String consumerName);
    
    /** Unregister all created consumers   
    */
    public void killAllConsumers();
    
    /** Sets batch size for the consumer.
     *
     * @param consumerName
     * @param batchSize 
     */
    public void setConsumerBatchSize(String consumerName, int batchSize);
   
    /**
     * Takes the consumer name first, like the other per-consumer operations.
     */
    public void setNumConsumerCallables(String consumerName, int numCallables);
    
    /**
     * Pause the producer, queues will start buffering messages.
     *
     * @param producerName name of the producer that needs to be paused.
     */
    public void pauseProducer(String producerName);

    /**
     * Resume a producer.
     *
     * @param producerName
     */
    public void resumeProducer(String producerName);

    /**
     * Flush all the messages that are received by the producers so far
     * @param producerName
     */
    public void flushProducers(String producerName);
    
    /**
     * Flush all the messages that are received by the Consumer so far
     * @param consumerName
     */
    public void flushConsumers(String consumerName);

    /**
     * Shutdown all the consumers that are registered currently and invalidate
     * them. After they are shutdown, all messages currently being processed will
     * complete, NF-Messaging won't take anymore messages, you will not be able to
     * resume these consumers in the future and will have to create new ones.
     *
     * @param name
     */
    public void flushAll(String name);

    /**
     * These counts take no name argument, so each reports one value for the whole messaging
     * instance.
     */
    public int getMessageBatcherSize();

    public int getSafErrorCount();

    public int getPersistentErrorCount();

    public int getNonPersistentCount();

    public int getSAFMessageCount();
    
    /**
     * Returns the status of a JMS Server.
     * @param serverName Weblogic JMS server name.
     * @return true if JMS server is listening on the port and is accepting new connections.
     */
    public boolean isJMSServerUp(String serverName);
}
