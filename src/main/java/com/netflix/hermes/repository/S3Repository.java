/*
 * Stores, reads and deletes content in S3 for a LeafRepository, taking bucket, key and an optional
 * region from an S3DataPointer. Content is uploaded in one put or, when chunking is on for the
 * topic and the metadata size passes the topic threshold, as chunks through the Astyanax
 * chunked-storage recipes over an S3ChunkedStorageProvider. putContent reports that choice in
 * PutResult, and reads and deletes later follow metaData.getIsChunked() to take the same path.
 * Reads land in TempFileManager temp files, and a cached temp file is reused only after it matches
 * the size and checksum that getContentInfo reads back from S3.
 */
package com.netflix.hermes.repository;

import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.recipes.storage.ChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ObjectDeleter;
import com.netflix.astyanax.recipes.storage.ObjectInfoReader;
import com.netflix.astyanax.recipes.storage.ObjectMetadata;
import com.netflix.astyanax.recipes.storage.ObjectReader;
import com.netflix.astyanax.recipes.storage.ObjectWriter;
import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.NFS3Exception;
import com.netflix.aws.S3.S3Manager;
import com.netflix.aws.S3.S3Object;
import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.Content;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.data.S3DataPointer;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.util.ChecksumAlgo;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONObject;
import org.jets3t.service.S3ServiceException;

@FineGrainedLazySingleton
class S3Repository extends LeafRepository {

    private static final ILog logger = LogManager.getLogger(S3Repository.class);

    /**
     * Each operation appends its own suffix ("get", "put", "remove", "copyFile") so their tracers
     * are told apart.
     */
    private static final String TRACER_PREFIX = "Hermes:S3Repository:";

    /**
     * Client lookup happens per call through getNFS3, so no INFS3 client is kept in this object.
     */
    private final S3Manager s3Manager;

    @Inject
    public S3Repository(
        DirectoryStore directoryStore,
        DataEntryUtil dataEntryUtil,
        S3Manager s3Manager)
    {
        super(directoryStore, dataEntryUtil);
        this.s3Manager = s3Manager;
    }

    /**
     * A pointer without a region gets the manager's default client; otherwise the client for that
     * region is used, for get, put, remove and the cache check alike.
     */
    private INFS3 getNFS3(S3DataPointer s3Pointer) {
        NetflixConfiguration.RegionEnum region = s3Pointer.getRegion();
        if (region == null) {
            return s3Manager.getNFS3();
        } else {
            return s3Manager.getNFS3(region);
        }
    }

    /**
     * Returns the content as a local file, either a cached temp file that passes validation or a
     * fresh download. A not-found from either read path becomes ContentNotFoundException; any
     * other Throwable, including a failed cast to S3DataPointer or the metadata check below,
     * becomes RepositoryReadException.
     */
    @Override
    protected Content getContent(DataPointer pointer, GetOption option, MetaData metaData)
            throws ContentNotFoundException, RepositoryReadException {

        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "get");

