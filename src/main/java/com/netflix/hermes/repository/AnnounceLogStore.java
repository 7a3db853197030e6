/*
 * Records and reads announcements of topic versions in a Cassandra column family through Astyanax.
 * A write adds an announceTime to the caller's JSON and stores it under the topic's row and the
 * version's column. Each read loads the whole row, then filters, sorts or groups it in memory.
 * Versions sort as strings, so range reads, the latest-per-scope map and purging all follow string
 * order, not numeric order. Cassandra and JSON failures are wrapped in unchecked
 * RepositoryReadException or RepositoryWriteException.
 */
package com.netflix.hermes.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.google.inject.Inject;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.hermes.HermesLibrary;
import com.netflix.hermes.exception.RepositoryInitException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.publisher.PurgePolicy;

/**
 * The log of announcements, kept in the hermes keyspace (as the directory store):
 * column family "announce_log", row = topic, column = version, value = the JSON
 * {announceKey, announceValue (the data pointer), announceTime (millis)}.
 */
public class AnnounceLogStore {

	private static final String ANNOUNCE_LOG_COLUMN_FAMILY_NAME = "announce_log";
	private static final String ANNOUNCE_TIME = "announceTime";

	private final Keyspace hermesKeyspace;
	/**
	 * Row keys (topics) and column names (versions) are both strings.
	 */
	private final ColumnFamily<String, String> announceLogColumnFamily = new ColumnFamily<String, String>(
			ANNOUNCE_LOG_COLUMN_FAMILY_NAME, StringSerializer.get(), StringSerializer.get());

	@Inject
	public AnnounceLogStore(HermesLibrary hermesLib, NFAstyanaxManager astxMgr) {
		this(astxMgr);
	}

	public AnnounceLogStore() {
		this(NFAstyanaxManager.getInstance());
	}

	private AnnounceLogStore(NFAstyanaxManager astxMgr) {
		// Both properties must be set; if either is missing, construction fails with
		// IllegalArgumentException before any keyspace lookup.
		String clusterName = NetflixConfiguration.getProperties().getProperty("hermes.cass.cluster", null);
		String keyspaceName = NetflixConfiguration.getProperties().getProperty("hermes.cass.keyspace", null);
		if (clusterName == null || keyspaceName == null) {
			throw new IllegalArgumentException("hermes.cass.cluster and hermes.cass.keyspace must be set");
		}
		try {
			hermesKeyspace = astxMgr.getKeyspace(clusterName, keyspaceName);
		} catch (Exception e) {
			// Any error from the keyspace lookup becomes RepositoryInitException, so no store is
			// ever built without a keyspace.
			throw new RepositoryInitException(String.format("failed to get cassandra keyspace: cluster = %s, keyspace = %s",
					clusterName, keyspaceName), e);
		}
	}

	public void writeAnnounceLog(String topic, String version, String announceJson) {
		try {
			// announceJson must parse as a JSON object. The current time in milliseconds is then
			// put as announceTime, replacing any value the caller sent.
			JSONObject entry = new JSONObject(announceJson);
			entry.put(ANNOUNCE_TIME, System.currentTimeMillis());
			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// Writes one column named by the version with no TTL, so a second write for the same
			// version overwrites the earlier entry.
			m.withRow(announceLogColumnFamily, topic).putColumn(version, entry.toString(), null);
			m.execute();
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format("failed to write announce log: topic = %s, version = %s", topic, version), e);
		}
	}

	/** Every announcement of the topic by version. */
	public SortedMap<String, JSONObject> getAnnounceLog(String topic) {
		return getAnnounceLogSlicedRange(topic, null, null);
	}

	/** The announcements of versions in (startVersion, endVersion] (a null bound is open). */
	public SortedMap<String, JSONObject> getAnnounceLogSlicedRange(String topic, String startVersion, String endVersion) {
		SortedMap<String, JSONObject> log = new TreeMap<String, JSONObject>();
		try {
			// Reads the topic's whole row in one query; the version range is applied here, not in
			// Cassandra.
			for (Column<String> column : hermesKeyspace.prepareQuery(announceLogColumnFamily).getKey(topic).execute().getResult()) {
				String version = column.getName();
				// Bounds compare as strings. With start "1" and end "3", version "10" is kept
				// because "10" > "1" and "10" <= "3", while "1" itself is left out.
				if ((startVersion == null || version.compareTo(startVersion) > 0)
						&& (endVersion == null || version.compareTo(endVersion) <= 0)) {
					log.put(version, new JSONObject(column.getStringValue()));
				}
			}
		} catch (Exception e) {
			throw new RepositoryReadException(String.format("failed to read announce log: topic = %s", topic), e);
		}
		return log;
	}

	/** For each announce key (scope), its announced data pointers by announce time. */
	public SortedMap<String, SortedMap<Long, JSONObject>> getScopeMap(String topic) {
		SortedMap<String, SortedMap<Long, JSONObject>> scopeMap = new TreeMap<String, SortedMap<Long, JSONObject>>();
		try {
			for (JSONObject entry : getAnnounceLog(topic).values()) {
				// Every entry must have announceKey, announceTime and an announceValue object;
				// otherwise the JSONException fails the whole read.
				String scope = entry.getString("announceKey");
				if (!scopeMap.containsKey(scope)) {
					scopeMap.put(scope, new TreeMap<Long, JSONObject>());
				}
				// Keyed by announce time, so if two announcements of one scope share a
				// millisecond, only the one from the later version in string order remains.
				scopeMap.get(scope).put(entry.getLong(ANNOUNCE_TIME), entry.getJSONObject("announceValue"));
			}
		} catch (JSONException e) {
			throw new RepositoryReadException(String.format("ill-formed announce log: topic = %s", topic), e);
		}
		return scopeMap;
	}

	/** For each announce key (scope), the latest version announced. */
	public Map<String, String> getLatestAnnounceMap(String topic) {
		Map<String, String> latest = new HashMap<String, String>();
		try {
			for (Map.Entry<String, JSONObject> entry : getAnnounceLog(topic).entrySet()) {
				// The log iterates in version string order, so each scope ends with the last
				// version in that order, not the latest by time. For example, versions "9" and
				// "10" of one scope leave "9".
				latest.put(entry.getValue().getString("announceKey"), entry.getKey());
			}
		} catch (JSONException e) {
			throw new RepositoryReadException(String.format("ill-formed announce log: topic = %s", topic), e);
		}
		return latest;
	}

	/** Drops the oldest announcements beyond the policy's maximum number of versions. */
	public void purgeAnnounceEntries(String topic, PurgePolicy purgePolicy) {
		SortedMap<String, JSONObject> log = getAnnounceLog(topic);
		// excess is how many of the smallest versions to delete; for example, 7 versions with a
		// maximum of 5 gives 2.
		int excess = log.size() - purgePolicy.getMaxNumOfVersions();
		if (excess <= 0) {
			return;
		}
		try {
			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			for (String version : log.keySet()) {
				// The post-decrement tests the value before it drops. With excess 2, the first two
				// versions are deleted and the third check sees 0 and stops.
				if (excess-- <= 0) {
					break;
				}
				m.withRow(announceLogColumnFamily, topic).deleteColumn(version);
			}
			m.execute();
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format("failed to purge announce log: topic = %s", topic), e);
		}
	}

	public void removeTopic(String topic) {
		try {
			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// Deletes the topic's whole row, removing every version in one mutation.
			m.withRow(announceLogColumnFamily, topic).delete();
			m.execute();
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format("failed to remove announce log: topic = %s", topic), e);
		}
	}
}
