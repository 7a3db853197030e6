/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a column family with its key and column-name serializers.
 */
package com.netflix.astyanax.model;

import com.netflix.astyanax.Serializer;

/**
 * Holds no default value serializer, unlike the library's column family.
 */
public class ColumnFamily<K, C> {
    private final String columnFamilyName;
    private final Serializer<K> keySerializer;
    private final Serializer<C> columnSerializer;

    public ColumnFamily(String columnFamilyName, Serializer<K> keySerializer, Serializer<C> columnSerializer) {
        this.columnFamilyName = columnFamilyName;
        this.keySerializer = keySerializer;
        this.columnSerializer = columnSerializer;
    }

    public String getName() {
        return columnFamilyName;
    }

    public Serializer<K> getKeySerializer() {
        return keySerializer;
    }

    public Serializer<C> getColumnSerializer() {
        return columnSerializer;
    }
}
