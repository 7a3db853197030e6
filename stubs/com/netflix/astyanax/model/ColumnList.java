/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the columns of a row, in column-name order.
 */
package com.netflix.astyanax.model;

import java.util.Iterator;
import java.util.List;

public class ColumnList<C> implements Iterable<Column<C>> {
    private final List<Column<C>> columns;

    public ColumnList(List<Column<C>> columns) {
        this.columns = columns;
    }

    @Override
    public Iterator<Column<C>> iterator() {
        return columns.iterator();
    }

    public Column<C> getColumnByIndex(int idx) {
        return columns.get(idx);
    }

    public int size() {
        return columns.size();
    }

    public boolean isEmpty() {
        return columns.isEmpty();
    }
}
