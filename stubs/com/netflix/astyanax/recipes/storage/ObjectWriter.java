/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: splits a stream into chunks, writes them
 * (concurrencyLevel at a time, all within maxWaitTime seconds), then writes the metadata.
 */
package com.netflix.astyanax.recipes.storage;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.google.common.io.ByteStreams;

public class ObjectWriter implements Callable<ObjectMetadata> {
    private final ChunkedStorageProvider provider;
    private final String objectName;
    private final InputStream is;
    private int chunkSize;
    private int concurrencyLevel = 4;
    private int maxWaitTimeInSeconds = 60;
    private String attributes;

    public ObjectWriter(ChunkedStorageProvider provider, String objectName, InputStream is) {
        this.provider = provider;
        this.objectName = objectName;
        this.is = is;
        this.chunkSize = provider.getDefaultChunkSize();
    }

    public ObjectWriter withChunkSize(int size) { this.chunkSize = size; return this; }
    public ObjectWriter withConcurrencyLevel(int level) { this.concurrencyLevel = level; return this; }
    public ObjectWriter withMaxWaitTime(int seconds) { this.maxWaitTimeInSeconds = seconds; return this; }
    public ObjectWriter withAttributes(String attributes) { this.attributes = attributes; return this; }

    @Override
    public ObjectMetadata call() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, concurrencyLevel));
        try {
            List<Future<Integer>> writes = new ArrayList<Future<Integer>>();
            long objectSize = 0;
            int chunkCount = 0;
            while (true) {
                byte[] buf = new byte[chunkSize];
                int n = ByteStreams.read(is, buf, 0, chunkSize);
                if (n <= 0) {
                    break;
                }
                final int chunkId = chunkCount++;
                final ByteBuffer chunk = ByteBuffer.wrap(buf, 0, n);
                objectSize += n;
                writes.add(executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // Chunks are always written with no TTL here, and a failed write ends the
                        // call before any metadata is written; the library's writer accepts a TTL
                        // and retries writes under its retry policy.
                        return provider.writeChunk(objectName, chunkId, chunk, null);
                    }
                }));
            }
            long deadline = System.currentTimeMillis() + maxWaitTimeInSeconds * 1000L;
            for (Future<Integer> write : writes) {
                write.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
            ObjectMetadata metadata = new ObjectMetadata().setChunkSize(chunkSize).setChunkCount(chunkCount)
                    .setObjectSize(objectSize).setAttributes(attributes);
            provider.writeMetadata(objectName, metadata);
            return metadata;
        } finally {
            executor.shutdownNow();
        }
    }
}
