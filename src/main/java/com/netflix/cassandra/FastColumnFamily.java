/*
 * A column family whose name is read from a dynamic string property on every getName() call, so a
 * change to that property renames it without building a new instance, while key and column
 * serializers stay fixed.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.Serializer;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.config.FastProperty;

public class FastColumnFamily<K,C> extends ColumnFamily<K,C> {

  private final FastProperty.StringProperty columnFamilyName;

  public FastColumnFamily(
      FastProperty.StringProperty columnFamilyName,
      Serializer<K> keySerializer, Serializer<C> columnSerializer) {
    // The superclass gets the property's value at construction time; the getName() override below
    // reads the current value instead.
    super(columnFamilyName.get(), keySerializer, columnSerializer);
    this.columnFamilyName = columnFamilyName;
  }

  public FastColumnFamily(String columnFamilyNameProperty, String defaultColumnFamilyName,
      Serializer<K> keySerializer, Serializer<C> columnSerializer) {
    // Builds the property from its name and a default value that is used when the property is
    // unset.
    this(new FastProperty.StringProperty(columnFamilyNameProperty, defaultColumnFamilyName),
        keySerializer, columnSerializer);
  }

  @Override
  public String getName() {
    return columnFamilyName.get();
  }

}
