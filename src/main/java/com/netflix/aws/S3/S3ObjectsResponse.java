package com.netflix.aws.S3;

import java.util.List;

/**
 * The objects (without content) and common prefixes of a bucket listing.
 */
public class S3ObjectsResponse {
    private final List<S3Object> objects;
    private final List<String> commonPrefixes;

    public S3ObjectsResponse(List<S3Object> objects, List<String> commonPrefixes) {
        this.objects = objects;
        this.commonPrefixes = commonPrefixes;
    }

    public List<S3Object> getObjects() {
        return objects;
    }

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }
}
