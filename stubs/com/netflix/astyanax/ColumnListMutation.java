/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the column puts and deletes of one row in a batch.
 */
package com.netflix.astyanax;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, where ColumnListMutation is an interface, this stub is a class that only
 * records each put and delete as a Change, in call order, for getChanges to hand back.
 */
public class ColumnListMutation<C> {
    /** One change: a put (value set), a column delete (value null) or a row delete (name null). */
    public static class Change {
        public final byte[] name;
        public final byte[] value;
        public final Integer ttl;

        Change(byte[] name, byte[] value, Integer ttl) {
            this.name = name;
            this.value = value;
            this.ttl = ttl;
        }
    }

    private final String columnFamily;
    private final ByteBuffer rowKey;
    private final Serializer<C> columnSerializer;
    private final List<Change> changes = new ArrayList<Change>();

    ColumnListMutation(String columnFamily, ByteBuffer rowKey, Serializer<C> columnSerializer) {
        this.columnFamily = columnFamily;
        this.rowKey = rowKey;
        this.columnSerializer = columnSerializer;
    }

    private byte[] nameBytes(C name) {
        ByteBuffer bb = columnSerializer.toByteBuffer(name);
        byte[] bytes = new byte[bb.remaining()];
        bb.duplicate().get(bytes);
        return bytes;
    }

    public ColumnListMutation<C> putColumn(C name, byte[] value, Integer ttl) {
        changes.add(new Change(nameBytes(name), value.clone(), ttl));
        return this;
    }

    public ColumnListMutation<C> putColumn(C name, String value, Integer ttl) {
        return putColumn(name, value.getBytes(StandardCharsets.UTF_8), ttl);
    }

    public ColumnListMutation<C> deleteColumn(C name) {
        changes.add(new Change(nameBytes(name), null, null));
        return this;
    }

    public ColumnListMutation<C> delete() {
        changes.add(new Change(null, null, null));
        return this;
    }

    public String getColumnFamily() {
        return columnFamily;
    }

    public ByteBuffer getRowKey() {
        return rowKey;
    }

    public List<Change> getChanges() {
        return changes;
    }
}
