/*
 * Adapts an AWS SDK S3 client to INFS3: each call builds the SDK request and converts SDK results
 * into the platform's S3Object and S3ObjectsResponse. Any AmazonClientException becomes an
 * NFS3Exception carrying the bucket, the key (the prefix for listings) and an ErrorType. Metadata,
 * length and MD5 of fetched objects all pass through toS3Object, so getObject and getObjectDetails
 * describe objects the same way.
 */
package com.netflix.aws.S3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.io.BaseEncoding;

/**
 * INFS3 over an AWS SDK S3 client.
 */
public class NFS3 implements INFS3 {
    private final AmazonS3 s3;

    public NFS3(AmazonS3 s3) {
        this.s3 = s3;
    }

    /**
     * Only service errors carry an S3 error code; client-side failures, such as unmet conditions,
     * stay UNKNOWN. Codes match ErrorType names ignoring case, so "NoSuchKey" gives NOSUCHKEY and
     * unlisted codes give UNKNOWN.
     */
    private static NFS3Exception wrap(String bucketName, String key, AmazonClientException e) {
        NFS3Exception.ErrorType type = NFS3Exception.ErrorType.UNKNOWN;
        if (e instanceof AmazonServiceException) {
            type = NFS3Exception.ErrorType.fromS3ErrorCode(((AmazonServiceException) e).getErrorCode());
        }
        return new NFS3Exception(String.format("S3 call failed: bucket = %s, key = %s", bucketName, key), type, e);
    }

    private static S3Object toS3Object(String bucketName, String key, ObjectMetadata om) {
        S3Object object = new S3Object(key);
        object.setBucketName(bucketName);
        for (Map.Entry<String, String> e : om.getUserMetadata().entrySet()) {
            object.addMetadata(e.getKey(), e.getValue());
        }
        object.setContentLength(om.getContentLength());
        String etag = om.getETag();
        // Only a plain 32-hex-digit ETag is taken as the MD5; others, such as multipart ETags with
        // a "-" part count, leave the MD5 unset. The digits are uppercased because Guava's base16
        // decodes uppercase only, and the 16 decoded bytes become a 24-character base64 string.
        if (etag != null && etag.matches("[0-9a-fA-F]{32}")) {
            object.setMd5HashAsBase64(BaseEncoding.base64().encode(BaseEncoding.base16().decode(etag.toUpperCase())));
        }
        return object;
    }

    @Override
    public S3Object getObject(String bucketName, String key) throws NFS3Exception {
        try {
            com.amazonaws.services.s3.model.S3Object remote = s3.getObject(bucketName, key);
            S3Object object = toS3Object(bucketName, key, remote.getObjectMetadata());
            // The content stream stays open and belongs to the caller, who closes it through
            // closeDataInputStream.
            object.setDataInputStream(remote.getObjectContent());
            return object;
        } catch (AmazonClientException e) {
            throw wrap(bucketName, key, e);
        }
    }

    @Override
    public S3Object getObjectDetails(String bucketName, String key, Calendar ifModifiedSince, Calendar ifUnmodifiedSince,
            String[] ifMatchTags, String[] ifNoneMatchTags) throws NFS3Exception {
        try {
            // With no condition given, a metadata-only request is enough.
            if (ifModifiedSince == null && ifUnmodifiedSince == null && ifMatchTags == null && ifNoneMatchTags == null) {
                return toS3Object(bucketName, key, s3.getObjectMetadata(new GetObjectMetadataRequest(bucketName, key)));
            }
            GetObjectRequest request = new GetObjectRequest(bucketName, key);
            if (ifModifiedSince != null) {
                request.setModifiedSinceConstraint(ifModifiedSince.getTime());
            }
            if (ifUnmodifiedSince != null) {
                request.setUnmodifiedSinceConstraint(ifUnmodifiedSince.getTime());
            }
            if (ifMatchTags != null) {
                request.setMatchingETagConstraints(Arrays.asList(ifMatchTags));
            }
            if (ifNoneMatchTags != null) {
                request.setNonmatchingETagConstraints(Arrays.asList(ifNoneMatchTags));
            }
            // With conditions, a conditional GET is made instead; the SDK returns null when a
            // condition fails, which is reported here as an UNKNOWN failure.
            com.amazonaws.services.s3.model.S3Object remote = s3.getObject(request);
            if (remote == null) {
                throw wrap(bucketName, key, new AmazonClientException("Object conditions not met"));
            }
            // Only the metadata is wanted, so the content stream is aborted instead of read.
            remote.getObjectContent().abort();
            return toS3Object(bucketName, key, remote.getObjectMetadata());
        } catch (AmazonClientException e) {
            throw wrap(bucketName, key, e);
        }
    }

    @Override
    public S3Object putObject(String bucketName, S3Object object) throws NFS3Exception {
        ObjectMetadata om = new ObjectMetadata();
        om.setContentLength(object.getContentLength());
        Map<String, String> userMetadata = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : object.getMetadataMap().entrySet()) {
            // Length goes out as the request's own content length, so it is kept out of user
            // metadata, where it would be stored as a custom header. The check ignores case as the
            // map does, and other values are stored in their string form.
            if (!S3Object.METADATA_HEADER_CONTENT_LENGTH.equalsIgnoreCase(e.getKey())) {
                userMetadata.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        om.setUserMetadata(userMetadata);
        try {
            PutObjectResult result = s3.putObject(bucketName, object.getKey(), object.getDataInputStream(), om);
            // The result is a new object with no content stream, holding the caller's metadata
            // (length included) plus the MD5 S3 reported.
            S3Object stored = new S3Object(object.getKey());
            stored.setBucketName(bucketName);
            stored.getMetadataMap().putAll(object.getMetadataMap());
            stored.setMd5HashAsBase64(result.getContentMd5());
            return stored;
        } catch (AmazonClientException e) {
            throw wrap(bucketName, object.getKey(), e);
        }
    }

    @Override
    public void deleteObject(String bucketName, String key) throws NFS3Exception {
        try {
            s3.deleteObject(bucketName, key);
        } catch (AmazonClientException e) {
            throw wrap(bucketName, key, e);
        }
    }

    @Override
    public S3ObjectsResponse listObjects(String bucketName, String prefix, String delimiter, long maxListingLength,
            String priorLastKey) throws NFS3Exception {
        List<S3Object> objects = new ArrayList<S3Object>();
        List<String> prefixes = new ArrayList<String>();
        try {
            ListObjectsRequest request = new ListObjectsRequest(bucketName, prefix, priorLastKey, delimiter,
                    maxListingLength > 0 ? (int) maxListingLength : null);
            ObjectListing listing = s3.listObjects(request);
            while (true) {
                for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                    // Listed objects carry only key, bucket and length; metadata and MD5 need
                    // getObjectDetails.
                    S3Object object = new S3Object(summary.getKey());
                    object.setBucketName(bucketName);
                    object.setContentLength(summary.getSize());
                    objects.add(object);
                }
                prefixes.addAll(listing.getCommonPrefixes());
                if (maxListingLength > 0 || !listing.isTruncated()) {
                    break;
                }
                listing = s3.listNextBatchOfObjects(listing);
            }
            return new S3ObjectsResponse(objects, prefixes);
        } catch (AmazonClientException e) {
            throw wrap(bucketName, prefix, e);
        }
    }
}
