package com.netflix.messaging;

import com.netflix.sysutil.Throttler;

import javax.jms.Connection;

/**
 * Carries the durable subscription identity that SessionFactory uses for durable topic consumers.
 */
class TopicHandle extends ESBHandle
{
	protected boolean isDurableSubscriber = false;
	protected String durableSubName = null;
	protected String clientID = null; 

	TopicHandle(String filterName, String systemName,
		     boolean isPrimary, MonitorData monitorData,
                     Throttler throttler, ESBFactory parentFactory,
                     String dest, long waitToMarkConnBroken,
                     long reconnectTime, boolean isSSLDefined,
                     String sslQ, String alarmSuffix, int batchSize,
                     int batchWaitTime, NFMessagingPreferences preferences,
                     String connectName, boolean isDurableSubscriber, 
                     String durableSubName, String clientID)
	{
		super(filterName, systemName, isPrimary, monitorData, throttler, dest,
                      waitToMarkConnBroken, reconnectTime, isSSLDefined, sslQ, alarmSuffix,
                      batchSize, batchWaitTime, preferences, connectName);
		
		this.isDurableSubscriber = isDurableSubscriber;
		this.durableSubName = durableSubName;
		this.clientID = clientID; 
	}
	
	/**
	 * Sets the client ID on the connection for durable subscribers.
	 * @return Connection
	 */
	protected Connection createConnection(boolean multiplexedOnThisSystem) throws Exception 
	{
		Connection conn = super.createConnection(multiplexedOnThisSystem);
		// JMS requires the client ID to be set before the connection is used for anything else. A
		// durable subscription is identified by client ID plus durableSubName.
		if(isDurableSubscriber)
			conn.setClientID(clientID);
		
		return conn;
	}
}
