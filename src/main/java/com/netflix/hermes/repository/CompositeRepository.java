/*
 * Reads, writes and removes a composite data item made of several leaf items. One directory-store
 * entry holds the composite metadata, whose composite list carries one metadata object per leaf.
 * Each leaf's bytes live in the LeafRepository chosen by that leaf pointer's repository type.
 * Every public operation walks the pointer list, the leaf metadata list and the content or entry
 * list in lockstep by index, so those lists must match the pointer list in size. Writes store all
 * leaf content before the directory entry, and removals delete leaf content before the directory
 * entry.
 */
package com.netflix.hermes.repository;

import com.google.common.collect.Lists;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.CompositeDataEntry;
import com.netflix.hermes.data.CompositeDataPointer;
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

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * CompositeRepository supports multiple data write and read operations
 * by delegating the directory store related work to DirectoryStore class,
 * and binary data related work to LeafRepository class.
 * 
 */
@FineGrainedLazySingleton
public class CompositeRepository extends AbstractRepository {

    private static final ILog LOGGER = LogManager.getLogger(CompositeRepository.class);
    private static final String TRACER_PREFIX = "Hermes:CompositeRepository:";
    /**
     * Resolves the LeafRepository for each leaf pointer from its repository type, so the leaves of
     * one composite can sit in different leaf stores.
     */
    private final LeafRepositoryFactory leafFactory;
    /**
     * Supplies the per-leaf hooks: assembleDataEntry and postLoad on reads, and preUpdate on
     * writes.
     */
    private final DataEntryUtil dataEntryUtil;

    @Inject
    public CompositeRepository(DirectoryStore directoryStore,
                               DataEntryUtil dataEntryUtil,
                               LeafRepositoryFactory leafFactory) {
        super(directoryStore);
        this.leafFactory = leafFactory;
        this.dataEntryUtil = dataEntryUtil;
    }

    @Override
    public DataEntry get(DataPointer pointer)
                throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException {
        // Delegates with GetOption.DEFAULT_GET_OPTION; whether leaf contents are fetched still
        // depends on that option's readDataFromRepo and on each leaf pointer's content flag.
        return get(pointer, GetOption.DEFAULT_GET_OPTION);
    }

