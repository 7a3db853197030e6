/*
 * Stores, fetches and deletes content in Cassandra for a LeafRepository, using the cluster,
 * keyspace, column family, row and column carried in a CassandraDataPointer. Small values live in
 * one column that is read and written at local quorum. Values whose metadata size passes the
 * per-topic threshold are split by the Astyanax chunked-storage recipe under the object name
 * "row/column", with checksum attributes stored next to them. putContent reports chunking in its
 * PutResult, while getContent and removeContent pick the chunked or single-column path from
 * MetaData.getIsChunked(), so an entry's metadata must match how it was written. Chunked reads
 * land in a temp file, and a cached one is reused when TempFileManager accepts it against the
 * stored size and checksum.
 */
package com.netflix.hermes.repository;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.recipes.storage.CassandraChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ObjectDeleter;
import com.netflix.astyanax.recipes.storage.ObjectInfoReader;
import com.netflix.astyanax.recipes.storage.ObjectMetadata;
import com.netflix.astyanax.recipes.storage.ObjectReader;
import com.netflix.astyanax.recipes.storage.ObjectWriter;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.Content;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.InvalidDataException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.util.ChecksumAlgo;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.io.File;
import java.io.FileOutputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONObject;

@FineGrainedLazySingleton
class CassandraRepository extends LeafRepository {

    private static final ILog logger = LogManager.getLogger(CassandraRepository.class);

    /**
     * Prefix for tracer names, giving "Hermes: CassandraRepository: get", "... put" and "...
     * remove".
     */
    private static final String TRACER_PREFIX = "Hermes: CassandraRepository: ";

    /**
     * Used to resolve a Keyspace on every call from the pointer's cluster and keyspace names; no
     * keyspace is held between calls.
     */
    private final NFAstyanaxManager astxMgr;

    @Inject
    public CassandraRepository(DirectoryStore directoryStore,
                               DataEntryUtil dataEntryUtil,
                               NFAstyanaxManager astxMgr) {
        super(directoryStore, dataEntryUtil);

        this.astxMgr = astxMgr;
    }

