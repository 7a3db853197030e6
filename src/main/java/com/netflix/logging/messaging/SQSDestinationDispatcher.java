/*
 * Starts the messaging manager for the logging component as the parent does, but leaves out the
 * parent's heartbeat registration.
 */
package com.netflix.logging.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.messaging.NFMessagingManager;

import java.util.Properties;

public class SQSDestinationDispatcher extends MessageDestinationDispatcher {

	private static final ILog LOGGER = LogManager.getLogger(SQSDestinationDispatcher.class);
	@Override
	protected void startMessagingComponent(Properties messagingProperties) {
		LOGGER.info("Starting Message Destination Dispatcher");
		// With no JMSHeartBeatManager.register call here, this code subscribes to no up/down
		// notifications.
		NFMessagingManager.start(MessageDestinationDispatcher.LOGGING_COMPONENT, messagingProperties);
	}
}
