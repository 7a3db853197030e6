/*
 * Supplies chunking settings for repository storage. Each setting comes from a global dynamic
 * property with a default, and a per-topic key of the form "<property>.<topic>" overrides it when
 * present. Each getter looks up the per-topic key on every call instead of caching it, and
 * CassandraRepository calls these getters on each put and chunked get.
 */
package com.netflix.hermes.repository;

import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.NetflixConfiguration;

public final class ChunkedStorageConfig {
    /**
     * Global switch for chunking, true by default; it can be overridden per topic.
     */
    private final static DynamicBooleanProperty chunkingEnabledProp =
            new DynamicBooleanProperty("hermes.repository.chunking.enabled", true);

    /**
     * Default maximum wait of 60 for a chunked read, passed to ObjectReader.withMaxWaitTime.
     */
    private final static DynamicIntProperty chunkingReadTimeoutProp =
            new DynamicIntProperty("hermes.repository.chunking.readTimeout", 60);

    private final static DynamicIntProperty chunkingWriteTimeoutProp =
            new DynamicIntProperty("hermes.repository.chunking.writeTimeout", 60);

    private final static DynamicIntProperty readConcurrencyProp =
            new DynamicIntProperty("hermes.repository.chunking.readConcurrency", 6);

    /**
     * Default of 6, passed to ObjectReader.withBatchSize by CassandraRepository.
     */
    private final static DynamicIntProperty readRandomizationWindowSizeProp =
            new DynamicIntProperty("hermes.repository.chunking.readRandomizationWindowSize", 6);

    private final static DynamicIntProperty writeConcurrencyProp =
            new DynamicIntProperty("hermes.repository.chunking.writeConcurrency", 6);

    /**
     * 1048576 bytes; CassandraRepository chunks only entries strictly larger than this.
     */
    private final static DynamicLongProperty cassChunkingThresholdProp =
            new DynamicLongProperty("hermes.repository.cass.chunkingThreshold", 1024 * 1024L);  // 1 MB

    /**
     * 262144 bytes per chunk; CassandraRepository narrows this to int before passing it to
     * ObjectWriter.
     */
    private final static DynamicLongProperty cassChunkSizeProp =
            new DynamicLongProperty("hermes.repository.cass.chunkSize", 256 * 1024L);  // 256 KB

    /**
     * 104857600 bytes, the S3 counterpart of the Cassandra threshold.
     */
    private final static DynamicLongProperty s3ChunkingThresholdProp =
            new DynamicLongProperty("hermes.repository.s3.chunkingThreshold", 100 * 1024 * 1024L);  // 100 MB

    /**
     * 10485760 bytes per S3 chunk.
     */
    private final static DynamicLongProperty s3ChunkSizeProp =
            new DynamicLongProperty("hermes.repository.s3.chunkSize", 10 * 1024 * 1024L);  // 10 MB

    /**
     * For example, ("hermes.repository.cass.chunkSize", "movies") gives
     * "hermes.repository.cass.chunkSize.movies"; String.format renders a null topic as "null".
     */
    private static String getTopicPropName(String prefix, String topic) {
        return String.format("%s.%s", prefix, topic);
    }

    /**
     * The override applies whenever the topic key is present (getString is non-null), and its
     * value is then parsed as a boolean; otherwise the global property decides.
     */
    public static boolean getChunkingEnabled(String topic) {
        boolean retval = chunkingEnabledProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.enabled", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval = NetflixConfiguration.getConfigInstance().getBoolean(topicPropName);
        }

        return retval;
    }

    /**
     * Same lookup pattern: global read timeout first, then the per-topic key parsed as an int if
     * present.
     */
    public static int getChunkingReadTimeout(String topic) {
        int retval = chunkingReadTimeoutProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.readTimeout", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getInt(topicPropName);
        }

        return retval;
    }

    public static int getChunkingWriteTimeout(String topic) {
        int retval = chunkingWriteTimeoutProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.writeTimeout", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getInt(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override of the read concurrency, defaulting to 6 parallel chunk reads.
     */
    public static int getReadConcurrency(String topic) {
        int retval = readConcurrencyProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.readConcurrency", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getInt(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override of the randomization window, which CassandraRepository uses as the
     * reader's batch size.
     */
    public static int getReadRandomizationWindowSize(String topic) {
        int retval = readRandomizationWindowSizeProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.readRandomizationWindowSize", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getInt(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override of the number of parallel chunk writes, defaulting to 6.
     */
    public static int getWriteConcurrency(String topic) {
        int retval = writeConcurrencyProp.get();

        String topicPropName = getTopicPropName("hermes.repository.chunking.writeConcurrency", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getInt(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override, parsed as a long, of the size above which Cassandra writes are chunked.
     */
    public static long getCassChunkingThreshold(String topic) {
        long retval = cassChunkingThresholdProp.get();

        String topicPropName = getTopicPropName("hermes.repository.cass.chunkingThreshold", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getLong(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override, parsed as a long, of the Cassandra chunk size; a value above
     * Integer.MAX_VALUE would not survive the int cast in CassandraRepository.
     */
    public static long getCassChunkSize(String topic) {
        long retval = cassChunkSizeProp.get();

        String topicPropName = getTopicPropName("hermes.repository.cass.chunkSize", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getLong(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override of the S3 chunking threshold, using the same key pattern.
     */
    public static long getS3ChunkingThreshold(String topic) {
        long retval = s3ChunkingThresholdProp.get();

        String topicPropName = getTopicPropName("hermes.repository.s3.chunkingThreshold", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getLong(topicPropName);
        }

        return retval;
    }

    /**
     * Per-topic override of the S3 chunk size, using the same key pattern.
     */
    public static long getS3ChunkSize(String topic) {
        long retval = s3ChunkSizeProp.get();

        String topicPropName = getTopicPropName("hermes.repository.s3.chunkSize", topic);
        if (NetflixConfiguration.getConfigInstance().getString(topicPropName) != null) {
            retval =  NetflixConfiguration.getConfigInstance().getLong(topicPropName);
        }

        return retval;
    }
}
