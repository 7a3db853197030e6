/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: deletes an object's chunks and metadata.
 */
package com.netflix.astyanax.recipes.storage;

import java.util.concurrent.Callable;

public class ObjectDeleter implements Callable<Void> {
    private final ChunkedStorageProvider provider;
    private final String objectName;

    public ObjectDeleter(ChunkedStorageProvider provider, String objectName) {
        this.provider = provider;
        this.objectName = objectName;
    }

    @Override
    public Void call() throws Exception {
        provider.deleteObject(objectName, null);
        return null;
    }
}
