/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax), chunked object storage recipe: keeps chunks and metadata in a
 * column family: chunk i of an object in row "name$i", column "data"; the metadata in row "name".
 */
package com.netflix.astyanax.recipes.storage;

import java.nio.ByteBuffer;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;

public class CassandraChunkedStorageProvider implements ChunkedStorageProvider {
    private static final int DEFAULT_CHUNKSIZE = 0x4000;
    private static final String DATA = "data";

    private final Keyspace keyspace;
    private final ColumnFamily<String, String> cf;

    public CassandraChunkedStorageProvider(Keyspace keyspace, ColumnFamily<String, String> cf) {
        this.keyspace = keyspace;
        this.cf = cf;
    }

    private static String chunkRow(String objectName, int chunkId) {
        return objectName + "$" + chunkId;
    }

    @Override
    public int writeChunk(String objectName, int chunkId, ByteBuffer data, Integer ttl) throws Exception {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        MutationBatch m = keyspace.prepareMutationBatch();
        m.withRow(cf, chunkRow(objectName, chunkId)).putColumn(DATA, bytes, ttl);
        m.execute();
        return bytes.length;
    }

    @Override
    public ByteBuffer readChunk(String objectName, int chunkId) throws Exception {
        return ByteBuffer.wrap(keyspace.prepareQuery(cf).getKey(chunkRow(objectName, chunkId)).getColumn(DATA).execute().getResult()
                .getByteArrayValue());
    }

    @Override
    public void deleteObject(String objectName, Integer chunkCount) throws Exception {
        if (chunkCount == null) {
            ObjectMetadata attr = readMetadata(objectName);
            if (attr.getChunkCount() == null) {
                throw new NotFoundException("Object not found :" + objectName);
            }
            chunkCount = attr.getChunkCount();
        }
        MutationBatch m = keyspace.prepareMutationBatch();
        for (int i = 0; i < chunkCount; i++) {
            m.withRow(cf, chunkRow(objectName, i)).delete();
        }
        m.withRow(cf, objectName).delete();
        m.execute();
    }

    @Override
    public void writeMetadata(String objectName, ObjectMetadata attr) throws Exception {
        MutationBatch m = keyspace.prepareMutationBatch();
        com.netflix.astyanax.ColumnListMutation<String> row = m.withRow(cf, objectName);
        // The numbers are stored here as decimal text with no TTL, and readMetadata parses them
        // back from that text; the library's provider writes them as binary numbers with the
        // object's TTL.
        row.putColumn("ChunkSize", String.valueOf(attr.getChunkSize()), null);
        row.putColumn("ChunkCount", String.valueOf(attr.getChunkCount()), null);
        row.putColumn("ObjectSize", String.valueOf(attr.getObjectSize()), null);
        if (attr.getAttributes() != null) {
            row.putColumn("Attributes", attr.getAttributes(), null);
        }
        m.execute();
    }

    @Override
    public ObjectMetadata readMetadata(String objectName) throws Exception {
        ColumnList<String> columns = keyspace.prepareQuery(cf).getKey(objectName).execute().getResult();
        if (columns.isEmpty()) {
            throw new NotFoundException("Object not found :" + objectName);
        }
        ObjectMetadata attr = new ObjectMetadata();
        for (Column<String> column : columns) {
            String value = column.getStringValue();
            if ("ChunkSize".equals(column.getName())) {
                attr.setChunkSize(Integer.valueOf(value));
            } else if ("ChunkCount".equals(column.getName())) {
                attr.setChunkCount(Integer.valueOf(value));
            } else if ("ObjectSize".equals(column.getName())) {
                attr.setObjectSize(Long.valueOf(value));
            } else if ("Attributes".equals(column.getName())) {
                attr.setAttributes(value);
            }
        }
        return attr;
    }

    @Override
    public int getDefaultChunkSize() {
        return DEFAULT_CHUNKSIZE;
    }
}
