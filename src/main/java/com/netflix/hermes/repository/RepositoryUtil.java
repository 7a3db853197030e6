/*
 * Maintenance over the versions of a topic kept in DirectoryStore. Both operations read the
 * topic's versions from the directory store and resolve each entry's DataPointer to a Repository
 * through RepositoryFactory to delete stored content. purgeDataEntries applies a PurgePolicy and
 * consults AnnounceLogStore so announced versions survive, while removeTopic deletes every
 * version's content and then the topic's directory metadata. Each operation runs under a Tracer
 * and reports any failure as RepositoryWriteException.
 */
package com.netflix.hermes.repository;

import com.google.common.base.Preconditions;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.publisher.PurgePolicy;
import com.netflix.hermes.util.TimeUtil;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.inject.Inject;

public final class RepositoryUtil {
	private static final ILog LOGGER = LogManager.getLogger(RepositoryUtil.class);
	private static final String TRACER_PREFIX = "Hermes: RepositoryUtil: ";
	
	//==========================================
	// Instance related implementation
	//==========================================
	private final DirectoryStore directoryStore;
	private final AnnounceLogStore announceLogStore;
	private final RepositoryFactory repoFactory;
	
	private RepositoryUtil() {
		directoryStore = new DirectoryStore();
		announceLogStore = new AnnounceLogStore();
		// RepositoryFactory.getInstance enforces NFLIBRARY mode, so building this singleton in
		// injection mode fails the precondition.
		repoFactory = RepositoryFactory.getInstance();
	}
	
	//==========================================
	// For standard usage
	//==========================================
	private static class SingletonHolder {
		private static final RepositoryUtil INSTANCE = new RepositoryUtil();
	}
	
	public static RepositoryUtil getInstance() {
		Preconditions.checkState(LifecycleMode.get()
	                == LifecycleMode.NFLIBRARY,
	                "Do not call getInstance() when in Dependency Injection mode");
		return RepositoryUtil.SingletonHolder.INSTANCE;
	}

	
	//==========================================
	// For injection
	//==========================================
	@Inject
	public RepositoryUtil(DirectoryStore directoryStore, AnnounceLogStore announceLogStore, RepositoryFactory repoFactory) {
		this.directoryStore = directoryStore;
		this.announceLogStore = announceLogStore;
		this.repoFactory = repoFactory;
	}
	
	
	/*
	 * purge topic to save space. if any version in latestAnnounceMap, don't purge that one.
	 */
	public void purgeDataEntries(String topic, PurgePolicy policy) throws RepositoryWriteException {
		// Content of selected versions is deleted, but the directory entries themselves are left
		// in the directory store by this method.
		final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "purgeDataEntries: " + topic);
		try {
			LOGGER.infof("purge policy: %s", policy);
			final long currentTime = System.currentTimeMillis();
			final int maxVersionNum = policy.getMaxNumOfVersions();
			final int minVersionNum = policy.getMinNumOfVersions();
			
			final SortedMap<String, DirectoryEntry> allVersions = directoryStore.getAllVersons(topic);
			// keepVersionNum counts versions still kept and drops by one for each version chosen;
			// an empty topic returns at once.
			int keepVersionNum = allVersions.size();
			if (keepVersionNum <= 0) {
				return;
			}
			
			final Map<String, String> latestAnnounceMap = announceLogStore.getLatestAnnounceMap(topic);
			LOGGER.debugf("latestAnnounceMap = %s", latestAnnounceMap);
			
			// Versions named in the latest announce map, plus the last key of the sorted map, are
			// exempt from the over-maximum rule.
			final Set<String> exemptSet = new HashSet<String>(latestAnnounceMap.values());
			exemptSet.add(allVersions.lastKey());
			
			final SortedMap<String, DirectoryEntry> purgeVersions = new TreeMap<String, DirectoryEntry>();
			// Walks versions in the sorted map's order, first key first. Example: five versions,
			// max 3, min 1, none announced. The first two are purged for exceeding max, leaving 3.
			// Later ones go only if expired, stopping once 2 would drop to 1.
			for (final Entry<String, DirectoryEntry> item : allVersions.entrySet()) {
				final String version = item.getKey();
				if (keepVersionNum > maxVersionNum) {
					if (!exemptSet.contains(version)) {
						LOGGER.debugf("purge version %s because it is over maxVersionNum limit", version);
						purgeVersions.put(version, item.getValue());
						--keepVersionNum;
					} else {
						LOGGER.debugf("Excempt version %s from purging although over maxVersionNum", version);
					}
				} else {
					// Expiry is parsed only once the count is within the maximum; here exemption
					// comes only from the announce map, not from the last-key rule.
					final long expireTime = TimeUtil.convertISO8601DateToEpoc(item.getValue().getMetaData().getExpireTime());
					if ((expireTime < currentTime) && (keepVersionNum > minVersionNum)) {
						if (!latestAnnounceMap.containsValue(version)) {
							LOGGER.debugf("purge version %s because it has expired", version);
							purgeVersions.put(item.getKey(), item.getValue());
							--keepVersionNum;
						} else {
							LOGGER.debugf("Exempt version %s from purging" 
									+ "although expired", version);
						}
					} else if (keepVersionNum <= minVersionNum) {
						break;
					}
				}
			}
			
			if (!purgeVersions.isEmpty()) {
				LOGGER.debugf("purge data set: %s", purgeVersions);
				for (final Entry<String, DirectoryEntry> entry : purgeVersions.entrySet()) {
					final DataPointer pointer = entry.getValue().getDataPointer();
					// A version whose content is already gone is logged and skipped; any other
					// failure aborts the loop, and removals already done are not undone.
					try {
						repoFactory.getRepository(pointer.getRepositoryType()).remove(pointer );
						LOGGER.infof("removed archive data: dataPointer = %s", pointer);
					} catch (EntityNotFoundException e) {
						LOGGER.infof("data is not found: dataPointer = %s", pointer);
					}
				}
			}
		} catch (Exception e) {
			// Every exception, including a bad expire time, is wrapped into
			// RepositoryWriteException naming the topic.
			throw new RepositoryWriteException(String.format("failed to purge data: %s", topic), e);
		} finally {
			tracer.stopAndLogTracer();
		}
	}
	
	
	public void removeTopic(String topic, boolean skipContentDeletion) throws RepositoryWriteException {
		final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "removeAllVersions: " + topic);
		try {
			// Content is removed first and directory metadata only afterward, so a removal failure
			// other than EntityNotFoundException leaves the metadata in place.
			final SortedMap<String, DirectoryEntry> allVersions = directoryStore.getAllVersons(topic);
			// With skipContentDeletion the stored content is left alone and only the directory
			// metadata is dropped.
			if (skipContentDeletion) {
				LOGGER.infof("skipContentDeletion is true");
			} else {
				for (final DirectoryEntry dirEntry : allVersions.values()) {
					final DataPointer dataPointer = dirEntry.getDataPointer();
					final Repository repo = repoFactory.getRepository(dataPointer.getRepositoryType());
					try {
						repo.remove(dataPointer);
						LOGGER.infof("for topic %s, removed content at %s", topic, dataPointer);						
					} catch (EntityNotFoundException e) {
						LOGGER.infof("for topic %s, content is not found at %s", topic, dataPointer);						
					}
				}
			}
			
			directoryStore.removeTopic(topic);
			LOGGER.infof("for topic %s, removed meta data for all versiosn", topic);
		} catch (Exception e) {
			throw new RepositoryWriteException(String.format("failed to remove topic: %s", topic), e);
		} finally {
			tracer.stopAndLogTracer();
		}
		
	}
	
}
