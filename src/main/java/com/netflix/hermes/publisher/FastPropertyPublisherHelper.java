/*
 * Adds higher-level publishing on top of FastPropertyPublisher. One path stores content at a fixed
 * Cassandra location, with the current ISO-8601 time as its version. Another serialises publishers
 * across processes with a per-topic ZooKeeper mutex and checks that the new version sorts after
 * the last announced one before publishing. removeTopic deletes a topic's stored data, announce
 * log and platform properties. Versions are timestamps compared as strings, so their order depends
 * on the publishers' clocks agreeing, which is why the drift check retries with backoff. The
 * helper is reached either through a lazy holder in library mode or through injection.
 */
package com.netflix.hermes.publisher;

import com.google.common.base.Preconditions;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.locks.InterProcessMutex;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DataPointerManager;
import com.netflix.hermes.exception.ClockDriftException;
import com.netflix.hermes.exception.PublishException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.platformserviceclient.Property;
import com.netflix.hermes.repository.AnnounceLogStore;
import com.netflix.hermes.repository.RepositoryUtil;
import com.netflix.hermes.util.PlatformServiceClientUtil;
import com.netflix.hermes.util.TimeUtil;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.zookeeper_client.framework.nf.NFZookeeperFactory;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

@FineGrainedLazySingleton
public class FastPropertyPublisherHelper {
    private static final ILog logger = LogManager.getLogger(FastPropertyPublisherHelper.class);
    private static final String TRACER_PREFIX = "Hermes: FastPropertyPublisherHelper: ";

    /**
     * 256 * 1024 = 262144 bytes, compared in publish against the size that the entry's metadata
     * reports.
     */
    private static final long MAX_CASS_DATA_SIZE = 256 * 1024L; // 256K
    /**
     * Every topic published through publish(String, ...) goes to this cluster, keyspace and column
     * family, with the topic as the row and the version as the column.
     */
    private static final String DEFAULT_CONTENT_CASS_CLUSTER = "cass_mrgenpop";
    private static final String DEFAULT_CONTENT_CASS_KEYSPACE = "hermes";
    private static final String DEFAULT_CONTENT_CASS_COLUMN_FAMILY = "content";
    private static final String HERMES_ZOOKEEPER_NS="hermesns";

    /**
     * For topic "movies" the mutex path is "/publisher/mutex/movies", so only publishers of the
     * same topic wait for each other.
     */
    private static final String PUBLISHER_MUTEX_PREFIX = "/publisher/mutex/";
    private static final String PROP_CLOCK_DRIFT_RETRY_NUM = "hermes.publisher.clockDrfit.retryNum";
    private static final String PROP_CLOCK_DRIFT_SLEEP_TIME = "hermes.publisher.clockDrift.sleepTime";

    /**
     * With the defaults, the order check runs up to three times (indices 0 to 2), and the sleep
     * before a retry starts at 1000 ms and doubles.
     */
    private final static FastProperty.IntProperty clockDriftRetryNum = new FastProperty.IntProperty(
            PROP_CLOCK_DRIFT_RETRY_NUM, 2);
    private final static FastProperty.IntProperty clockDriftSleepTime = new FastProperty.IntProperty(
            PROP_CLOCK_DRIFT_SLEEP_TIME, 1000);

    private final FastPropertyPublisher fastPropPublisher;
    private final AnnounceLogStore announceLogStore;
    private final RepositoryUtil repoUtil;
    private final PlatformServiceClient platformServiceClient;

    /**
     * Reached only from SingletonHolder; it creates its own publisher and announce log store
     * instead of receiving them.
     */
    private FastPropertyPublisherHelper() {
        this.fastPropPublisher = new FastPropertyPublisher();
        this.announceLogStore = new AnnounceLogStore();
        this.repoUtil = RepositoryUtil.getInstance();
        this.platformServiceClient = PlatformServiceClient.getInstance();
    }

