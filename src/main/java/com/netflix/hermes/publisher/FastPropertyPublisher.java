/*
 * Announces a stored data pointer by first writing an announce-log record and then setting a
 * platform property whose value is the pointer's string form. The property is created if updating
 * it reports that it does not exist. The two-argument announce builds the property itself, while
 * the overloads let a caller supply one. The log is written before the property is changed, so a
 * failed property call can leave a log record for a version that was never announced through the
 * property.
 */
package com.netflix.hermes.publisher;

import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.HermesLibrary;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.PublishException;
import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.platformserviceclient.Property;
import com.netflix.hermes.repository.AnnounceLogStore;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.hermes.repository.RepositoryUtil;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;

import org.codehaus.jettison.json.JSONObject;

@FineGrainedLazySingleton
public class FastPropertyPublisher extends AbstractPublisher {
    private static final ILog LOGGER = LogManager.getLogger(FastPropertyPublisher.class);
    private static final String TRACER_PREFIX = "Hermes: FastPropertyPublisher: ";
    final PlatformServiceClient platformServiceClient;

    /**
     * Used outside dependency injection: it builds its own AnnounceLogStore and takes the shared
     * factory, repository util and platform client instances.
     */
    public FastPropertyPublisher() {
        super(new AnnounceLogStore(), RepositoryFactory.getInstance(), RepositoryUtil.getInstance());
        platformServiceClient = PlatformServiceClient.getInstance();
    }

    @Inject
    public FastPropertyPublisher(HermesLibrary hermesLib,
                                 AnnounceLogStore annouceLogStore, RepositoryFactory repoFactory,
                                 RepositoryUtil repoUtil, PlatformServiceClient pc) {
        super(annouceLogStore, repoFactory, repoUtil);
        platformServiceClient = pc;
    }

    @Override
    public void announce(DataPointer dataPointer, PurgePolicy purgePolicy) throws PublishException {
        final Property prop = new Property();
        // For topic "movies" the key is "hermesns.movies", scoped to the current environment.
        prop.setKey("hermesns." + dataPointer.getTopic());
        prop.setEnv(NetflixConfiguration.getEnvironment());
        announce(dataPointer, purgePolicy, prop);
    }

    /**
     * The given Property is changed in place: its value becomes the pointer string, and updatedBy,
     * sourceOfUpdate and cmcTicket get defaults only when they are null, so values the caller set
     * are kept.
     */
    public void announce(DataPointer dataPointer, PurgePolicy purgePolicy, final Property prop)
            throws PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "announce");

        try {
            JSONObject announceLogJson = new JSONObject();
            // The record pairs the property's composite key with the pointer as JSON, and it is
            // stored under the pointer's topic and version.
            announceLogJson.put("announceKey", prop.getCompositeKey());
            announceLogJson.put("announceValue", dataPointer.toJSONObject());
            announceLogStore.writeAnnounceLog(dataPointer.getTopic(), dataPointer.getVersion(), announceLogJson.toString());

            prop.setValue(dataPointer.toString());
            if (prop.getUpdatedBy() == null) {
                prop.setUpdatedBy("hermes");
            }

            if (prop.getSourceOfUpdate() == null) {
                prop.setSourceOfUpdate("hermes");
            }

            if (prop.getCmcTicket() == null) {
                prop.setCmcTicket("CMChermes");
            }

            // An update is tried first, and EntityNotFoundException is taken to mean that the
            // property is missing; any other failure goes to the outer catch and becomes a
            // PublishException.
            try {
                platformServiceClient.updateProperty(prop);
            } catch (EntityNotFoundException e) {
                LOGGER.info("property doesnot exist, create new property");
                platformServiceClient.createProperty(prop);
            }

            // A failed log purge is only logged, so the announcement still counts as done.
            try {
                announceLogStore.purgeAnnounceEntries(dataPointer.getTopic(), purgePolicy);
            } catch (Throwable throwable) {
                LOGGER.error("failed to purge archive versions", throwable);
            }
        } catch (Exception e) {
            throw new PublishException("failed to announce data", e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Same upload-then-announce order as publish, but with the caller's Property, which announce
     * then changes.
     */
    public void publish(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy, final Property prop) throws PublishException {
        upload(dataPointer, dataEntry, purgePolicy);
        announce(dataPointer, purgePolicy, prop);
    }
}
