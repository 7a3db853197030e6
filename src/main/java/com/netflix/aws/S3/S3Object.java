/*
 * Carries an object's data between callers and NFS3. Content length lives in the metadata map as a
 * string under "Content-Length", beside user metadata, and the content stream is set only on
 * objects fetched with getObject. The map ignores case in names and is returned live, so changes
 * made through getMetadataMap change the object.
 */
package com.netflix.aws.S3;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * An S3 object: its bucket, key, content stream, length, MD5 and metadata
 * (user metadata plus "Content-Length").
 */
public class S3Object {
    public static final String METADATA_HEADER_CONTENT_LENGTH = "Content-Length";

    private String bucketName;
    private final String key;
    private InputStream dataInputStream;
    private String md5HashAsBase64;
    /**
     * CASE_INSENSITIVE_ORDER makes "content-length" and "Content-Length" one key and keeps names
     * sorted.
     */
    private final Map<String, Object> metadata = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public S3Object(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public InputStream getDataInputStream() {
        return dataInputStream;
    }

    public void setDataInputStream(InputStream dataInputStream) {
        this.dataInputStream = dataInputStream;
    }

    public void closeDataInputStream() throws IOException {
        if (dataInputStream != null) {
            dataInputStream.close();
            // Clearing the field makes a second close a no-op.
            dataInputStream = null;
        }
    }

    public long getContentLength() {
        Object length = metadata.get(METADATA_HEADER_CONTENT_LENGTH);
        // No stored length gives 0; a stored value is parsed from its string form, so a
        // non-numeric value throws NumberFormatException.
        return length == null ? 0 : Long.parseLong(length.toString());
    }

    public void setContentLength(long length) {
        metadata.put(METADATA_HEADER_CONTENT_LENGTH, String.valueOf(length));
    }

    public String getMd5HashAsBase64() {
        return md5HashAsBase64;
    }

    public void setMd5HashAsBase64(String md5HashAsBase64) {
        this.md5HashAsBase64 = md5HashAsBase64;
    }

    public void addMetadata(String name, Object value) {
        metadata.put(name, value);
    }

    public Object getMetadata(String name) {
        return metadata.get(name);
    }

    public Map<String, Object> getMetadataMap() {
        return metadata;
    }

    @Override
    public String toString() {
        return "S3Object[" + bucketName + "/" + key + ", metadata=" + metadata + "]";
    }
}
