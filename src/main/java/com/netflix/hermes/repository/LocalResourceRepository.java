/*
 * Leaf repository whose content is a read-only resource found through the configuration library's
 * resource lookup, while directory entries still go through the inherited DirectoryStore handling.
 * Reads load the whole resource into memory as Content. Puts and removes leave the content
 * untouched and report no chunking.
 */
package com.netflix.hermes.repository;

import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.Content;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.LocalResourceDataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * Local resource implementation of Leaf Repository
 * @see LeafRepository
 *
 */
@FineGrainedLazySingleton
class LocalResourceRepository extends LeafRepository {


	@Inject
	public LocalResourceRepository(DirectoryStore directoryStore, DataEntryUtil dataEntryUtil) {
		
		super(directoryStore, dataEntryUtil);
	}

	@Override
	protected Content getContent(DataPointer pointer, GetOption option, MetaData metaData) throws ContentNotFoundException, RepositoryReadException {
		
		// Callers must pass a LocalResourceDataPointer; any other pointer type fails with
		// ClassCastException, which LeafRepository.get wraps as RepositoryReadException.
		LocalResourceDataPointer dataPointer = (LocalResourceDataPointer)pointer;
		
		String resourceName = dataPointer.getResourceName();			
		URL url = NetflixConfiguration.getResource(resourceName);
		// A null URL means no resource has that name; this is reported as ContentNotFoundException
		// rather than as a read error.
		if(null == url) {
			throw new ContentNotFoundException("local resource not found: " + resourceName);
		}
		
		InputStream inputStream = null;
		
		try {
			
			inputStream = url.openStream();
			// Reads the stream to its end, so the full resource is held in one byte array.
			byte[] dataBytes = IOUtils.toByteArray(inputStream);

			return new Content(dataBytes);
			
		} 
		catch (IOException e) {
			
			throw new RepositoryReadException("failed to read local resource file", e);
		}
		finally {
			
			if(null != inputStream) {
				
				// Closed quietly so that a close failure cannot replace the returned content or
				// the original exception.
				IOUtils.closeQuietly(inputStream);
			}
		}
	}
	
	@Override
	protected PutResult putContent(DataPointer pointer, DataEntry dataEntry) throws EntityExistsException, RepositoryWriteException {
		// The shared default result is not chunked, so LeafRepository.put leaves the metadata's
		// chunked flag unchanged.
		return PutResult.DEFAULT_PUT_RESULT;
	}

	
	
	/**
	 * There is no content to delete for a resource; LeafRepository.remove still deletes the
	 * directory entry.
	 */
	@Override
	protected void removeContent(DataPointer pointer, MetaData metaData)
			throws EntityNotFoundException, RepositoryWriteException {
		
	}

}
