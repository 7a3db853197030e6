/*
 * Implements the storage and archive-trimming parts of Publisher and leaves announce to
 * subclasses. upload writes the entry to the repository picked by the pointer's repository type,
 * then purges older stored entries for the topic. publish runs upload and then announce, in that
 * order. purgeArchive trims both stored data and announce-log entries for a topic. Each operation
 * is timed by a tracer that is stopped in a finally block, so it is logged even when the call
 * fails.
 */
package com.netflix.hermes.publisher;

import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.PublishException;
import com.netflix.hermes.repository.AnnounceLogStore;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.hermes.repository.RepositoryUtil;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

public abstract class AbstractPublisher implements Publisher {
    private static final ILog LOGGER = LogManager.getLogger(AbstractPublisher.class);
    private static final String TRACER_PREFIX = "Hermes: AbstractPublisher: ";

    /**
     * Protected so that a subclass's announce can write and purge announce-log entries through the
     * same store that purgeArchive uses.
     */
    protected final AnnounceLogStore announceLogStore;
    private final RepositoryFactory repoFactory;
    private final RepositoryUtil repoUtil;

    protected AbstractPublisher(AnnounceLogStore announceLogStore,
                                RepositoryFactory repoFactory, RepositoryUtil repoUtil) {
        this.announceLogStore = announceLogStore;
        this.repoFactory = repoFactory;
        this.repoUtil = repoUtil;
    }

    @Override
    public void upload(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "upload");

        try {
            LOGGER.infof("uploading data to: %s", dataPointer);
            repoFactory.getRepository(dataPointer.getRepositoryType()).put(dataPointer, dataEntry);
            LOGGER.infof("uploaded data to: %s", dataPointer);

            // A failed purge is only logged, so a successful put is never reported as a failed
            // upload; catching Throwable means even Errors from the purge are swallowed here.
            try {
                repoUtil.purgeDataEntries(dataPointer.getTopic(), purgePolicy);
            } catch (Throwable throwable) {
                LOGGER.error("failed to purge archive versions", throwable);
            }
        } catch (Exception e) {
            // Covers a failed repository lookup or put; the cause is kept inside the
            // PublishException.
            throw new PublishException("failed to upload data", e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    @Override
    public void publish(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException {
        upload(dataPointer, dataEntry, purgePolicy);
        // announce is reached only if upload returned normally, so a failed upload is never
        // announced.
        announce(dataPointer, purgePolicy);
    }

    @Override
    public void purgeArchive(String topic, PurgePolicy purgePolicy) throws PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "purgeArchive: " + topic);

        try {
            // Data entries are purged before announce entries; if this call throws, announce
            // entries for the topic are left untouched.
            repoUtil.purgeDataEntries(topic, purgePolicy);
            announceLogStore.purgeAnnounceEntries(topic, purgePolicy);
        } catch (Exception e) {
            throw new PublishException(String.format("failed to purge data: %s", topic), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }
}
