/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: where the chunks and the metadata of an object are kept.
 */
package com.netflix.astyanax.recipes.storage;

import java.nio.ByteBuffer;

public interface ChunkedStorageProvider {
    int writeChunk(String objectName, int chunkId, ByteBuffer data, Integer ttl) throws Exception;

    ByteBuffer readChunk(String objectName, int chunkId) throws Exception;

    void deleteObject(String objectName, Integer chunkCount) throws Exception;

    void writeMetadata(String objectName, ObjectMetadata attr) throws Exception;

    ObjectMetadata readMetadata(String objectName) throws Exception;

    int getDefaultChunkSize();
}
