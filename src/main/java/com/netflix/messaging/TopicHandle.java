/*
 * Handle variant that carries durable-subscription settings. SessionFactory reads the subscription
 * name when it creates a durable subscriber. When the durable flag is set, every connection this
 * handle opens has the client ID stamped on it before it is returned.
 */
package com.netflix.messaging;

import com.netflix.sysutil.Throttler;

import javax.jms.Connection;

class TopicHandle extends ESBHandle
{
	protected boolean isDurableSubscriber = false;
	protected String durableSubName = null;
	protected String clientID = null; 

	/**
	 * The last three arguments are stored here, and the shared ones go to ESBHandle.
	 */
	TopicHandle(String componentName, String name,
		     boolean isMultiplexed, MonitorData monitorData,
                     Throttler throttler, ESBFactory factory,
                     String destinationName, long waitTimeToMarkConnBroken,
                     long reconnectTimeInterval, boolean isSecure,
                     String className, String errorQueueName, int batchSize,
                     int batchFillWaitTime, NFMessagingPreferences preferences,
                     String logicalName, boolean isDurableSubscriber, 
                     String durableSubName, String clientID)
	{
		super(componentName, name, isMultiplexed, monitorData, throttler, destinationName,
                      waitTimeToMarkConnBroken, reconnectTimeInterval, isSecure, className, errorQueueName,
                      batchSize, batchFillWaitTime, preferences, logicalName);
		
		this.isDurableSubscriber = isDurableSubscriber;
		this.durableSubName = durableSubName;
		this.clientID = clientID; 
	}
	
	/**
	 * Sets the client ID on the connection for durable subscribers.
	 * @return Connection
	 */
	protected Connection createConnection(boolean asynchronous) throws Exception 
	{
		// JMS requires a client ID for durable subscriptions and allows it to be set only right
		// after the connection is created, before any other use. That is why it is set here,
		// before the connection is handed back.
		Connection conn = super.createConnection(asynchronous);
		if(isDurableSubscriber)
			conn.setClientID(clientID);
		
		return conn;
	}
}
