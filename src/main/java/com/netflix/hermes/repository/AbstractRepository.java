/*
 * Gives repositories shared access to version meta data held in a DirectoryStore. Subclasses
 * implement Repository and call these helpers. Reads and removals address the store by the
 * pointer's topic and version, while writes pass the whole pointer.
 */
package com.netflix.hermes.repository;

import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;

/**
 * Base of the repositories: the meta data of every version lives in the directory store.
 */
public abstract class AbstractRepository implements Repository {

	protected final DirectoryStore directoryStore;

	public AbstractRepository(DirectoryStore directoryStore) {
		this.directoryStore = directoryStore;
	}

	protected MetaData getMetaData(DataPointer pointer) throws DirectoryEntryNotFoundException, RepositoryReadException {
		// Splits the pointer into topic and version and returns the meta data of the matching
		// directory entry. The declared DirectoryEntryNotFoundException and
		// RepositoryReadException come from the store lookup.
		return directoryStore.get(pointer.getTopic(), pointer.getVersion()).getMetaData();
	}

	protected void putMetaData(DataPointer pointer, MetaData metaData) throws RepositoryWriteException {
		directoryStore.put(pointer, metaData);
	}

	protected void removeMetaData(DataPointer pointer) throws RepositoryWriteException {
		directoryStore.remove(pointer.getTopic(), pointer.getVersion());
	}
}
