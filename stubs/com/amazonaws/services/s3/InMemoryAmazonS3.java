/*
 * Stand-in for the S3 service: an AWS SDK S3 client whose buckets live in this JVM (shared by all
 * instances), for the calls the platform makes. Chosen by netflix.aws.clients.inMemory=true.
 */
package com.amazonaws.services.s3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

public class InMemoryAmazonS3 extends AbstractAmazonS3 {
    private static class Stored {
        final byte[] content;
        final Map<String, String> userMetadata;

        Stored(byte[] content, Map<String, String> userMetadata) {
            this.content = content;
            this.userMetadata = userMetadata;
        }
    }

    /** "bucket/key" -> object, sorted for listings */
    private static final ConcurrentSkipListMap<String, Stored> OBJECTS = new ConcurrentSkipListMap<String, Stored>();
    /** the buckets: one exists from the first object put in it (nothing creates buckets otherwise) */
    private static final Set<String> BUCKETS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static AmazonS3Exception notFound(String message, String errorCode) {
        AmazonS3Exception e = new AmazonS3Exception(message);
        e.setErrorCode(errorCode);
        e.setStatusCode(404);
        return e;
    }

    private static void checkBucket(String bucketName) {
        if (!BUCKETS.contains(bucketName)) {
            throw notFound("The specified bucket does not exist.", "NoSuchBucket");
        }
    }

    private static Stored find(String bucketName, String key) {
        checkBucket(bucketName);
        Stored stored = OBJECTS.get(bucketName + "/" + key);
        if (stored == null) {
            throw notFound("The specified key does not exist.", "NoSuchKey");
        }
        return stored;
    }

    private static ObjectMetadata metadata(Stored stored) {
        ObjectMetadata om = new ObjectMetadata();
        om.setContentLength(stored.content.length);
        om.setUserMetadata(new HashMap<String, String>(stored.userMetadata));
        om.setHeader("ETag", BaseEncoding.base16().lowerCase().encode(Hashing.md5().hashBytes(stored.content).asBytes()));
        return om;
    }

    @Override
    public S3Object getObject(String bucketName, String key) {
        Stored stored = find(bucketName, key);
        S3Object object = new S3Object();
        object.setBucketName(bucketName);
        object.setKey(key);
        object.setObjectMetadata(metadata(stored));
        object.setObjectContent(new ByteArrayInputStream(stored.content));
        return object;
    }

    @Override
    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
        return metadata(find(request.getBucketName(), request.getKey()));
    }

    @Override
    public PutObjectResult putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        byte[] content;
        try {
            content = ByteStreams.toByteArray(input);
        } catch (IOException e) {
            throw new SdkClientException("could not read the content of " + key, e);
        }
        // A put creates its bucket on the fly, while S3 answers NoSuchBucket for a bucket that was
        // not created beforehand.
        BUCKETS.add(bucketName);
        OBJECTS.put(bucketName + "/" + key, new Stored(content, new HashMap<String, String>(metadata.getUserMetadata())));
        PutObjectResult result = new PutObjectResult();
        result.setContentMd5(BaseEncoding.base64().encode(Hashing.md5().hashBytes(content).asBytes()));
        return result;
    }

    @Override
    public void deleteObject(String bucketName, String key) {
        // The bucket is not checked here, while S3 answers NoSuchBucket for a delete in a missing
        // bucket; a missing key is silently ignored in both.
        OBJECTS.remove(bucketName + "/" + key);
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        checkBucket(request.getBucketName());
        ObjectListing listing = new ObjectListing();
        listing.setBucketName(request.getBucketName());
        listing.setPrefix(request.getPrefix());
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String from = request.getBucketName() + "/" + (request.getMarker() == null ? prefix : request.getMarker());
        int max = request.getMaxKeys() == null ? 1000 : request.getMaxKeys();
        // Any delimiter in the request is ignored, so no common prefixes come back, unlike S3,
        // which groups keys by the delimiter.
        for (Map.Entry<String, Stored> e : OBJECTS.tailMap(from, request.getMarker() == null).entrySet()) {
            String key = e.getKey().substring(request.getBucketName().length() + 1);
            if (!e.getKey().startsWith(request.getBucketName() + "/" + prefix)) {
                break;
            }
            if (listing.getObjectSummaries().size() == max) {
                listing.setTruncated(true);
                break;
            }
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setBucketName(request.getBucketName());
            summary.setKey(key);
            summary.setSize(e.getValue().content.length);
            listing.getObjectSummaries().add(summary);
            listing.setNextMarker(key);
        }
        return listing;
    }

    @Override
    public ObjectListing listNextBatchOfObjects(ObjectListing previous) {
        return listObjects(new ListObjectsRequest(previous.getBucketName(), previous.getPrefix(), previous.getNextMarker(), null, null));
    }
}
