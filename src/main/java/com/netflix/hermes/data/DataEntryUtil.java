package com.netflix.hermes.data;

import com.google.common.base.Preconditions;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.util.ChecksumAlgo;
import com.netflix.hermes.util.CompressAlgo;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.inject.Inject;

/**
 * Utility methods around {@link DataEntry}, a generic container for meta data
 * and the content (possibly null).
 * 
 * This class provides methods to pre-process a data entry before it is
 * written to a repository and to post-process a data entry after it is
 * loaded from a repository, e.g.,
 * <li>before an update, the data entry is pre-processed (e.g., compressed and
 * some meta data generated);
 * <li>after a load, the entry is post-processed (e.g., decompressed)
 */

@FineGrainedLazySingleton
public class DataEntryUtil {
    
    private static final ILog LOGGER = LogManager.getLogger(DataEntryUtil.class);
    
    /**
     * Holder class defers creating the instance until the first getInstance() call; JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DataEntryUtil INSTANCE = new DataEntryUtil();
    }

    
    public static DataEntryUtil getInstance() {
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return SingletonHolder.INSTANCE;
    }

    @Inject
    public DataEntryUtil() {
    }

    /**
     * factory method to assemble a data entry
     */

    public DataEntry assembleDataEntry(DataPointer dataPointer, MetaData metaData, Content content) {
        DataEntry dataEntry = null;
        // A null content and an empty medium both yield a NoContentDataEntry.
        if (content == null) {
            dataEntry = NoContentDataEntry.newInstance(metaData, dataPointer);
        } else {
            DataMedium dataMedium = content.getDataMedium();
            switch (dataMedium) {
                case empty:
                    dataEntry = NoContentDataEntry.newInstance(metaData, dataPointer);
                    break;
                case byteArray:
                    dataEntry = ByteArrayDataEntry.newInstance(content.getContentBytes(), metaData, dataPointer);
                    break;
                case file:
                    dataEntry = FileDataEntry.newInstance(content.getContentFile(), metaData, dataPointer);
                    break;
                default:
                    // Reached only if DataMedium gains a constant not handled here.
                    throw new IllegalArgumentException("unknown data medium: " + dataMedium.name());
            }
        }

        return dataEntry;
    }

    /**
     * pre-process a data entry before the entry is going to be saved to
     * persistent repository
     * 
     * the current implementation performs the following: <p>
     * <li>compress the data entry <li>generate some meta data (compressed size,
     * compressed checksum, etc) and merge the meta data
     * <p>
     * Note that unless the medium is empty, this method creates a new data
     * entry object instead of modifying the original one.
     */

