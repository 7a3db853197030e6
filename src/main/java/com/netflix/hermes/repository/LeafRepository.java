package com.netflix.hermes.repository;

import com.netflix.hermes.data.Content;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataMedium;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

/**
 * Template for leaf stores: metadata lives in DirectoryStore, and content goes through the
 * subclass's getContent, putContent and removeContent.
 */
public abstract class LeafRepository extends AbstractRepository {

	private static final ILog LOGGER = LogManager.getLogger(LeafRepository.class);
	
	private static final String TRACER_PREFIX = "Hermes:LeafRepository:";
	
	private final DataEntryUtil dataEntryUtil;
	
	public LeafRepository(DirectoryStore directoryStore, DataEntryUtil dataEntryUtil) {
		super(directoryStore);
		this.dataEntryUtil = dataEntryUtil;
	}

	/**
	 * Get data from repository
	 * @param pointer data pointer
	 * @return data entry
	 * @throws ContentNotFoundException content not found
	 * @throws DirectoryEntryNotFoundException directory entry/s not found
	 * @throws RepositoryReadException repository read exception
	 */
	@Override
	public DataEntry get(DataPointer pointer) throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException {
		
		return get(pointer, GetOption.DEFAULT_GET_OPTION);
	}
	
	/**
	 * Get data from repository
	 * @param pointer data pointer
	 * @param option get option
	 * @return data entry
	 * @throws ContentNotFoundException content not found
	 * @throws DirectoryEntryNotFoundException directory entry/s not found
	 * @throws RepositoryReadException repository read exception
	 */
	@Override
	public DataEntry get(DataPointer pointer, GetOption option) throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException {
		
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "get");
		
		try {
			
			MetaData metaData = null;
			
			// get meta data if needed
			if(pointer.hasMetaData()) {
				
				// Fetched before content because getContent receives it. It stays null when the
				// pointer carries no metadata.
				metaData = getMetaData(pointer);
				
			}
			else {
				
				LOGGER.info("no need to get meta data");
			}
			
			// get content if needed
			Content content = null;
			
			if(true == pointer.hasContent()) {

				if(option.readDataFromRepo()) {
					
					// get content from implemented repository
					content = getContent(pointer, option, metaData);
					
					LOGGER.debugf("Succeeded to getContent: %s", pointer);
					
				}
				else {
					
					// DataEntry assembly needs a Content object even when nothing is read.
					content = new Content();
					
					// create new empty content object if needed by DataEntry constructor
					LOGGER.info("readDataFromRepo option is false. skip and return default empty Content object");
				}
			}
			else {
				
				content = new Content();
				
				// create new empty content object if needed by DataEntry constructor
				LOGGER.info("hasContent flag is false. skip and return default empty Content object");
			}
			
			DataEntry dataEntry = dataEntryUtil.assembleDataEntry(pointer, metaData, content);
			
			dataEntry = dataEntryUtil.postLoad(dataEntry);
			
			return dataEntry;
			
		} 
		catch(DirectoryEntryNotFoundException e) {
			
			// Both not-found types pass through unchanged, so the catch-all does not turn them
			// into RepositoryReadException.
			throw e;
		} 
		catch(ContentNotFoundException e) {
			
			throw e;
		}
		catch(Exception e) {
			
			throw new RepositoryReadException("failed to get data", e);
		}
		finally {
			
			tracer.stopAndLogTracer();
		}
	}
	
	@Override
	public void put(DataPointer pointer, DataEntry entry) throws EntityExistsException, RepositoryWriteException {
		
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "put");
		
		try {

			// Checked before any upload, so a rejected version stores nothing. Every failure in
			// this method other than EntityExistsException from putContent surfaces as
			// RepositoryWriteException.
			this.directoryStore.validateVersion(pointer.getTopic(), pointer.getVersion());

			// call pre-update handler
			entry = dataEntryUtil.preUpdate(entry);

			MetaData metaData = entry.getMetaData();
			
			DataMedium medium = entry.getDataMedium();
			
			switch(medium) {
			
			case byteArray:
			case file:
				
				// put content to implemented repository
				PutResult putResult = putContent(pointer, entry);
				// Chunked storage is recorded in the metadata written below, so later reads can
				// learn it from the directory entry.
				if(true == putResult.getIsChunked()) {
					metaData = new MetaData.Builder(metaData).isChunked(true).build();
				}
				
				break;
				
			case empty:
				
				// skip putContent if it's empty
				LOGGER.infof("Since DataMedium is empty, skip the upload of content: topic = %s, version = %s", 
						pointer.getTopic(), pointer.getVersion());
				break;
				
			default:
				
				throw new IllegalArgumentException(String.format("unknown data medium: %s", medium.name()));
			}
			
			// Metadata is written last. If the content upload fails, no directory entry points at
			// partial content.
			putMetaData(pointer, metaData);
			
		} 
		catch(EntityExistsException e) {
			
			throw e;
		}
		catch(Exception e) {
			
			throw new RepositoryWriteException(
					String.format("failed to write to directory store: data pointer = %s", pointer), 
					e);
		}
		finally {
			
			tracer.stopAndLogTracer();
		}
	}
	
	/**
	 * Remove data from repository
	 * @param pointer data pointer
	 * @throws EntityNotFoundException entity not found
	 * @throws RepositoryWriteException repository write exception
	 */
	@Override
	public void remove(DataPointer pointer) throws EntityNotFoundException, RepositoryWriteException {
		
		Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "remove");
		
		try {
			
			// A missing content object does not block metadata removal. The not-found error is
			// held and raised only after removeMetaData runs.
			EntityNotFoundException contentNotFoundException = null;
			
			MetaData metaData = null;
			
			// get meta data if needed
			if(true == pointer.hasMetaData()) {
				
				// removeContent receives the metadata, so it is read before either removal.
				metaData = getMetaData(pointer);
			}
			
			// remove content if needed
			if(true == pointer.hasContent()) {
				
				// remove content from implemented repository 
				try {
					removeContent(pointer, metaData);
				}
				catch(EntityNotFoundException e) {
					
					LOGGER.warnf("content cannot be found to be removed: pointer = %s", pointer);
					contentNotFoundException = e;
				}
			}
			
			removeMetaData(pointer);
			
			if(null != contentNotFoundException) {
				
				throw new EntityNotFoundException("content not found", contentNotFoundException); 
			}
			
		} 
		catch(EntityNotFoundException e) {
			
			throw e;
		}
		catch (Exception e) {
			
			throw new RepositoryWriteException(String.format("failed to remove data pointer: %s", pointer), e);
		}
		finally {
			
			tracer.stopAndLogTracer();
		}
	}
	
	protected abstract Content getContent(DataPointer pointer, GetOption option, MetaData metaData) throws ContentNotFoundException, RepositoryReadException;	

	protected abstract PutResult putContent(DataPointer pointer, DataEntry dataEntry) throws EntityExistsException, RepositoryWriteException;

	protected abstract void removeContent(DataPointer pointer, MetaData metaData) throws EntityNotFoundException, RepositoryWriteException;
}
