/*
 * Keeps a Cassandra directory of metadata entries: one row per topic, one column per version, and
 * a column value that is the string form of a DirectoryEntry. Construction reads the cluster and
 * keyspace names from configuration and gets the keyspace from the Astyanax manager. Every later
 * call works against that keyspace and the fixed "directory" column family. Reads turn the
 * driver's NotFoundException into DirectoryEntryNotFoundException and other failures into
 * RepositoryReadException, and writes wrap every failure in RepositoryWriteException. Each
 * operation starts a Tracer and stops it in a finally block, so timing is logged on success and on
 * failure.
 */
package com.netflix.hermes.repository;

import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.astyanax.util.RangeBuilder;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.HermesLibrary;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.RepositoryInitException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * Under Governator this is created lazily on first use; the public no-arg constructor also lets
 * library-mode code build fresh instances, as LeafRepositoryFactory does.
 */
@FineGrainedLazySingleton
public class DirectoryStore {

	private static final ILog LOGGER = LogManager.getLogger(DirectoryStore.class);

	// default properties
	private static final String DIRECTORY_COLUMN_FAMILY_NAME = "directory";
	private static final String TRACER_PREFIX = "Hermes: DirectoryStore: ";

	// Cassandra objects
	private final ColumnFamily<String, String> directoryColumnFamily;
	/**
	 * Obtained once in the constructor; every query and mutation batch below is prepared from it.
	 */
	private final Keyspace hermesKeyspace;

	// class variables
	private static final String INITIALIZATION_ERROR_MSG = String.format("cannot get property: %s. "
			+ "Please check whether you have initialized Hermes library correctly: "
			+ "https://docs.example/library#initialization",
			"hermes.cass.cluster");

	/**
	 * Injection constructor; only the Astyanax manager is passed on to the private constructor,
	 * which does all the setup.
	 */
	@Inject
	public DirectoryStore(HermesLibrary hermesLib, NFAstyanaxManager astxMgr) {
		this(astxMgr);
	}

	/**
	 * Library-mode constructor that uses the manager's shared instance.
	 */
	public DirectoryStore() {
		this(NFAstyanaxManager.getInstance());
	}

	/**
	 * Constructor
	 * 
	 * @throws RepositoryInitException
	 */
	private DirectoryStore(NFAstyanaxManager astxMgr)
			throws RepositoryInitException {

		// get cassandra configuration properties
		String clusterName = NetflixConfiguration.getProperties().getProperty(
				"hermes.cass.cluster", null);
		// Both properties are required; a missing one fails with IllegalArgumentException before
		// any Cassandra call is made.
		if (clusterName == null) {
			throw new IllegalArgumentException(INITIALIZATION_ERROR_MSG);
		}

		String keyspaceName = NetflixConfiguration.getProperties()
				.getProperty("hermes.cass.keyspace", null);
		if (keyspaceName == null) {
			throw new IllegalArgumentException(INITIALIZATION_ERROR_MSG);
		}

		// get cassandra keyspace object
		try {
			// A connection failure here becomes RepositoryInitException, so construction either
			// yields a usable keyspace or throws.
			hermesKeyspace = astxMgr
					.getKeyspace(clusterName, keyspaceName);
		} catch (ConnectionException e) {
			throw new RepositoryInitException(String.format(
					"failed to get cassandra keyspace: cluster = %s, keyspace = %s",
					clusterName, keyspaceName), e);
		}

		LOGGER.infof(
				"meta data cassandra settings: cluster = %s, keyspace = %s",
				clusterName, keyspaceName);

		// set directory column family
		directoryColumnFamily = new ColumnFamily<String, String>(
				DIRECTORY_COLUMN_FAMILY_NAME, StringSerializer.get(),
				StringSerializer.get());
	}

