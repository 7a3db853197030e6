package com.netflix.hermes.repository;

import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;

/**
 * Interface for a Repository
 *
 */
public interface Repository {

	/**
	 * Get data from repository
	 * @param pointer data pointer
	 * @return data entry
	 * @throws ContentNotFoundException content not found
	 * @throws DirectoryEntryNotFoundException directory entry/s not found
	 * @throws RepositoryReadException repository read exception
	 */
	public DataEntry get(DataPointer pointer) throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException;

	/**
	 * Get data from repository
	 * @param pointer data pointer
	 * @param option get option
	 * @return data entry
	 * @throws ContentNotFoundException content not found
	 * @throws DirectoryEntryNotFoundException directory entry/s not found
	 * @throws RepositoryReadException repository read exception
	 */
	DataEntry get(DataPointer pointer, GetOption option) throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException;

	/**
	 * Put data into repository
	 * @param pointer data pointer
	 * @param entry data entry
	 * @throws EntityExistsException entity/ies already exists
	 * @throws RepositoryWriteException repository write exception
	 */
	public void put(DataPointer pointer, DataEntry entry) throws EntityExistsException, RepositoryWriteException;

	/**
	 * Remove data from repository
	 * @param pointer data pointer
	 * @throws EntityNotFoundException entity not found
	 * @throws RepositoryWriteException repository write exception
	 */
	public void remove(DataPointer pointer) throws EntityNotFoundException, RepositoryWriteException;
}
