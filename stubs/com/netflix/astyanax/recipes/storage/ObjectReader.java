/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: reads an object's chunks
 * (concurrencyLevel at a time, all within maxWaitTime seconds) and writes them in order to a stream.
 */
package com.netflix.astyanax.recipes.storage;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ObjectReader implements Callable<ObjectMetadata> {
    private final ChunkedStorageProvider provider;
    private final String objectName;
    private final OutputStream os;
    private int concurrencyLevel = 4;
    private int batchSize = 11;
    private int maxWaitTimeInSeconds = 60;

    public ObjectReader(ChunkedStorageProvider provider, String objectName, OutputStream os) {
        this.provider = provider;
        this.objectName = objectName;
        this.os = os;
    }

    public ObjectReader withConcurrencyLevel(int level) { this.concurrencyLevel = level; return this; }
    public ObjectReader withBatchSize(int size) { this.batchSize = size; return this; }
    public ObjectReader withMaxWaitTime(int seconds) { this.maxWaitTimeInSeconds = seconds; return this; }

    @Override
    public ObjectMetadata call() throws Exception {
        ObjectMetadata metadata = provider.readMetadata(objectName);
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, concurrencyLevel));
        try {
            long deadline = System.currentTimeMillis() + maxWaitTimeInSeconds * 1000L;
            int step = Math.max(1, batchSize);
            for (int first = 0; first < metadata.getChunkCount(); first += step) {
                List<Future<ByteBuffer>> reads = new ArrayList<Future<ByteBuffer>>();
                for (int id = first; id < Math.min(first + step, metadata.getChunkCount()); id++) {
                    final int chunkId = id;
                    reads.add(executor.submit(new Callable<ByteBuffer>() {
                        @Override
                        public ByteBuffer call() throws Exception {
                            return provider.readChunk(objectName, chunkId);
                        }
                    }));
                }
                for (Future<ByteBuffer> read : reads) {
                    // A failed or late chunk read ends the whole call with its exception; the
                    // library's reader retries chunk reads under its retry policy.
                    ByteBuffer chunk = read.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    byte[] bytes = new byte[chunk.remaining()];
                    chunk.get(bytes);
                    os.write(bytes);
                }
            }
            os.flush();
            return metadata;
        } finally {
            executor.shutdownNow();
        }
    }
}