	/**
	 * Get meta data
	 * 
	 * @param topic
	 *            data topic
	 * @param version
	 *            data version
	 * @return meta data
	 * @throws DirectoryEntryNotFoundException 
	 * @throws RepositoryReadException 
	 */
	public DirectoryEntry get(String topic, String version) throws DirectoryEntryNotFoundException, RepositoryReadException  {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "get");
		try {
			// Reads the single column named by version from the row keyed by topic; an absent
			// column comes back from the driver as NotFoundException.
			Column<String> result = hermesKeyspace
					.prepareQuery(directoryColumnFamily).getKey(topic)
					.getColumn(version).execute().getResult();

			LOGGER.infof("got meta data: topic = %s, version = %s", topic,
					version);

			// The stored string is parsed by DirectoryEntry's String constructor, which reverses
			// the toString used in put.
			return new DirectoryEntry(
					result.getStringValue());
		}
		catch(NotFoundException e){
			
			// Caught before the general handler so callers can tell a missing entry apart from a
			// failed read.
			throw new DirectoryEntryNotFoundException(String.format(
					"cannot find meta data: topic = %s, version = %s", topic,
					version), e);
			
		} 
		catch (Exception e) {

			throw new RepositoryReadException(String.format(
					"failed to get meta data: topic = %s, version = %s", topic,
					version), e);

		} finally {
			// Runs after both return and throw, so each call's timing is logged once.
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Add meta data
	 * 
	 * @param pointer
	 *            data pointer
	 * @param metaData
	 *            meta data
	 * @throws RepositoryWriteException
	 *             repository write exception
	 */
	public void put(DataPointer pointer, MetaData metaData)
			throws RepositoryWriteException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "put");

		String topic = pointer.getTopic();
		String version = pointer.getVersion();

