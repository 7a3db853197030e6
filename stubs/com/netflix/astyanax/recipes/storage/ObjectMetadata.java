/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: the size, chunking and attributes of a stored object.
 */
package com.netflix.astyanax.recipes.storage;

public class ObjectMetadata {
    private Integer chunkSize;
    private Integer chunkCount;
    private Long objectSize;
    private String attributes;

    public Integer getChunkSize() { return chunkSize; }
    public ObjectMetadata setChunkSize(Integer chunkSize) { this.chunkSize = chunkSize; return this; }
    public Integer getChunkCount() { return chunkCount; }
    public ObjectMetadata setChunkCount(Integer chunkCount) { this.chunkCount = chunkCount; return this; }
    public Long getObjectSize() { return objectSize; }
    public ObjectMetadata setObjectSize(Long objectSize) { this.objectSize = objectSize; return this; }
    public String getAttributes() { return attributes; }
    public ObjectMetadata setAttributes(String attributes) { this.attributes = attributes; return this; }
}