    /**
     * The instance is built when getInstance first touches this holder, and class initialisation
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final FastPropertyPublisherHelper INSTANCE;
        static {
            INSTANCE = new FastPropertyPublisherHelper();
        }
    }

    public static FastPropertyPublisherHelper getInstance() {
        // Outside NFLIBRARY mode this throws IllegalStateException, so in injection mode the
        // injected constructor must be used instead.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return SingletonHolder.INSTANCE;
    }

    @Inject
    public FastPropertyPublisherHelper(FastPropertyPublisher fastPropPublisher, AnnounceLogStore announceLogStore,
                                       RepositoryUtil repoUtil, PlatformServiceClient platformServiceClient) {
        this.fastPropPublisher = fastPropPublisher;
        this.announceLogStore = announceLogStore;
        this.repoUtil = repoUtil;
        this.platformServiceClient = platformServiceClient;
    }


    /**
     * An oversized entry raises IllegalArgumentException, which is unchecked and not wrapped,
     * before anything is written; the size comes from the metadata and not from the content
     * itself.
     */
    public void publish(String topic, DataEntry dataEntry, PurgePolicy purgePolicy, final Property prop) 
            throws PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "publish");

        try {
            long contentSize = dataEntry.getMetaData().getSize();
            if (contentSize > MAX_CASS_DATA_SIZE) {
                throw new IllegalArgumentException(String.format("content size (%d) is larger than default limit (%d)",
                        contentSize, MAX_CASS_DATA_SIZE));
            }

            // The same timestamp is used as the pointer's version and as its column name.
            String version = TimeUtil.getCurrentTimeInISO8601Format();
            CassandraDataPointer cassDataPointer = new CassandraDataPointer.Builder().
                    topic(topic).
                    version(version).
                    hasMetaData(true).
                    hasContent(true).
                    cluster(DEFAULT_CONTENT_CASS_CLUSTER).
                    keyspace(DEFAULT_CONTENT_CASS_KEYSPACE).
                    columnFamily(DEFAULT_CONTENT_CASS_COLUMN_FAMILY).
                    rowId(topic).
                    column(version).
                    build();

            fastPropPublisher.publish(cassDataPointer, dataEntry, purgePolicy, prop);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Builds the same default key and environment that FastPropertyPublisher.announce uses, then
     * delegates.
     */
    public void publish(String topic, DataEntry dataEntry, PurgePolicy purgePolicy) throws PublishException {
        final Property prop = new Property();
        prop.setKey("hermesns." + topic);
        prop.setEnv(NetflixConfiguration.getEnvironment());
        publish(topic, dataEntry, purgePolicy, prop);
    }
    
    /**
     * Acquires the topic mutex, checks the version order, sets the new version on the caller's
     * pointer, publishes, and returns that version. The lock is released in finally on every path.
     */
    public String synchronizedPublish(DataPointer dataPointer, DataEntry dataEntry, PurgePolicy purgePolicy,
            long lockWaitTimeMs) throws ClockDriftException, TimeoutException, PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "publishAsSynchronized");

        InterProcessMutex zookeeperMutex = null;
        // Computed before the try so that the finally block can log it even if locking fails.
        String mutexPath = PUBLISHER_MUTEX_PREFIX + dataPointer.getTopic();

        try {
            logger.debugf("transaction start time: %s", TimeUtil.getCurrentTimeInISO8601Format());
            final Property prop = new Property();
            prop.setKey("hermesns." + dataPointer.getTopic());
            prop.setEnv(NetflixConfiguration.getEnvironment());    

            CuratorFramework curatorFramework = NFZookeeperFactory.getClientFramework(HERMES_ZOOKEEPER_NS);
            zookeeperMutex = new InterProcessMutex(curatorFramework, mutexPath);
            // Waits at most lockWaitTimeMs; a false result means the wait expired, and it is
            // reported as TimeoutException.
            boolean retval = zookeeperMutex.acquire(lockWaitTimeMs, TimeUnit.MILLISECONDS);
            if (!retval) {
                throw new TimeoutException("cannot acquire zookeeper lock within " +
                        "the max wait time of " + lockWaitTimeMs);
            }

            logger.debugf("Thread %d with name %s acquired zookeeper lock for mutexPath %s at %s",
                    Thread.currentThread().getId(), Thread.currentThread().getName(), mutexPath,
                    TimeUtil.getCurrentTimeInISO8601Format());

            String newVersion = null;

            // Each pass takes a fresh timestamp and compares it with the version in the current
            // property value. With retryNum 2, a failing check sleeps 1000 ms at index 0, sleeps
            // 2000 ms at index 1, and throws ClockDriftException at index 2.
            for (int index = 0; index <= clockDriftRetryNum.get(); index++) {
                newVersion = TimeUtil.getCurrentTimeInISO8601Format();
                String propValue = platformServiceClient.getPropertyValue(prop);
                DataPointer lastAnnouncedDataPointer = DataPointerManager.getInstance().createDataPointer(propValue);
                String oldVersion = lastAnnouncedDataPointer.getVersion();
                logger.debugf("validating order: oldVersion = %s, newVersion = %s", oldVersion, newVersion);
                // This is a string comparison, and an equal version also fails it, so the new
                // version must be strictly greater.
                if (oldVersion.compareTo(newVersion) < 0) {
                    break;
                }
                else {
                    String errorMsg = String.format("[index %d]last announced version %s is larger than newVersion %s. "
                            + "It is most likely due to significant clock drifting among different publihser instances. "
                            + "But also check if you have non-cooperative publishers who don't follow the lock protocol.",  
                            index, oldVersion, newVersion);
                    logger.error(errorMsg);

                    if (index >= clockDriftRetryNum.get()) {
                        throw new ClockDriftException(errorMsg);
                    }
                    else {
                        // The cast to long makes the multiplication run in long arithmetic.
                        Thread.sleep(clockDriftSleepTime.get() * (long) Math.pow(2.0, index));
                    }
                }
            }

            logger.debugf("time after version validation: %s", TimeUtil.getCurrentTimeInISO8601Format());

            // The caller's pointer is changed in place, so the caller sees the new version after
            // the method returns.
            dataPointer.setVersion(newVersion);
            fastPropPublisher.publish(dataPointer, dataEntry, purgePolicy, prop);
            logger.infof("published version %s at %s", newVersion, TimeUtil.getCurrentTimeInISO8601Format());
            return newVersion;
        }
        catch (TimeoutException te) {
            throw te;
        }
        catch (ClockDriftException cde) {
            throw cde;
        }
        catch (Throwable throwable) {
            throw new PublishException("failed to publishAsSynchronized", throwable);
        }
        finally {
            try {
                // The mutex is null if the failure came before it was created, and it is released
                // only when this process holds it. Release errors are only logged, so they never
                // replace the method's result or exception.
                if( (zookeeperMutex != null) && zookeeperMutex.isAcquiredInThisProcess()) {
                    logger.debugf("Thread %d with name %s is releasing zookeeper lock for mutexPath %s at %s",
                            Thread.currentThread().getId(), Thread.currentThread().getName(), mutexPath,
                            TimeUtil.getCurrentTimeInISO8601Format());
                    zookeeperMutex.release();
                }
                else {
                    logger.debugf("Thread %d with name %s didn't have zookeeper lock for mutexPath %s at %s",
                            Thread.currentThread().getId(), Thread.currentThread().getName(), mutexPath,
                            TimeUtil.getCurrentTimeInISO8601Format());
                }
            } catch (Throwable th) {
               logger.error("failed to release zookeeper lock", th);
            }
            tracer.stopAndLogTracer();
            logger.debugf("transaction end time: %s", TimeUtil.getCurrentTimeInISO8601Format());
        }
    }
    
    /**
     * Removes repository data, then the announce log, then each hermes property of the topic. A
     * failure stops the later steps and is wrapped in RepositoryWriteException.
     */
    public void removeTopic(String topic, boolean skipContentDeletion) throws PublishException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "removeAllVersions: " + topic);

        try {
            // skipContentDeletion is passed to the repository util unchanged.
            repoUtil.removeTopic(topic,skipContentDeletion);
            announceLogStore.removeTopic(topic);
            Set<Property> propSet = PlatformServiceClientUtil.getHermesPropsByTopic(topic);
            for (Property prop : propSet) {
                platformServiceClient.deleteProperty(prop);
            }
        } catch (Exception e) {
            throw new RepositoryWriteException(String.format("failed to remove topic: %s", topic), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }
}
