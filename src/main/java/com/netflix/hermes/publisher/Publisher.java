/*
 * The contract for storing data entries, announcing the stored pointer, doing both in one publish
 * call, and trimming a topic's archived versions according to a PurgePolicy.
 */
package com.netflix.hermes.publisher;

import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.PublishException;

public interface Publisher {
    void upload(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException;
    /**
     * Takes only the pointer, so the entry must already have been stored, for example by upload.
     */
    void announce(DataPointer dataPointer, PurgePolicy purgePolicy) throws PublishException;
    void publish(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException;
    void purgeArchive(String topic, PurgePolicy purgePolicy) throws PublishException;
}