        try {
            final String topic = pointer.getTopic();

            // type cast to S3DataPointer
            S3DataPointer s3Pointer = (S3DataPointer)pointer;
            // Later steps call metaData.getIsChunked() whenever the pointer says it has metadata,
            // so the mismatch is caught here before any S3 call.
            if (s3Pointer.hasMetaData() && metaData == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            // check if there is existing cached temp file
            if (option.useCachedFile()) {
                // The lookup matches the pointer's topic, version and hashCode prefix; null means
                // no file or more than one.
                File cachedTempFile = TempFileManager.getCachedTempFile(s3Pointer);

                if (cachedTempFile != null) {
                    // verify temp file is valid
                    ContentInfo contentInfo = getContentInfo(s3Pointer, metaData);
                    if (TempFileManager.isValidCachedFile(s3Pointer, cachedTempFile, contentInfo)) {
                        // cached temp file is valid
                        logger.infof("return verified cached temp file: dataPointer = %s, cachedTempFile = %s",
                                pointer, cachedTempFile.getCanonicalPath());
                        return new Content(cachedTempFile);
                    } else {
                        // cached temp file is invalid, fall through
                        logger.infof("delete invalid cached temp file and continue with download: dataPointer = %s, cachedTempFile = %s",
                                pointer, cachedTempFile.getCanonicalPath());
                        // local cleanup
                        cachedTempFile.delete();
                        // continue to try download again
                    }
                }
            }

            // step through downloading
            File contentFile = TempFileManager.createTempFileWithCleanup(s3Pointer, option);
            try {
                INFS3 nfs3 = getNFS3(s3Pointer);
                // The short-circuit keeps metaData from being touched when the pointer has none,
                // and the flag mirrors what putContent returned when the object was written.
                if (s3Pointer.hasMetaData() && metaData.getIsChunked()) {
                    logger.debug("get chunked object");

                    // download large object in chunks
                    ChunkedStorageProvider s3Provider = new S3ChunkedStorageProvider(s3Pointer.getBucket(), nfs3);

                    FileOutputStream outputStream = new FileOutputStream(contentFile);
                    try {
                        // Concurrency, batch size and maximum wait all come from per-topic config,
                        // so large reads can be tuned per topic.
                        ObjectReader chunkedReader = new ObjectReader(s3Provider, s3Pointer.getKey(), outputStream)
                                .withConcurrencyLevel(ChunkedStorageConfig.getReadConcurrency(topic))
                                .withBatchSize(ChunkedStorageConfig.getReadRandomizationWindowSize(topic))
                                .withMaxWaitTime(ChunkedStorageConfig.getChunkingReadTimeout(topic));
                        chunkedReader.call();
                    } finally {
                        // Closing quietly in finally means an error while closing cannot replace
                        // the reader's own failure.
                        if (outputStream != null) {
                            IOUtils.closeQuietly(outputStream);
                        }
                    }
                } else {
                    try {
                        // download the object in one shot
                        S3Object s3Object = nfs3.getObject(s3Pointer.getBucket(), s3Pointer.getKey());
                        copyFile(s3Object, contentFile);
                    } catch (NFS3Exception e) {
                        // A missing key is turned into the same NotFoundException the chunked
                        // reader throws, so the outer handler maps both to
                        // ContentNotFoundException.
                        if (e.getErrorCode() == NFS3Exception.ErrorType.NOSUCHKEY.ordinal()) {
                            throw new NotFoundException("chunk record not found", e);
                        } else {
                            throw e;
                        }
                    }
                }

                return new Content(contentFile);
            } catch (Throwable t) {
                // local cleanup on download failure
                contentFile.delete();
                // The partial file is already deleted; rethrowing the original Throwable lets the
                // outer catch blocks pick the exception type.
                throw t;
            }

        } catch (NotFoundException e) {
            // Reached for a missing single object or missing chunk data alike.
            throw new ContentNotFoundException(String.format("failed to find content from S3 repository: data pointer = %s", pointer), e);

        } catch (Throwable t) {
            throw new RepositoryReadException(String.format("failed to retrieve content from S3 repository: data pointer = %s", pointer), t);

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Builds the expected size and checksum used to validate a cached file. A chunked object gives
     * its size from chunk info and its checksum from the JSON attributes putContent wrote. A
     * single object gives Content-Length and the checksum/checksum-algo user metadata; if either
     * is missing, S3's base64 MD5 with algorithm MD5 is used instead. Whatever stays unknown is
     * left as INVALID_SIZE or null, which isValidCachedFile treats as a skipped check. A stored
     * algorithm name that ChecksumAlgo does not define makes valueOf throw, which getContent
     * reports as RepositoryReadException.
     */
    private ContentInfo getContentInfo(S3DataPointer s3Pointer, MetaData metaData) throws Exception {
        // use invalid size, so caller of isValidCachedFile() can decide how to handle it
        long contentLength = ContentInfo.INVALID_SIZE;
        String checksum = null;
        String checksumAlgoName = null;
        INFS3 nfs3 = getNFS3(s3Pointer);
        if (s3Pointer.hasMetaData() && metaData.getIsChunked()) {
            ChunkedStorageProvider s3Provider = new S3ChunkedStorageProvider(s3Pointer.getBucket(), nfs3);
            ObjectInfoReader objInfoReader = new ObjectInfoReader(s3Provider, s3Pointer.getKey());
            ObjectMetadata objMetadata = objInfoReader.call();
            contentLength = objMetadata.getObjectSize();
            String attributes = objMetadata.getAttributes();
            if (attributes != null) {
                JSONObject jsonObj = new JSONObject(attributes);
                // Attribute keys must match the ones putContent writes. A missing key leaves the
                // value null, so the checksum check is skipped.
                checksum = jsonObj.optString("checksum", null);
                checksumAlgoName = jsonObj.optString("checksum-algo", null);
            }
        } else {
            S3Object s3Obj = nfs3.getObjectDetails(s3Pointer.getBucket(), s3Pointer.getKey(), null, null, null, null);
            Object lengthObj = s3Obj.getMetadata("Content-Length");
            if (lengthObj != null) {
                // Parsing through toString accepts the header whatever object type the client
                // stores it as, as long as its text is a decimal number.
                contentLength = Long.parseLong(lengthObj.toString());
            }
            // get checksum info from S3 metadata
            checksum = (String)s3Obj.getMetadata("checksum");
            checksumAlgoName = (String)s3Obj.getMetadata("checksum-algo");
            if (checksum == null || checksumAlgoName == null) {
                logger.debugf("checksum or checksumAlgoName is null: bucket name = %s, object key = %s, metadata map = %s",
                        s3Obj.getBucketName(), s3Obj.getKey(), s3Obj.getMetadataMap());
                // get checksum info from S3Object for compatibility in case S3Object wasn't uploaded via Hermes S3Repository (e.g. hadoop)
                logger.debugf("try MD5 hash if S3Object wasn't uploaded via Hermes S3Repository (e.g. hadoop)");
                // If S3 gives no MD5 either, checksum stays null and the warning below fires.
                checksum = s3Obj.getMd5HashAsBase64();
                checksumAlgoName = ChecksumAlgo.MD5.name();
            }
        }
        if (contentLength == ContentInfo.INVALID_SIZE) {
            logger.warnf("could not get contentLength: %s", s3Pointer);
        }
        if (checksum == null || checksumAlgoName == null) {
            logger.warnf("cannot get checksum info: %s", s3Pointer);
        }
        return new ContentInfo.Builder()
                .size(contentLength)
                .checksum(checksum)
                .checksumAlgo(checksumAlgoName == null ? null : ChecksumAlgo.valueOf(checksumAlgoName))
                .build();
    }

    /**
     * Uploads the entry under the pointer's key and returns whether it was chunked; callers must
     * keep that flag, because getContent and removeContent pick their path from it. Chunking needs
     * the topic switch, metadata on the pointer, and getSize() strictly above the threshold: with
     * a threshold of 1000, a size of 1500 is chunked and a size of 1000 goes in one put. Any
     * Exception, including the cast and metadata check, becomes RepositoryWriteException.
     */
    @Override
    protected PutResult putContent(DataPointer pointer, DataEntry entry)
                throws EntityExistsException, RepositoryWriteException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "put");
        try {
            final String topic = pointer.getTopic();

            MetaData metaData = entry.getMetaData();
            PutResult putResult = new PutResult();

            // type cast to S3DataPointer
            S3DataPointer s3Pointer = (S3DataPointer)pointer;
            if (s3Pointer.hasMetaData() && entry.getMetaData() == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            String bucket = s3Pointer.getBucket();
            long chunkingThreshold = ChunkedStorageConfig.getS3ChunkingThreshold(topic);
            INFS3 nfs3 = getNFS3(s3Pointer);
            if (ChunkedStorageConfig.getChunkingEnabled(topic) &&
                    s3Pointer.hasMetaData() && entry.getMetaData().getSize() > chunkingThreshold)
            {
                logger.debugf("split large object (%d) into chunks (%d)", entry.getMetaData().getSize(), chunkingThreshold);

                // The compressed checksum is stored because the downloaded file holds the bytes as
                // stored, so isValidCachedFile can hash that file directly.
                JSONObject metaInfo = new JSONObject();
                metaInfo.put("checksum", metaData.getCompressedChecksum());
                metaInfo.put("checksum-algo", metaData.getChecksumAlgo().name());
                String attributes = metaInfo.toString();
                logger.debugf("attributes = %s, dataPointer = %s", attributes, s3Pointer);

                // upload large object as chunks
                ChunkedStorageProvider s3Provider = new S3ChunkedStorageProvider(bucket, nfs3);
                // The writer consumes the entry's stream and splits it using the topic's chunk
                // size, concurrency and timeout; the attributes are kept with the chunks for
                // getContentInfo to read.
                ObjectWriter chunkedWriter = new ObjectWriter(s3Provider, s3Pointer.getKey(), entry.getContentAsInputStream())
                        .withChunkSize((int) ChunkedStorageConfig.getS3ChunkSize(topic))
                        .withConcurrencyLevel(ChunkedStorageConfig.getWriteConcurrency(topic))
                        .withMaxWaitTime(ChunkedStorageConfig.getChunkingWriteTimeout(topic))
                        .withAttributes(attributes);
                chunkedWriter.call();

                // Only this branch sets the flag; a single put returns the PutResult as
                // constructed.
                putResult.setIsChunked(true);
            } else {
                // upload object in one shot
                S3Object s3Obj = new S3Object(s3Pointer.getKey());
                s3Obj.setDataInputStream(entry.getContentAsInputStream());

                // The declared length uses the compressed size, consistent with the compressed
                // checksum stored beside it.
                s3Obj.setContentLength(metaData.getCompressedSize());

                // Without a compressed checksum no checksum keys are written, and getContentInfo
                // later falls back to S3's MD5 for this object.
                if (metaData.getCompressedChecksum() != null) {
                    s3Obj.addMetadata("checksum", metaData.getCompressedChecksum());
                    s3Obj.addMetadata("checksum-algo", metaData.getChecksumAlgo().name());
                }

                logger.debugf("metadata map = %s, dataPointer = %s", s3Obj.getMetadataMap(), s3Pointer);
                nfs3.putObject(bucket, s3Obj);
            }

            return putResult;

        } catch (Exception e) {
            throw new RepositoryWriteException(String.format("failed to write content: data pointer = %s", pointer), e);

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Deletes either the single object or all chunks, choosing by metaData.getIsChunked() as
     * getContent does. A missing key, reported as NOSUCHKEY by the client or as NotFoundException
     * by the chunk deleter, becomes EntityNotFoundException; every other failure becomes
     * RepositoryWriteException. NFS3Exception is caught first so its error code can be inspected
     * before the general handler.
     */
    @Override
    protected void removeContent(DataPointer pointer, MetaData metaData)
            throws EntityNotFoundException, RepositoryWriteException
    {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "remove");
        try {
            // type cast to S3DataPointer
            S3DataPointer s3Pointer = (S3DataPointer)pointer;
            if (s3Pointer.hasMetaData() && metaData == null) {
                throw new IllegalArgumentException("hasMetaData() is true but metaData is null");
            }

            INFS3 nfs3 = getNFS3(s3Pointer);
            if (s3Pointer.hasMetaData() && metaData.getIsChunked()) {
                logger.debug("remove chunked object");

                // remove large object as chunks
                ChunkedStorageProvider s3Provider = new S3ChunkedStorageProvider(s3Pointer.getBucket(), nfs3);
                ObjectDeleter chunkedDeleter = new ObjectDeleter(s3Provider, s3Pointer.getKey());
                chunkedDeleter.call();
            } else {
                // remove the object in one shot
                nfs3.deleteObject(s3Pointer.getBucket(), s3Pointer.getKey());
            }

        } catch (NFS3Exception e) {
            if (e.getErrorCode() == NFS3Exception.ErrorType.NOSUCHKEY.ordinal()) {
                // already deleted
                throw new EntityNotFoundException(String.format("content not found: data pointer = %s", pointer), e);
            } else {
                throw new RepositoryWriteException(String.format("failed to remove content: data pointer = %s", pointer), e);
            }

        } catch (NotFoundException e) {
            throw new EntityNotFoundException(String.format("content not found: data pointer = %s", pointer), e);

        } catch (Exception e) {
            throw new RepositoryWriteException(String.format("failed to remove content: data pointer = %s", pointer), e);

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Streams the S3 object body into the local file with copyLarge, whose long byte count suits
     * large objects. The three catch blocks differ only in their log message and all wrap the
     * cause in S3ServiceException for getContent to report. The finally block closes the local
     * file and the object's data stream, ignoring close errors so the copy error is what surfaces.
     */
    private void copyFile(S3Object remoteFile, File localFile) throws S3ServiceException {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "copyFile");

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = remoteFile.getDataInputStream();
            outputStream = new FileOutputStream(localFile);

            IOUtils.copyLarge(inputStream, outputStream);

        } catch (FileNotFoundException fnfe) {
            logger.error("Unable to find local file", fnfe);
            throw new S3ServiceException(fnfe);

        } catch (SocketTimeoutException ste) {
            logger.error("Socket timeout while reading file from S3", ste);
            throw new S3ServiceException(ste);

        } catch (IOException ioe) {
            logger.error("IOException while reading file from S3", ioe);
            throw new S3ServiceException(ioe);

        } finally  {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ignored) { }
            }
            try { remoteFile.closeDataInputStream(); } catch (IOException ignored) { }
            tracer.stopAndLogTracer();
        }
    }
}
