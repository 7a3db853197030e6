/*
 * Specializes ESBHandle for queues through two package-private constructors that hand their
 * arguments on to the matching ESBHandle constructors.
 */
package com.netflix.messaging;

import com.netflix.sysutil.Throttler;

class QueueHandle extends ESBHandle{

    /**
     * The form taking a throttler, error queue name, batch size and batch fill wait time.
     */
    QueueHandle(String componentName, String name, boolean isMultiplexed, MonitorData monitorData, Throttler throttler, ESBFactory factory, String destinationName, long waitTimeToMarkConnBroken, long reconnectTimeInterval, boolean isSecure, String className, String errorQueueName, int batchSize, int batchFillWaitTime, NFMessagingPreferences preferences, String logicalName) {

       super(componentName, name, isMultiplexed, monitorData, throttler, destinationName, waitTimeToMarkConnBroken, reconnectTimeInterval, isSecure, className, errorQueueName, batchSize, batchFillWaitTime, preferences, logicalName);
    }

    /**
     * The form taking a delivery mode in place of throttling and batch settings.
     */
    QueueHandle(String componentName, String name, boolean isMultiplexed, MonitorData monitorData, String deliveryMode, ESBFactory factory, String destinationName, long waitTimeToMarkConnBroken, long reconnectTimeInterval, boolean isSecure, NFMessagingPreferences preferences, String logicalName) {

           super(componentName, name, isMultiplexed, monitorData, deliveryMode, destinationName, waitTimeToMarkConnBroken, reconnectTimeInterval, isSecure, preferences, logicalName);
    }

}