    @Override
    public DataEntry get(DataPointer pointer, GetOption option)
                throws ContentNotFoundException, DirectoryEntryNotFoundException, RepositoryReadException {

        // The tracer is stopped in the finally block, so the trace is logged on success and on
        // every exception path.
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "get");
        try {
            // A pointer that is not a CompositeDataPointer throws ClassCastException here, and the
            // generic catch below rewraps it as RepositoryReadException.
            CompositeDataPointer compositePointer = (CompositeDataPointer)pointer;
            List<DataPointer> pointerList = compositePointer.getDataPointerList();

            // get metaData from directory store if necessary
            MetaData compositeMetaData = null;
            List<MetaData> leafMetaDataList = null;
            if (pointer.hasMetaData()) {

                compositeMetaData = getMetaData(compositePointer);
                // The composite list must hold one leaf MetaData per pointer, in pointer order.
                // For example, three pointers with two stored leaf entries fail the check below.
                leafMetaDataList = compositeMetaData.getCompositeList();

                // check validity of metaDataList
                if (leafMetaDataList.size() != pointerList.size()) {
                    String errorMsg = String.format("invalid data: " +
                                       "dataPointer list size = %d, " +
                                       "metaData list size = %d",
                                       pointerList.size(),
                                       leafMetaDataList.size());
                    // This is thrown inside the try, so the generic catch wraps it in a second
                    // RepositoryReadException with the message "failed to get data".
                    throw new RepositoryReadException(errorMsg);
                }
            } else {
                // If no need to get metaData, try to create default empty MetaData object list.
                LOGGER.info("no need to get meta data");
                // One empty MetaData per pointer keeps the list aligned with the pointers, so
                // every index below has a non-null metadata to assemble with. In this branch
                // compositeMetaData stays null and is handed to CompositeDataEntry as null.
                leafMetaDataList = Lists.newArrayListWithExpectedSize(pointerList.size());
                for (int i = 0; i < pointerList.size(); i++) {
                    leafMetaDataList.add(new MetaData());
                }
            }
    
            // get content from repository if necessary
            List<Content> contentList =
                getContentList(pointerList, option, leafMetaDataList);

            // check validity of contentList
            if (contentList.size() != pointerList.size()) {
                String errorMsg = String.format("invalid data: " +
                    "dataPointer list size = %d, " +
                    "content list size = %d",
                    pointerList.size(),
                    contentList.size());
                throw new RepositoryReadException(errorMsg);
            }
    
            // create dataEntry object from pointer, metaData, and content
            List<DataEntry> dataEntryList = new ArrayList<>(contentList.size());
            for (int index = 0; index < contentList.size(); index++) {
    
                // Entry i combines pointer i, leaf metadata i and content i, so the result keeps
                // the order of the composite pointer's list.
                DataEntry childEntry = dataEntryUtil.assembleDataEntry(
                            pointerList.get(index),
                            leafMetaDataList.get(index),
                            contentList.get(index));

                // postLoad may return a different entry object, and that returned object is the
                // one kept.
                childEntry = dataEntryUtil.postLoad(childEntry);
                dataEntryList.add(childEntry);
            }

            return CompositeDataEntry.newInstance(dataEntryList, compositeMetaData, compositePointer);
        } catch (DirectoryEntryNotFoundException e) {
            // Not-found exceptions pass through unchanged, so callers can tell a missing entry or
            // missing content apart from a read failure. Every other exception, including a failed
            // cast or failed size check, becomes RepositoryReadException.
            throw e;
        } catch (ContentNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryReadException("failed to get data", e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    @Override
    public void put(DataPointer pointer, DataEntry entry)
            throws EntityExistsException, RepositoryWriteException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "put");
        try {
            // first validate the version to be updated
            directoryStore.validateVersion(pointer.getTopic(), pointer.getVersion());
            CompositeDataPointer compositePointer = (CompositeDataPointer)pointer;
            List<DataPointer> pointerList = compositePointer.getDataPointerList();
            int leafCount = pointerList.size();

            // check if size of dataPointerList and dataEntryList are equal
            CompositeDataEntry compositeEntry = (CompositeDataEntry)entry;
            // The entry must be a CompositeDataEntry with one leaf entry per pointer. A failed
            // cast, or the RepositoryReadException thrown on a size mismatch, is caught by the
            // generic catch and surfaces as RepositoryWriteException.
            List<DataEntry> entryList = compositeEntry.getDataEntryList();
            if (entryList.size() != leafCount)  {
                String errorMsg = String.format("invalid data: " +
                                   "dataPointer list size = %d, " +
                                   "dataEntry list size = %d",
                                   pointerList.size(),
                                   entryList.size());
                throw new RepositoryReadException(errorMsg);
            }

            // check if size of dataPointerList and metaDataList are equal.
            // compositeList of CompositeMetaData object may be empty. 
            MetaData compositeMetaData = entry.getMetaData();
            List<MetaData> leafMetaDataList = compositeMetaData.getCompositeList();
            // An empty composite list passes for any pointer count, while a non-empty one must
            // match exactly; three pointers with two leaf metadata objects are rejected. The
            // incoming list is only checked here, because the stored composite list is rebuilt
            // from the processed leaf entries below.
            if (!leafMetaDataList.isEmpty() && leafMetaDataList.size() != pointerList.size()) {
                String errorMsg = String.format("invalid data: " +
                                   "dataPointer list size = %d, " +
                                   "metaData list size = %d",
                                   pointerList.size(),
                                   leafMetaDataList.size());
                throw new RepositoryReadException(errorMsg);
            }

            // run preUpdate() on every leaf entry before anything is written
            List<DataEntry> processedEntryList = new ArrayList<>(leafCount);
            // Every preUpdate call finishes before the first upload, so a failure in any preUpdate
            // stops the write before any leaf content is stored.
            for (DataEntry leafEntry : entryList) {

                // call preUpdate() before actually writing data to data repository.
                DataEntry processedEntry = dataEntryUtil.preUpdate(leafEntry);
                processedEntryList.add(processedEntry);
            }

            // write binary data to data repository through data pointer
            List<PutResult> putResultList = putContentList(pointerList, processedEntryList);

            // create list of metaData
            List<MetaData> updatedLeafMetaDataList = new ArrayList<>(leafCount);
            for (int i = 0; i < processedEntryList.size(); i++) {

                // Leaf metadata comes from the processed entry at the same index. Its PutResult
                // sits at that index too, because putContentList adds exactly one result per
                // pointer.
                MetaData updatedLeafMetaData = processedEntryList.get(i).getMetaData();
                PutResult putResult = putResultList.get(i);

                // update isChunked field
                if (putResult.getIsChunked()) {
                    // When the leaf store reports chunked content, the leaf metadata is copied
                    // with isChunked set, and get and remove later pass that metadata to the leaf
                    // repository. With two leaves where only the second result is chunked, only
                    // the second metadata is rebuilt.
                    updatedLeafMetaData = new MetaData.Builder(updatedLeafMetaData)
                                                    .isChunked(true)
                                                    .build();
                }

                updatedLeafMetaDataList.add(updatedLeafMetaData);
            }

            // update the compositeList field of CompositeMetaData object 
            compositeMetaData = new MetaData.Builder(compositeMetaData)
                                            .compositeList(updatedLeafMetaDataList)
                                            .build();

            // finally update directory store
            putMetaData(pointer, compositeMetaData);
        } catch (EntityExistsException e) {
            // The directory entry is written only after all uploads succeed, so a failed upload
            // leaves no directory entry naming unstored content. EntityExistsException passes
            // through; any other failure becomes RepositoryWriteException naming the pointer.
            throw e;
        } catch (Exception e) {
            throw new RepositoryWriteException(
                    String.format("failed to write to directory store: data pointer = %s", pointer), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    @Override
    public void remove(DataPointer pointer) throws EntityNotFoundException, RepositoryWriteException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "remove");
        try {
            // As in get, a non-composite pointer fails the cast and is rewrapped, here as
            // RepositoryWriteException.
            CompositeDataPointer compositePointer = (CompositeDataPointer)pointer;
            List<DataPointer> pointerList = compositePointer.getDataPointerList();

            List<MetaData> metaDataList = null;
            // Leaf metadata is loaded only when the pointer has meta-data; otherwise metaDataList
            // stays null and each leaf repository receives null metadata.
            if (compositePointer.hasMetaData()) {
                MetaData compositeMetaData = getMetaData(compositePointer);
                metaDataList = compositeMetaData.getCompositeList();
            }

            // remove binary data from repository through data pointer.
            // if the content cannot be found, the directory entry is still removed
            // and EntityNotFoundException is thrown afterwards.
            EntityNotFoundException contentNotFoundException = null;
            if (pointer.hasContent()) {
                try {
                    // A RepositoryWriteException from a leaf is not caught here, so it skips the
                    // directory removal and is wrapped by the outer catch.
                    removeContentList(pointerList, metaDataList);
                } catch(EntityNotFoundException e) {
                    LOGGER.warnf("content cannot be found to be removed: pointer = %s", pointer);
                    contentNotFoundException = e;
                }
            }

            // finally remove directory entry
            removeMetaData(pointer);
            // The directory entry is removed before the deferred not-found is raised, so missing
            // leaf content does not leave a directory entry behind; the original exception is kept
            // as the cause.
            if (contentNotFoundException != null) {
                throw new EntityNotFoundException("content not found", contentNotFoundException);
            }
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException passes through unchanged, while every other exception
            // becomes RepositoryWriteException naming the pointer.
            throw e;
        } catch (Exception e) {
            throw new RepositoryWriteException(
                    String.format("failed to remove data pointer: %s", pointer), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Produces one Content per pointer, in pointer order, so callers can index content, pointer
     * and metadata together. metaDataList may be null, and then each leaf repository gets null
     * metadata.
     */
    private List<Content> getContentList(
            List<DataPointer> dataPointerList,
            GetOption option,
            List<MetaData> metaDataList )
            throws RepositoryReadException, ContentNotFoundException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getContentList");
        try {

            // A non-null list of the wrong length is rejected with IllegalArgumentException, which
            // get turns into RepositoryReadException.
            if ((metaDataList != null)
                && (metaDataList.size() != dataPointerList.size())) {
                throw new IllegalArgumentException(
                        "size doesn't match between dataPointerList and metaDataList");
            }

            List<Content> contentList = new ArrayList<>(dataPointerList.size());
            for (int index = 0; index < dataPointerList.size(); index++) {

                DataPointer leafPointer = dataPointerList.get(index);
                LeafRepository leafRepo = leafFactory.getRepository(leafPointer.getRepositoryType());
                Content content = null;
    
                // try to get content from repository if necessary
                if (leafPointer.hasContent()) {
                    if (option.readDataFromRepo()) {
    
                        MetaData leafMetaData = null;
                        if (metaDataList != null) {
                            leafMetaData = metaDataList.get(index);
                        }

                        // The leaf repository receives the stored leaf metadata at the same index,
                        // which can carry the isChunked flag set during put.
                        content = leafRepo.getContent(leafPointer, option, leafMetaData);
                        LOGGER.debugf("Succeeded to getContent: %s", leafPointer);
                    } else {
                        // if content is required but not to be downloaded from repository,
                        // then provide default object in order to avoid null pointer exception to be thrown.
                        content = new Content();
                        LOGGER.info("readDataFromRepo option is false. "
                                    + "skip and return default empty Content object");
                    }
                } else {
                    // create default object of Content class in order to avoid returning null
                    content = new Content();
                    LOGGER.info("hasContent flag is false. skip and return default empty Content object");
                }
    
                contentList.add(content);
            }
            return contentList;

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Uploads each leaf entry through the repository for its pointer's type and returns one
     * PutResult per pointer, in pointer order. entryList is indexed by pointer index, so it must
     * be at least as long as pointerList; put's size check ensures this.
     */
    private List<PutResult> putContentList(List<DataPointer> pointerList, List<DataEntry> entryList)
                throws RepositoryWriteException, EntityExistsException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "putContentList");
        try {
            List<PutResult> putResultList = Lists.newArrayListWithCapacity(pointerList.size());
            for (int index = 0; index < pointerList.size(); index++) {

                DataPointer leafPointer = pointerList.get(index);
                DataEntry leafEntry = entryList.get(index);

                DataMedium medium = leafEntry.getDataMedium();
                // A null medium makes this enum switch throw NullPointerException, and an
                // unhandled medium throws IllegalArgumentException; put's generic catch turns both
                // into RepositoryWriteException.
                switch (medium) {
                case byteArray:
                case file: {
                    LeafRepository leafRepo = leafFactory.getRepository(leafPointer.getRepositoryType());
                    // The byteArray and file cases share this path, and the leaf repository
                    // receives the whole entry, medium included.
                    PutResult putResult = leafRepo.putContent(leafPointer, leafEntry);
                    putResultList.add(putResult);

                    LOGGER.debugf("Succeeded to putContent: %s", leafPointer);
                    break;
                }
                case empty: {
                    LOGGER.infof(
                       "Since DataMedium is empty, skip the upload of content: " +
                       "topic = %s, version = %s",
                        leafPointer.getTopic(),
                        leafPointer.getVersion());

                    // add default object for matching size of list
                    putResultList.add(new PutResult());
                    break;
                }
                default:
                    throw new IllegalArgumentException(String.format("unknown data medium: %s", medium.name()));
                }
            }

            return putResultList;

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Removes each leaf's content through the repository for its pointer's type. Each call gets
     * the stored leaf metadata at the same index, or null when no list was loaded. A non-null list
     * of the wrong length is rejected before any leaf is touched.
     */
    private void removeContentList(List<DataPointer> pointerList, List<MetaData> metaDataList)
            throws RepositoryWriteException, EntityNotFoundException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "putContentList");
        try {
            if ((metaDataList != null)
                && (metaDataList.size() != pointerList.size())) {
                throw new IllegalArgumentException(
                        "size doesn't match between dataPointerList and metaDataList");
            }

            for (int index = 0; index < pointerList.size(); index++) {

                DataPointer leafPointer = pointerList.get(index);
                LeafRepository leafRepo = leafFactory.getRepository(leafPointer.getRepositoryType());

                MetaData leafMetaData = null;
                if (metaDataList != null) {
                    leafMetaData = metaDataList.get(index);
                }
    
                // A leaf that throws ends the loop, so leaves after it are not attempted.
                leafRepo.removeContent(leafPointer, leafMetaData);
                LOGGER.debugf("Succeeded to getContent: %s", leafPointer);
            }

        } finally {
            tracer.stopAndLogTracer();
        }
    }
}
