/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a keyspace to query and mutate.
 */
package com.netflix.astyanax;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.query.ColumnFamilyQuery;

public interface Keyspace {
    String getKeyspaceName();

    <K, C> ColumnFamilyQuery<K, C> prepareQuery(ColumnFamily<K, C> cf);

    MutationBatch prepareMutationBatch();
}