		try {
			// Combines pointer and metadata into one entry and stores its string form, which get
			// and getAllVersons later parse back.
			DirectoryEntry directoryEntry = new DirectoryEntry(pointer,
					metaData);
			String value = directoryEntry.toString();

			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// Writes column version in row topic with a null TTL, so the column does not expire;
			// writing the same version again overwrites the earlier value.
			m.withRow(directoryColumnFamily, topic).putColumn(version, value,
					null);
			// Nothing is sent until execute; any failure, including one while building the entry,
			// becomes RepositoryWriteException.
			m.execute();

			LOGGER.infof("put meta data: topic = %s, version = %s", topic,
					version);
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format(
					"failed to add meta data: topic = %s, version = %s", topic,
					version), e);
		} finally {
			tracer.stopAndLogTracer();
		}

	}

	/**
	 * Remove meta data for a single version of a topic
	 * 
	 * @param topic
	 *            data topic
	 * @param version
	 *            data version
	 * @throws RepositoryWriteException
	 *             repository write exception
	 */
	public void remove(String topic, String version) throws RepositoryWriteException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "remove");

		try {
			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// Deletes only this one column; the topic's other versions stay in place.
			m.withRow(directoryColumnFamily, topic).deleteColumn(version);
			m.execute();

			LOGGER.infof("removed meta data: topic = %s, version = %s", topic,
					version);
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format(
					"failed to remove meta data: topic = %s, version = %s",
					topic, version), e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Get all versions for a topic
	 * 
	 * @param topic
	 *            data topic
	 * @return map of versions to directory entry
	 * @throws RepositoryReadException
	 *             repository read exception
	 * @throws DirectoryEntryNotFoundException 
	 */
	public SortedMap<String, DirectoryEntry> getAllVersons(String topic)
			throws RepositoryReadException, DirectoryEntryNotFoundException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getAllVersions");

		try {
			// Reads the whole row with no column range, so every version of the topic is loaded in
			// one query.
			ColumnList<String> result = hermesKeyspace
					.prepareQuery(directoryColumnFamily).getKey(topic).execute()
					.getResult();

			LOGGER.infof(
					"got %d columns from meta data store for topic %s",
					result.size(), topic);

			// TreeMap orders keys by the version string's natural order, e.g. "0002" after "0001",
			// whatever order the columns arrived in.
			SortedMap<String, DirectoryEntry> versionMap = new TreeMap<String, DirectoryEntry>();
			for (Iterator<Column<String>> iterator = result.iterator(); iterator
					.hasNext();) {
				Column<String> col = iterator.next();

				String version = col.getName();
				String directoryStr = col.getStringValue();

				DirectoryEntry directoryEntry = new DirectoryEntry(directoryStr);
				versionMap.put(version, directoryEntry);
			}

			LOGGER.infof("returned %d versions for topic %s",
					versionMap.size(), topic);

			return versionMap;
		} catch (NotFoundException e) {
			throw new DirectoryEntryNotFoundException(String.format(
					"failed to find record for topic: %s", topic), e);
		} catch (Exception e) {
			throw new RepositoryReadException(String.format(
					"failed to get all versions for topic: %s", topic), e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Validate version string
	 * 
	 * @param topic
	 *            data topic
	 * @param newVersion
	 *            new version to be validated
	 * @throws RepositoryReadException 
	 */
	void validateVersion(String topic, String newVersion) throws IllegalArgumentException, RepositoryReadException {
		
		try {
			
			// Throws DirectoryEntryNotFoundException when the topic has no columns; that case is
			// handled below as having no history.
			DirectoryEntry directoryEntry = getLastVersion(topic);
			
			String lastVersion = directoryEntry.getDataPointer().getVersion();

			LOGGER.infof("validating: newVersion = %s, lastVersion = %s",
					newVersion, lastVersion);

			// Plain String comparison: "0002" passes against a last version of "0001", while an
			// equal version is rejected just like a smaller one.
			if (newVersion.compareTo(lastVersion) <= 0) {
				LOGGER.errorf("newVersion %s is NOT larger than lastVersion",
						newVersion, lastVersion);
				throw new IllegalArgumentException(
						String.format(
								"newVersion %s is NOT larger than lastVersion %s",
								newVersion, lastVersion));
			}
		}
		catch (DirectoryEntryNotFoundException e) {
			// A topic with no stored entries accepts any first version.
			LOGGER.infof("it is a valid new version %s, since there is no history",
					newVersion);
		}
		catch (Exception e) {
			// Other failures are rethrown wrapped in RepositoryReadException, naming the topic and
			// version.
			throw new RepositoryReadException(String.format(
					"failed to validate version for topic: %s, version: %s", topic, newVersion), e);
		}
	}

	/**
	 * Fetches only the row's final column: a reversed range with limit 1 returns the greatest
	 * column name in the column family's sort order, which validateVersion treats as the latest
	 * version.
	 */
	private DirectoryEntry getLastVersion(String topic) throws RepositoryReadException, DirectoryEntryNotFoundException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getLastVersion");

		try {
			// get last version
			ColumnList<String> columnList = hermesKeyspace
					.prepareQuery(directoryColumnFamily)
					.getKey(topic)
					.withColumnRange(
							new RangeBuilder().setReversed(true).setLimit(1)
									.build()).execute().getResult();

			// An empty row is turned into NotFoundException so the handler below maps it to
			// DirectoryEntryNotFoundException, the same as a missing column in get.
			if (columnList.isEmpty()) {
				throw new NotFoundException(String.format("failed to find any columns for topic: %s", topic));
			}

			// With limit 1, index 0 is the only column returned.
			String directoryStr = columnList.getColumnByIndex(0)
					.getStringValue();
			return new DirectoryEntry(directoryStr);
		} 
		catch (NotFoundException e) {
			throw new DirectoryEntryNotFoundException(String.format("failed to get last version for topic: %s", topic), e);
			
		} 
		catch (Exception e) {
			throw new RepositoryReadException(String.format(
					"failed to get last version for topic: %s", topic),
					e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Remove everything from the directory store for one topic
	 * 
	 * @param topic
	 *            the topic to remove
	 */
	void removeTopic(String topic) throws RepositoryWriteException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "removeTopic");

		try {
			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// Deletes the whole topic row, and with it every version, in one mutation.
			m.withRow(directoryColumnFamily, topic).delete();
			m.execute();

			LOGGER.infof(
					"removed meta data for all versions: topic = %s",
					topic);
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format(
					"failed to remove topic: %s", topic), e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Remove specified directory entries
	 * 
	 * @param topic
	 *            data topic
	 * @param versions
	 *            data versions
	 * @throws RepositoryWriteException
	 *             repository write exception
	 */
	public void removeVersions(String topic, Set<String> versions)
			throws RepositoryWriteException {
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX
				+ "removeVersions");

		try {
			LOGGER.debugf(
					"removing directory entries: topic = %s, versions = %s",
					topic, versions);

			MutationBatch m = hermesKeyspace.prepareMutationBatch();
			// All column deletes go into one row mutation and are sent by a single execute,
			// instead of one round trip per version.
			ColumnListMutation<String> clm = m.withRow(directoryColumnFamily,
					topic);
			for (String version : versions) {
				clm.deleteColumn(version);
			}

			m.execute();

			LOGGER.infof("removed directory entries: topic = %s",
					topic);
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format(
					"failed to remove versions: %s", topic), e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

}
