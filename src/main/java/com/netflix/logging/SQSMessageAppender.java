/*
 * Variant of the message appender that sends events through an SQSDestinationDispatcher and
 * enables itself from SQS settings, not the message bus settings.
 */
package com.netflix.logging;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.messaging.MessageDestinationDispatcher;
import com.netflix.logging.messaging.SQSDestinationDispatcher;
import com.netflix.platform.core.PlatformManager;

public class SQSMessageAppender extends NFMessageAppender {
    @Override
    protected MessageDestinationDispatcher getDispatcher() {
        if (messageDestinationDispatcher == null) {
            messageDestinationDispatcher = new SQSDestinationDispatcher();
        }
        return messageDestinationDispatcher;
    }

    @Override
    public boolean isMessagebusEnabled() {
        boolean isMessagebusEnabled = true;
        try {
            isMessagebusEnabled = NetflixConfiguration.getInstance().getBoolean("netflix.logging.sqs", true) && PlatformManager.getInstance().getComponentInitializedList().contains(PlatformManager.COMPONENT_SQS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return isMessagebusEnabled;
    }
}
