/*
 * Collects shared constants: configuration property names, the JSON field names used to build and
 * read records, and fixed values for update attribution, timing and sentinel timestamps. Each
 * member is a public static final value, so users read them directly and the class is never
 * instantiated.
 */
package com.netflix.hermes;

public class Constants {
  /**
   * Both Cassandra property names share the "hermes.cass." prefix, while the property names lower
   * down share "hermes.repository.".
   */
  public static final String CASSANDRA_CLUSTER_PROP = "hermes.cass.cluster";
  public static final String CASSANDRA_KEYSPACE_PROP = "hermes.cass.keyspace";

  /**
   * UPDATED_BY and SOURCE_OF_UPDATE hold the same value, so a record written with both shows the
   * same name in both places.
   */
  public static final String UPDATED_BY = "hermes";
  public static final String SOURCE_OF_UPDATE = "hermes";
  public static final String FAKE_CMC_TICKET = "CMChermes";
  
  public static final String FAST_PROPERTY_PREFIX = "hermesns.";

  /**
   * The value -1 cannot be a real epoch millisecond count at or after the epoch, so it works as a
   * "no time" marker; the name is used as spelled.
   */
  public static final long INVLIAD_TIME_MILLI = -1;
  /**
   * An ISO-8601 UTC timestamp string with millisecond precision, set far enough ahead that any
   * real time sorts before it.
   */
  public static final String VERY_FUTURE_TIME = "9999-12-31T23:59:59.999Z";

  /**
   * Evaluates to 2000; the delay applied before retrying when another update is in progress.
   */
  public static final long RETRY_ANOTHER_UPDATE_IN_PROGRESS_DELAY = 1000 * 2;

  public static final String JSON_KEY_CMC = "cmc";
  /**
   * JSON_KEY_UDPATED_BY and JSON_KEY_FAST_PROP_UPDATEDBY both map to "updatedBy", so either
   * constant finds the same field.
   */
  public static final String JSON_KEY_UDPATED_BY = "updatedBy";
  public static final String JSON_KEY_CHECKSUM = "checksum";
  public static final String JSON_KEY_CHECKSUM_ALGO = "checksum-algo";

  public static final String JSON_KEY_REPO = "repo";
  public static final String JSON_KEY_TOPIC = "topic";
  public static final String JSON_KEY_VERSION = "version";
  public static final String JSON_KEY_HAS_META_DATA = "hasMetaData";
  public static final String JSON_KEY_HAS_CONTENT = "hasContent";
  public static final String JSON_KEY_DATA_STRING = "dataString";
  public static final String JSON_KEY_ENCODING = "encoding";
  
  /**
   * These keys describe a Cassandra location (cluster, keyspace, column family, row and column).
   * "cluster" also appears as JSON_KEY_FAST_PROP_CLUSTER.
   */
  public static final String JSON_KEY_CLUSTER = "cluster";
  public static final String JSON_KEY_KEYSPACE = "keyspace";
  public static final String JSON_KEY_COLUMN_FAMILY = "columnFamily";
  public static final String JSON_KEY_ROW_ID = "rowId";
  public static final String JSON_KEY_COLUMN = "column";
  public static final String JSON_KEY_DATA_POINTER = "dataPointer";
  
  public static final String JSON_KEY_META_DATA = "metaData";
  
  /**
   * JSON_KEY_REGION and JSON_KEY_FAST_PROP_REGION are both "region"; different objects can reuse
   * the same key.
   */
  public static final String JSON_KEY_RESOURCE_NAME = "resourceName";
  public static final String JSON_KEY_BUCKET = "bucket";
  public static final String JSON_KEY_OBJECT = "object";
  public static final String JSON_KEY_REGION = "region";
  
  public static final String JSON_KEY_COMPOSITE_LIST = "compositeList";
  