    /**
     * Fetches content either as one column value held in memory or as a chunked object streamed
     * into a temp file, and wraps every failure as ContentNotFoundException or
     * RepositoryReadException.
     */
    @Override
    protected Content getContent(DataPointer pointer, GetOption option, MetaData metaData)
            throws ContentNotFoundException, RepositoryReadException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "get");

        try {
            String topic = pointer.getTopic();

            // A pointer of another type throws ClassCastException here, which the Throwable catch
            // below turns into RepositoryReadException.
            CassandraDataPointer cassPointer = (CassandraDataPointer) pointer;

            // metaData is dereferenced below whenever the pointer reports metadata, so the
            // mismatch fails early; it too surfaces as RepositoryReadException.
            if (cassPointer.hasMetaData() && metaData == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            Keyspace keyspace = astxMgr.getKeyspace(cassPointer.getCluster(), cassPointer.getKeyspace());
            // Row keys and column names use string serializers to match the String row id and
            // column taken from the pointer.
            ColumnFamily<String, String> columnFamily =
                    new ColumnFamily<String, String>(
                            cassPointer.getColumnFamily(),
                            StringSerializer.get(),
                            StringSerializer.get());

            // Without pointer metadata the content is read as a single column, even when it was
            // stored in chunks.
            if (cassPointer.hasMetaData() && metaData.getIsChunked()) {
                logger.debug("get chunked object");

                if (option.useCachedFile()) {
                    logger.debug("trying to search cached temp file");

                    File cachedTempFile = TempFileManager.getCachedTempFile(cassPointer);
                    if (cachedTempFile != null) {
                        // Reads the chunked object's size and checksum from Cassandra so the
                        // cached file can be checked against what is stored now.
                        ContentInfo contentInfo = getContentInfo(cassPointer, metaData);
                        if (TempFileManager.isValidCachedFile(
                                cassPointer, cachedTempFile, contentInfo)) {
                            logger.infof("return verified cached temp file: dataPointer = %s, cachedTempFile = %s",
                                    new Object[]{pointer, cachedTempFile.getCanonicalPath()});

                            return new Content(cachedTempFile);
                        } else {
                            logger.infof("delete invalid cached temp file and continue with download: dataPointer = %s, cachedTempFile = %s",
                                    new Object[]{pointer, cachedTempFile.getCanonicalPath()});

                            // The delete result is not checked; the code then falls through to a
                            // fresh download into a new temp file.
                            cachedTempFile.delete();
                        }
                    }
                }

                File contentFile = TempFileManager.createTempFileWithCleanup(cassPointer, option);
                FileOutputStream outputStream = new FileOutputStream(contentFile);
                try {
                    ChunkedStorageProvider cassProvider =
                            new CassandraChunkedStorageProvider(keyspace, columnFamily);

                    String objectName = getObjectNameForChunkedStorage(
                            cassPointer.getRowId(), cassPointer.getColumn());

                    // Per-topic settings with the defaults in ChunkedStorageConfig: 6 concurrent
                    // reads, a batch size of 6 taken from the randomization window, and a maximum
                    // wait of 60.
                    ObjectReader chunkedReader = new ObjectReader(cassProvider, objectName, outputStream)
                            .withConcurrencyLevel(ChunkedStorageConfig.getReadConcurrency(topic))
                            .withBatchSize(ChunkedStorageConfig.getReadRandomizationWindowSize(topic))
                            .withMaxWaitTime(ChunkedStorageConfig.getChunkingReadTimeout(topic));

                    // Blocks until the reader has written every chunk to outputStream.
                    chunkedReader.call();

                    return new Content(contentFile);
                } catch (Throwable t) {
                    // Removes the partly written file so no truncated content is left behind, then
                    // rethrows so the outer catch wraps the failure.
                    contentFile.delete();
                    throw t;
                } finally {
                    if (outputStream != null) {
                        // The stream is closed on both success and failure; the returned Content
                        // refers to the file on disk, not to this stream.
                        IOUtils.closeQuietly(outputStream);
                    }
                }
            } else {
                // Reads the single column at LOCAL_QUORUM, the same level used for the
                // single-column write and delete.
                Column<String> result =
                        keyspace.prepareQuery(columnFamily)
                                .setConsistencyLevel(ConsistencyLevel.CL_LOCAL_QUORUM)
                                .getKey(cassPointer.getRowId())
                                .getColumn(cassPointer.getColumn())
                                .execute().getResult();

                return new Content(result.getByteArrayValue());
            }
        } catch (NotFoundException e) {
            throw new ContentNotFoundException(String
                    .format("failed to find content from cassandra repository: data pointer = %s", pointer), e);
        } catch (Throwable t) {
            throw new RepositoryReadException(String
                    .format("failed to retrieve content from cassandra repository: data pointer = %s", pointer), t);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Builds the size, checksum and checksum algorithm of a chunked object from the metadata the
     * chunked writer stored, for use when checking a cached temp file.
     */
    private ContentInfo getContentInfo(CassandraDataPointer cassPointer, MetaData metaData)
            throws Exception {
        long contentLength = ContentInfo.INVALID_SIZE;
        String checksum = null;
        String checksumAlgoName = null;

        Keyspace keyspace = astxMgr.getKeyspace(cassPointer.getCluster(), cassPointer.getKeyspace());
        ColumnFamily<String, String> columnFamily =
                new ColumnFamily<String, String>(
                        cassPointer.getColumnFamily(),
                        StringSerializer.get(),
                        StringSerializer.get());

        ChunkedStorageProvider cassProvider =
                new CassandraChunkedStorageProvider(keyspace, columnFamily);

        String objectName = getObjectNameForChunkedStorage(
                cassPointer.getRowId(), cassPointer.getColumn());

        ObjectInfoReader objInfoReader = new ObjectInfoReader(cassProvider, objectName);
        ObjectMetadata objMetadata = objInfoReader.call();
        contentLength = objMetadata.getObjectSize();

        // Attributes are the JSON written by putContent, with the keys "checksum" and
        // "checksum-algo".
        String attributes = objMetadata.getAttributes();
        if (attributes != null) {
            JSONObject jsonObj = new JSONObject(attributes);
            checksum = jsonObj.getString("checksum");
            checksumAlgoName = jsonObj.getString("checksum-algo");
        } else {
            // Without attributes, checksum and algorithm stay null and only the size is checked
            // below.
            logger.warnf("cannot get attributes field from chunking meta data: %s", new Object[]{cassPointer});
        }

        // A zero or negative size throws here, and getContent wraps the exception as
        // RepositoryReadException instead of downloading.
        if (contentLength <= 0) {
            throw new InvalidDataException(String.format("could not get contentLength: %s", cassPointer));
        }

        return new ContentInfo.Builder()
                .size(contentLength)
                .checksum(checksum)
                .checksumAlgo((checksumAlgoName == null) ? null : ChecksumAlgo.valueOf(checksumAlgoName))
                .build();
    }

    /**
     * Writes the entry as chunks or as a single column and returns a PutResult whose isChunked
     * flag says which was used; every exception is wrapped as RepositoryWriteException.
     */
    @Override
    protected PutResult putContent(DataPointer pointer, DataEntry entry)
            throws EntityExistsException, RepositoryWriteException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "put");

        try {
            String topic = pointer.getTopic();

            MetaData metaData = entry.getMetaData();

            PutResult putResult = new PutResult();

            CassandraDataPointer cassPointer = (CassandraDataPointer) pointer;
            if (cassPointer.hasMetaData() && entry.getMetaData() == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            Keyspace keyspace = astxMgr.getKeyspace(cassPointer.getCluster(), cassPointer.getKeyspace());
            ColumnFamily<String, String> columnFamily =
                    new ColumnFamily<String, String>(
                            cassPointer.getColumnFamily(),
                            StringSerializer.get(),
                            StringSerializer.get());

            // With the default threshold of 1048576 bytes, an entry of 1048577 bytes is chunked
            // and one of exactly 1048576 bytes is not, because the test below uses a strict
            // greater-than.
            long chunkingThreshold = ChunkedStorageConfig.getCassChunkingThreshold(topic);

            // Chunking needs all three conditions: chunking is enabled for the topic, the pointer
            // carries metadata, and the declared size is over the threshold.
            if (ChunkedStorageConfig.getChunkingEnabled(topic) &&
                cassPointer.hasMetaData() &&
                entry.getMetaData().getSize() > chunkingThreshold) {
                logger.debugf("split large object (%d) into chunks (%d)",
                        new Object[]{entry.getMetaData().getSize(), chunkingThreshold});

                JSONObject metaInfo = new JSONObject();
                // The compressed checksum and the algorithm name are stored with the chunks, and
                // getContentInfo reads them back to check cached files.
                metaInfo.put("checksum", metaData.getCompressedChecksum());
                metaInfo.put("checksum-algo", metaData.getChecksumAlgo().name());

                String attributes = metaInfo.toString();

                logger.debugf("attributes = %s, dataPointer = %s",
                        new Object[]{attributes, cassPointer});

                ChunkedStorageProvider cassProvider =
                        new CassandraChunkedStorageProvider(keyspace, columnFamily);

                String objectName = getObjectNameForChunkedStorage(
                        cassPointer.getRowId(), cassPointer.getColumn());

                // The long chunk size is narrowed to int; at the default of 262144 bytes, a
                // 1572864-byte entry is written as 6 chunks.
                ObjectWriter chunkedWriter =
                        new ObjectWriter(cassProvider, objectName, entry.getContentAsInputStream())
                            .withChunkSize((int) ChunkedStorageConfig.getCassChunkSize(topic))
                            .withConcurrencyLevel(ChunkedStorageConfig.getWriteConcurrency(topic))
                            .withMaxWaitTime(ChunkedStorageConfig.getChunkingWriteTimeout(topic))
                            .withAttributes(attributes);

                chunkedWriter.call();

                // Tells the caller the entry is chunked; getContent and removeContent rely on
                // MetaData.getIsChunked() to choose the chunked path.
                putResult.setIsChunked(true);
            } else {
                MutationBatch mutationBatch = keyspace.prepareMutationBatch();
                // The third putColumn argument is the TTL, and it is null here.
                mutationBatch.setConsistencyLevel(ConsistencyLevel.CL_LOCAL_QUORUM)
                        .withRow(columnFamily, cassPointer.getRowId())
                        .putColumn(cassPointer.getColumn(), entry.getContentAsByteArray(), null);

                mutationBatch.execute();
            }

            return putResult;
        } catch(Exception e) {
            throw new RepositoryWriteException(
                    String.format("failed to write content: data pointer = %s", pointer), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Deletes chunked content through ObjectDeleter or a single column at LOCAL_QUORUM, choosing
     * the path by the same test as getContent.
     */
    @Override
    protected void removeContent(DataPointer pointer, MetaData metaData)
            throws EntityNotFoundException, RepositoryReadException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "remove");

        try {
            CassandraDataPointer cassPointer = (CassandraDataPointer) pointer;
            if (cassPointer.hasMetaData() && metaData == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            Keyspace keyspace = astxMgr.getKeyspace(cassPointer.getCluster(), cassPointer.getKeyspace());
            ColumnFamily<String, String> columnFamily =
                    new ColumnFamily<String, String>(
                            cassPointer.getColumnFamily(),
                            StringSerializer.get(),
                            StringSerializer.get());

            // With no metadata, only the single column named by the pointer is deleted.
            if (cassPointer.hasMetaData() && metaData.getIsChunked()) {
                logger.debug("remove chunked object");

                ChunkedStorageProvider cassProvider =
                        new CassandraChunkedStorageProvider(keyspace, columnFamily);

                String objectName = getObjectNameForChunkedStorage(
                        cassPointer.getRowId(), cassPointer.getColumn());

                // Deletes the chunked object stored under the same "row/column" name that
                // putContent wrote.
                ObjectDeleter chunkedDeleter = new ObjectDeleter(cassProvider, objectName);

                chunkedDeleter.call();
            } else {
                MutationBatch mutationBatch = keyspace.prepareMutationBatch();
                mutationBatch.setConsistencyLevel(ConsistencyLevel.CL_LOCAL_QUORUM)
                        .withRow(columnFamily, cassPointer.getRowId())
                        .deleteColumn(cassPointer.getColumn());

                mutationBatch.execute();
            }
        } catch (NotFoundException e) {
            throw new EntityNotFoundException(String.format(
                    "failed to remove content from cassandra repository: data pointer = %s", pointer), e);
        } catch(Exception e) {
            throw new RepositoryWriteException(
                    String.format("failed to remove data from cassandra repository for data pointer: %s", pointer), e);
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Gives the shared chunked-object key; for example, row "abc" and column "data" give
     * "abc/data", so get, put, remove and getContentInfo all address the same object.
     */
    private String getObjectNameForChunkedStorage(String rowId, String columnName) {
        return String.format("%s/%s", rowId, columnName);
    }
}
