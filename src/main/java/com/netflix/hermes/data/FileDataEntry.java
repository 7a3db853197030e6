/*
 * Holds a data entry's content in a file, offers byte array and stream views of it, and checks the
 * file against its metadata. Instances come only from newInstance, which rejects a null file and
 * substitutes an empty MetaData for null. validateCompressedData compares the file with the
 * compressed size and checksum, and validateData with the original ones, so postLoad runs the
 * first on the loaded file and the second on the decompressed file.
 */
package com.netflix.hermes.data;

import com.google.common.base.Preconditions;
import com.netflix.hermes.exception.InvalidDataException;
import com.netflix.hermes.util.CompressAlgo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * a {@link DataEntry} stores its content in a file
 */

public class FileDataEntry extends DataEntry {
    private final File contentFile;

    private FileDataEntry(File contentFile, MetaData metaData, DataPointer dataPointer) {
        super(metaData, dataPointer);
        this.contentFile = contentFile;
    }

    /**
     * create a FileDataEntry object
     * 
     * @param contentFile a file containing the content of data
     * @param metaData meta data of the data content, could be null
     * @param dataPointer data pointer info, could be null
     * @return FileDataEntry object
     */
    public static FileDataEntry newInstance(File contentFile, MetaData metaData, DataPointer dataPointer) {
        Preconditions.checkNotNull(contentFile, "contentFile is null");
        if (metaData == null)
            metaData = new MetaData();
        return new FileDataEntry(contentFile, metaData, dataPointer);
    }

    @Override
    public DataMedium getDataMedium() {
        return DataMedium.file;
    }

    @Override
    public byte[] getContentAsByteArray() {
        if (contentFile == null)
            throw new IllegalStateException("contentFile is not set");

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(contentFile);
            // Reads the whole file into memory; the stream is closed in finally, and any
            // IOException is rethrown as an unchecked RuntimeException.
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null)
                IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public InputStream getContentAsInputStream() {
        if (contentFile == null)
            throw new IllegalStateException("contentFile is not set");

        try {
            // The caller owns the returned stream and must close it; a missing file surfaces as an
            // unchecked RuntimeException.
            return new FileInputStream(contentFile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void validateData() throws InvalidDataException {
        validateSize(metaData.getSize());
        validateChecksum(metaData.getChecksum());
    }

    @Override
    void validateCompressedData() throws InvalidDataException {
        // With no compression the stored file is the original data, and preUpdate gives it a
        // compressed checksum equal to the plain one, so there is nothing separate to check.
        if (metaData.getCompressAlgo() == CompressAlgo.none)
            return;
        validateSize(metaData.getCompressedSize());
        validateChecksum(metaData.getCompressedChecksum());
    }

    @Override
    public long getContentSize() {
        return contentFile.length();
    }

    @Override
    protected String getContentChecksum() {
        // Uses the checksum algorithm named in metadata, which preUpdate sets to CRC32.
        return metaData.getChecksumAlgo().calculateChecksum(contentFile);
    }

    public File getFile() {
        return contentFile;
    }
}
