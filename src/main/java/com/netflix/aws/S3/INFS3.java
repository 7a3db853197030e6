package com.netflix.aws.S3;

import java.util.Calendar;

/**
 * The S3 operations the platform uses.
 */
public interface INFS3 {
    S3Object getObject(String bucketName, String key) throws NFS3Exception;

    /** The object's length, MD5 and metadata, without its content (the conditions may be null). */
    S3Object getObjectDetails(String bucketName, String key, Calendar ifModifiedSince, Calendar ifUnmodifiedSince,
            String[] ifMatchTags, String[] ifNoneMatchTags) throws NFS3Exception;

    S3Object putObject(String bucketName, S3Object object) throws NFS3Exception;

    void deleteObject(String bucketName, String key) throws NFS3Exception;

    /** Lists the objects under a prefix; a maxListingLength of 0 lists them all. */
    S3ObjectsResponse listObjects(String bucketName, String prefix, String delimiter, long maxListingLength, String priorLastKey)
            throws NFS3Exception;
}