  /**
   * Field names for a fast-property attribute map, stored under "fastPropAttrs", covering key,
   * value, scope (asg, ami, cluster, app, env, stack, zone, region, countries), attribution and
   * ts/ttl.
   */
  public static final String JSON_KEY_FAST_PROP_ATTRS = "fastPropAttrs";
  public static final String JSON_KEY_FAST_PROP_PROP_ID = "propertyId";
  public static final String JSON_KEY_FAST_PROP_KEY = "key";
  public static final String JSON_KEY_FAST_PROP_VALUE = "value";
  public static final String JSON_KEY_FAST_PROP_SERVER_ID = "serverId";
  public static final String JSON_KEY_FAST_PROP_ASG = "asg";
  public static final String JSON_KEY_FAST_PROP_AMI = "ami";
  public static final String JSON_KEY_FAST_PROP_CLUSTER = "cluster";
  public static final String JSON_KEY_FAST_PROP_APP_ID = "appId";
  public static final String JSON_KEY_FAST_PROP_ENV = "env";
  public static final String JSON_KEY_FAST_PROP_COUNTRIES = "countries";
  public static final String JSON_KEY_FAST_PROP_STACK = "stack";
  public static final String JSON_KEY_FAST_PROP_ZONE = "zone";
  public static final String JSON_KEY_FAST_PROP_REGION = "region";
  public static final String JSON_KEY_FAST_PROP_UPDATEDBY = "updatedBy";
  public static final String JSON_KEY_FAST_PROP_SOURCE = "source";
  public static final String JSON_KEY_FAST_PROP_CMCTICKET = "cmcTicket";
  public static final String JSON_KEY_FAST_PROP_CONSTRAINTS = "constraints";
  public static final String JSON_KEY_FAST_PROP_TS = "ts";
  public static final String JSON_KEY_FAST_PROP_TTL = "ttl";

  /**
   * Keys of a purge policy object, which bounds a count with a maximum and a minimum number of
   * versions.
   */
  public static final String JSON_KEY_PURGE_POLICY = "purgePolicy";
  public static final String JSON_KEY_MAX_NUM_OF_VERSIONS = "maxNumOfVersions";
  public static final String JSON_KEY_MIN_NUM_OF_VERSIONS = "minNumOfVersions";

  public static final String JSON_KEY_ANNOUNCE_KEY = "announceKey";
  public static final String JSON_KEY_ANNOUNCE_VALUE = "announceValue";

  public static final String EMPTY_STRING = "";
  
  /**
   * Chunking switches and concurrency and timeout settings under the shared
   * "hermes.repository.chunking." prefix.
   */
  public static final String PROP_CHUNKING_ENABLED = "hermes.repository.chunking.enabled";
  public static final String PROP_CHUNKING_WRITE_CONCURRENCY = "hermes.repository.chunking.writeConcurrency";  
  public static final String PROP_CHUNKING_READ_CONCURRENCY = "hermes.repository.chunking.readConcurrency";
  public static final String PROP_CHUNKING_READ_RANDOMIZATION_WINDOW_SIZE = "hermes.repository.chunking.readRandomizationWindowSize";
  public static final String PROP_CHUNKING_READ_TIMEOUT = "hermes.repository.chunking.readTimeout";
  public static final String PROP_CHUNKING_WRITE_TIMEOUT = "hermes.repository.chunking.writeTimeout";
  
  /**
   * Each store gets its own pair of threshold and chunk-size properties, so the Cassandra and S3
   * limits can differ.
   */
  public static final String PROP_CHUNKING_CASS_THRESHOLD = "hermes.repository.cass.chunkingThreshold";
  public static final String PROP_CHUNKING_CASS_CHUNK_SIZE = "hermes.repository.cass.chunkSize";

  public static final String PROP_CHUNKING_S3_THRESHOLD = "hermes.repository.s3.chunkingThreshold";
  public static final String PROP_CHUNKING_S3_CHUNK_SIZE = "hermes.repository.s3.chunkSize";
}
