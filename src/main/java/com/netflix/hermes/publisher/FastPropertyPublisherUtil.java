/*
 * A static facade that forwards each call to the library-mode FastPropertyPublisherHelper
 * singleton. Because getInstance checks the lifecycle mode, every method here throws
 * IllegalStateException unless the process runs in NFLIBRARY mode. Arguments, return values and
 * exceptions pass through unchanged, so callers get the same behaviour as calling the helper
 * directly.
 */
package com.netflix.hermes.publisher;

import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.ClockDriftException;
import com.netflix.hermes.exception.PublishException;
import com.netflix.hermes.platformserviceclient.Property;

import java.util.concurrent.TimeoutException;

public final class FastPropertyPublisherUtil {
    public static void publish(String topic, DataEntry dataEntry, PurgePolicy purgePolicy, final Property prop)
            throws PublishException {
        FastPropertyPublisherHelper.getInstance().publish(topic, dataEntry, purgePolicy, prop);
    }
    
    public static void publish(String topic, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException {
        FastPropertyPublisherHelper.getInstance().publish(topic, dataEntry, purgePolicy);
    }
    
    /**
     * Returns the timestamp version that was set on the pointer and published under the topic
     * lock.
     */
    public static String synchronizedPublish(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy,
            long lockWaitTimeMs) throws ClockDriftException, TimeoutException, PublishException {
        return FastPropertyPublisherHelper.getInstance().
               synchronizedPublish(dataPointer, dataEntry, purgePolicy, lockWaitTimeMs);
    }
    
    /**
     * Passes the content-deletion flag through to the helper unchanged.
     */
    public static void removeTopic(String topic, boolean skipContentDeletion) throws PublishException {
        FastPropertyPublisherHelper.getInstance().
               removeTopic(topic, skipContentDeletion);
    }
}
