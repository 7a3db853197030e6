package com.netflix.apputils.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts only the first entry of a zip archive into a single file.
 */
public class ZipFileUtil
{
    /** Extension for zip files */
    private static final String ZIP_FILE_EXT = ".zip";


    /**
     * Unzip the file represented by the specified file path.
     *
     * @param sourceFile Path of the file to unzip
     * @return Returns the file object representing the
     * unzipped file
     * @throws IOException If there is a problem unzipping the file
     */
    public static File unzip(File sourceFile) throws ZipException, IOException
    {
        // Strip off the .zip
        File destFile = null;
        String fileName = sourceFile.getName();
        // "report.zip" unzips to "report" in the same directory; an existing file there aborts
        // rather than being overwritten.
        if(fileName.endsWith(ZIP_FILE_EXT))
        {
            fileName = fileName.substring(0, fileName.length() - ZIP_FILE_EXT.length());
            destFile = new File(sourceFile.getParent() + File.separator + fileName);
            if(destFile.exists())
                throw new IOException("Destination file already exists: " + destFile.getPath());
        }
        else
        {
            // Without the .zip suffix, output goes to a new temp file beside the source with
            // prefix "name_" and suffix ".tmp"; a one-character name gives a two-character prefix,
            // which createTempFile rejects with IllegalArgumentException.
            destFile = File.createTempFile(fileName + "_", null, sourceFile.getParentFile());
        }
        unzip(sourceFile, destFile);
        return destFile;
    }


    /**
     * Unzip the file represented by the specified file path.
     *
     * @param sourceFile Path of the file to unzip
     * @param destFile Path of the file to contain the unzipped data
     * @throws IOException If there is a problem unzipping the file
     */
    public static void unzip(File sourceFile, File destFile) throws ZipException, IOException
    {
        // Get the first entry and extract the contents
        Enumeration<? extends ZipEntry> enumeration = null;
        ZipEntry zipEntry = null;
        ZipFile zipFile = new ZipFile(sourceFile);
        try
        {
            enumeration = zipFile.entries();
            // An archive with no entries writes nothing; entries after the first are ignored.
            if(enumeration.hasMoreElements() == true)
            {
                zipEntry = (ZipEntry)enumeration.nextElement();
                unzip(zipFile, zipEntry, destFile);
            }
        }
        finally
        {
            zipFile.close();
        }
    }


    /**
     * Unzip the file entry represented by the specified ZipEntry.
     *
     * @param zipFile ZipFile object that represents the zip file
     * @param zipEntry Zip entry object representing the entry of the zip file to unzip
     * @param destFile Absolute path of the destination file
     * @throws IOException If there is a problem unzipping the file
     */
    public static void unzip(ZipFile zipFile, ZipEntry zipEntry, File destFile) throws IOException
    {
        // copyContents closes the entry stream, also when copying fails.
        copyContents(zipFile.getInputStream(zipEntry), destFile);
    }


    /**
     * Copy the contents of the specified source stream to the destination file
     *
     * @param sourceStream Stream to be read
     * @param destFile Path of the destination file for copying the stream contents
     * @throws IOException If there is a problem copying the file
     */
    private static void copyContents(InputStream sourceStream, File destFile) throws IOException
    {
        // Read the stream data and save it to the destination file
        BufferedInputStream inputStream = new BufferedInputStream(sourceStream);
        try
        {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            try
            {
                int numBytesRead = 0;
                final int BUFFER_SIZE = 1024;
                byte[] data = new byte[BUFFER_SIZE];
                // Copies in 1024-byte chunks until read returns -1; the last chunk may be shorter, so
                // numBytesRead bounds each write.
                while((numBytesRead = inputStream.read(data, 0, BUFFER_SIZE)) != -1)
                {
                    outputStream.write(data, 0, numBytesRead);
                    // Each chunk is pushed to the file before the next read.
                    outputStream.flush();
                }
            }
            finally
            {
                // Clean up
                outputStream.close();
            }
        }
        finally
        {
            inputStream.close();
        }
    }
}
