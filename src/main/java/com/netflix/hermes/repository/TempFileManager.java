/*
 * Keeps downloaded content as files in java.io.tmpdir, named "hermes#<base64 topic>#<base64
 * version>#<pointer hashCode>#" plus the random part and ".tmp" suffix that File.createTempFile
 * adds. That name lets getCachedTempFile find a pointer's file by prefix and lets
 * createTempFileWithCleanup purge the topic's older versions before creating a new file.
 * isValidCachedFile then checks a found file against the expected size and checksum. The two
 * methods that scan the directory are static synchronized, so within one JVM their scans and
 * deletions do not interleave.
 */
package com.netflix.hermes.repository;

import com.netflix.config.DynamicBooleanProperty;
import com.netflix.hermes.data.DataPointer;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.util.Base64Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public final class TempFileManager {

    private static final ILog logger = LogManager.getLogger(TempFileManager.class);

    private static final String defaultTempFileDirPath = System.getProperty("java.io.tmpdir");
    private static final File tempDir = new File(defaultTempFileDirPath);

    /**
     * The property is read on each validation, so the checksum check (default on) can be switched
     * off at runtime; the size check runs regardless.
     */
    private static final DynamicBooleanProperty validateChecksumProp =
            new DynamicBooleanProperty("hermes.TempFileManager.validateChecksum", true);

    private static final String separator = "#";

    /**
     * Passed to File.listFiles to keep only names that start with the given prefix.
     */
    private static class PrefixMatchFilter implements FilenameFilter {
        final String prefix;

        public PrefixMatchFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (name.startsWith(prefix)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The trailing "#" stops one topic's prefix from matching a longer topic whose encoding begins
     * the same way. Because hashCode is part of the key, two pointers with the same topic, version
     * and hash share one prefix; getCachedTempFile sees that as several matches.
     */
    private static String getPrefixForDataPointer(DataPointer pointer) {
        StringBuilder sb = new StringBuilder();
        sb.append("hermes");
        sb.append(separator);
        sb.append(Base64Util.encode(pointer.getTopic(), true));
        sb.append(separator);
        sb.append(Base64Util.encode(pointer.getVersion(), true));
        sb.append(separator);
        sb.append(pointer.hashCode());
        sb.append(separator);
        return sb.toString();
    }

    private static String getPrefixForTopic(String topic) {
        StringBuilder sb = new StringBuilder();
        sb.append("hermes");
        sb.append(separator);
        sb.append(Base64Util.encode(topic, true));
        sb.append(separator);
        return sb.toString();
    }

    /**
     * Splitting "hermes#T#V#42#123.tmp" on "#" gives ["hermes", "T", "V", "42", "123.tmp"], so
     * parts[2] is the encoded version; this relies on the encoded topic containing no "#".
     */
    private static String extractVersion(String fileName) {
        String[] parts = fileName.split(separator);
        String base64Version = parts[2];
        return Base64Util.decode(base64Version);
    }

    /**
     * First deletes each temp file of the topic whose decoded version sorts below the pointer's
     * version by String.compareTo, so "10" counts as older than "9". Files with an equal or newer
     * version stay, and a failed delete is logged without stopping. Then a new empty file is
     * created with the pointer's prefix.
     */
    public static synchronized File createTempFileWithCleanup(DataPointer pointer, GetOption option) throws IOException {
        // remove temp file with smaller version
        String topicPrefix = getPrefixForTopic(pointer.getTopic());
        PrefixMatchFilter filter = new PrefixMatchFilter(topicPrefix);
        File[] tempFiles = tempDir.listFiles(filter);
        for (File tempFile : tempFiles) {
            String version = extractVersion(tempFile.getName());
            if (version.compareTo(pointer.getVersion()) < 0) {
                boolean deleteResult = tempFile.delete();
                if (deleteResult) {
                    logger.infof("purged old temp file: %s", tempFile.getCanonicalPath());
                } else {
                    logger.errorf("failed to purge temp file: %s", tempFile.getCanonicalPath());
                }
            }
        }

        // create new temp file
        File newTempFile = File.createTempFile(getPrefixForDataPointer(pointer), null);
        // delete on exit if getting file for non-cached purpose
        if (!option.useCachedFile()) {
            newTempFile.deleteOnExit();
        }

        logger.infof("created new temp file: dataPointer = %s, tmpFile = %s", pointer, newTempFile.getCanonicalPath());
        return newTempFile;
    }

    /**
     * Exactly one match is returned; with more than one it cannot tell which file belongs to this
     * pointer, so it returns null and the caller downloads again.
     */
    public static synchronized File getCachedTempFile(DataPointer pointer) throws IOException {
        logger.infof("getCachedTempFile: dataPointer = %s", pointer);

        PrefixMatchFilter filter = new PrefixMatchFilter(getPrefixForDataPointer(pointer));
        File[] tempFiles = tempDir.listFiles(filter);
        if (tempFiles.length == 1) {
            File cachedTempFile = tempFiles[0];
            logger.infof("found cached temp file: %s", cachedTempFile.getCanonicalPath());
            return cachedTempFile;
        } else if (tempFiles.length == 0) {
            logger.infof("cann't find cached temp file");
            return null;
        } else {
            logger.warnf("found hashCode collision in temp file prefix: %s", tempFiles.toString());
            return null;
        }
    }

    /**
     * Returns false only for a known mismatch; each missing piece of expected info skips its own
     * check, and a null contentInfo skips all checks and returns true. Example: an expected size
     * of 1024 against a 1000-byte file returns false before any hashing, so the costly checksum
     * runs only on files of the right length.
     */
    public static boolean isValidCachedFile(DataPointer pointer, File cachedTempFile, ContentInfo contentInfo) throws IOException {
        if (contentInfo == null) {
            logger.infof("skip validation since contentInfo is null: dataPointer= %s, cachedTempFile = %s", pointer, cachedTempFile.getCanonicalPath());
        } else {
            logger.debugf("contentInfo = %s, dataPointer = %s", contentInfo, pointer);

            // check content length
            if (contentInfo.getSize() > ContentInfo.INVALID_SIZE) {
                if (contentInfo.getSize() != cachedTempFile.length()) {
                    logger.infof("file size mismatch: expected = %d, actual = %d, dataPointer = %s, cachedTempFile = %s",
                            contentInfo.getSize(), cachedTempFile.length(), pointer, cachedTempFile.getCanonicalPath());
                    return false;
                }
            } else {
                // skip validation
                logger.infof("skip content length validation as size info not available: dataPointer = %s, cachedTempFile = %s", pointer, cachedTempFile.getCanonicalPath());
            }

            // check checksum
            if (validateChecksumProp.get()) {
                if (contentInfo.getChecksum() != null && contentInfo.getChecksumAlgo() != null) {
                    String actualChecksum = contentInfo.getChecksumAlgo().calculateChecksum(cachedTempFile);
                    if (!actualChecksum.equals(contentInfo.getChecksum())) {
                        logger.infof("checksum mismatch: expected = %s, actual = %s, dataPointer = %s, cachedTempFile = %s",
                                contentInfo.getChecksum(), actualChecksum, pointer, cachedTempFile.getCanonicalPath());
                        return false;
                    }
                } else {
                    // skip validation
                    logger.infof("skip checksum validation as checksum info not available: dataPointer = %s, cachedTempFile = %s",
                            pointer, cachedTempFile.getCanonicalPath());
                }
            } else {
                // skip validation
                logger.infof("skip checksum validation as it is disabled: dataPointer = %s, cachedTempFile = %s",
                        pointer, cachedTempFile.getCanonicalPath());
            }
        }

        return true;
    }
}
