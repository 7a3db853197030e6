/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the kinds of operation and their categories.
 */
package com.netflix.astyanax;

public enum CassandraOperationType {
    GET_ROW(CassandraOperationCategory.READ),
    GET_COLUMN(CassandraOperationCategory.READ),
    BATCH_MUTATE(CassandraOperationCategory.WRITE);

    private final CassandraOperationCategory category;

    CassandraOperationType(CassandraOperationCategory category) {
        this.category = category;
    }

    public CassandraOperationCategory getCategory() {
        return category;
    }

    public enum CassandraOperationCategory {
        READ, WRITE, OTHER
    }
}