    public DataEntry preUpdate(DataEntry entry) {
        MetaData metaData = entry.getMetaData();
        CompressAlgo compressAlgo = metaData.getCompressAlgo();
        LOGGER.infof("compress data: algo = %s", compressAlgo.name());
        try {
            DataMedium medium = entry.getDataMedium();
            switch (medium) {
                case empty:
                    LOGGER.infof("Since DataMedium is empty, skip the preUpdate processing");
                    break;
                case byteArray:
                    byte[] origBytes = entry.getContentAsByteArray();
                    byte[] compressedBytes = compressAlgo.compress(origBytes);

                    // The plain checksum is always over the uncompressed bytes. With
                    // CompressAlgo.none the compressed checksum reuses it instead of running CRC32
                    // a second time.
                    String checksum = ChecksumAlgo.CRC32.calculateChecksum(origBytes);
                    String compressedChecksum = checksum;
                    if (compressAlgo != CompressAlgo.none)
                        compressedChecksum = ChecksumAlgo.CRC32.calculateChecksum(compressedBytes);

                    // Copies the caller's metadata and overwrites size and checksum fields;
                    // checksumAlgo is forced to CRC32 whatever was set before.
                    MetaData newMetaData = new MetaData.Builder(metaData)
                        .size(origBytes.length)
                        .checksum(checksum)
                        .checksumAlgo(ChecksumAlgo.CRC32)
                        .compressedSize(compressedBytes.length)
                        .compressedChecksum(compressedChecksum)
                        .build();

                    // The new entry holds compressed bytes, while size/checksum describe the
                    // uncompressed data. postLoad checks the compressed fields before
                    // decompressing and the plain ones after.
                    return ByteArrayDataEntry.newInstance(compressedBytes, newMetaData, entry.getDataPointer());
                case file:
                    // Assumes only FileDataEntry reports the file medium; any other type fails the
                    // cast and is wrapped as RepositoryWriteException below.
                    FileDataEntry fileEntry = (FileDataEntry) entry;
                    File origFile = fileEntry.getFile();
                    File compressedFile = compressAlgo.compress(fileEntry.getFile());
                    
                    // Reuses the variables declared in the byteArray case, since all cases share
                    // one switch scope.
                    checksum = ChecksumAlgo.CRC32.calculateChecksum(origFile);
                    compressedChecksum = checksum;
                    if (compressAlgo != CompressAlgo.none)
                        compressedChecksum = ChecksumAlgo.CRC32.calculateChecksum(compressedFile);
                    
                    newMetaData = new MetaData.Builder(metaData).size(origFile.length())
                            .checksum(checksum).checksumAlgo(ChecksumAlgo.CRC32)
                            .compressedSize(compressedFile.length())
                            .compressedChecksum(compressedChecksum).build();
                    return FileDataEntry.newInstance(compressedFile, newMetaData, entry.getDataPointer());
                default:
                    throw new IllegalArgumentException(String.format("unknown data medium: %s", medium.name()));
            }
        } catch (IOException e) {
            // IOException gets its own message; every other exception, including the
            // unknown-medium IllegalArgumentException, is wrapped under the generic one.
            throw new RepositoryWriteException("IOException with preUpdate", e);
        } catch (Exception e) {
            throw new RepositoryWriteException("failed to pre-process data", e);
        }

        // Only the empty medium gets here, so the original entry and its metadata are returned
        // untouched.
        return entry;
    }

    /**
     * post-process a data entry after the entry is loaded from persistent
     * repository;
     * 
     * the current implementation performs the following:
     * <li>examine the meta data of data entry; <li>decompress the data entry
     * <p>
     * Note that the original data entry is discarded and a new data entry is
     * created to hold the decompressed data
     * 
     * @throws RepositoryReadException
     */

    public DataEntry postLoad(DataEntry entry) {
        // do sanity check before decompressing the data
        entry.validateCompressedData();

        // decompress data
        MetaData metaData = entry.getMetaData();
        CompressAlgo compressAlgo = metaData.getCompressAlgo();
        if (compressAlgo == CompressAlgo.none)
            // no op, means neither need to decompress nor to validate data
            return entry;

        LOGGER.infof("decompress data: algo = %s", compressAlgo.name());
        try {
            DataEntry origEntry = null;
            DataMedium medium = entry.getDataMedium();
            switch (medium) {
                case empty:
                    LOGGER.infof("Since DataMedium is empty, skip the postLoad processing");
                    origEntry = entry;
                    break;
                case byteArray:
                    byte[] compressedBytes = entry.getContentAsByteArray();
                    byte[] origBytes = compressAlgo.decompress(compressedBytes);
                    // Metadata is passed on unchanged, so validateData below checks the
                    // decompressed bytes against the uncompressed size and checksum.
                    origEntry = ByteArrayDataEntry.newInstance(origBytes, entry.getMetaData(), entry.getDataPointer());
                    break;
                case file:
                    FileDataEntry fileEntry = (FileDataEntry) entry;
                    File compressedFile = fileEntry.getFile();
                    File origFile = compressAlgo.decompress(compressedFile);
                    origEntry = FileDataEntry.newInstance(origFile, fileEntry.getMetaData(),
                            fileEntry.getDataPointer());
                    break;
                default:
                    throw new IllegalArgumentException(String.format("unknown data medium: %s", medium.name()));
            }
            
            // Runs for every medium, including empty. A failure here is caught below and wrapped
            // as RepositoryReadException.
            origEntry.validateData();
            return origEntry;
        } catch (DataFormatException e) {
            throw new RepositoryReadException("compressed content is ill-formated", e);
        } catch (IOException e) {
            throw new RepositoryReadException("IOException with postLoad", e);
        } catch (Exception e) {
            throw new RepositoryReadException("failed to post-process data", e);
        }
    }


}
