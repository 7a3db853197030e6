/*
 * Points at one Cassandra cell, identified by cluster, keyspace, column family, row id and column,
 * on top of the common topic and version fields. The nested Location holds the five coordinates
 * and serializes them with "repo" set to the cass type name. build() first runs the base
 * constructor, which checks the topic and defaults the version, and then runs Location's checks,
 * which throw IllegalStateException for the first unset coordinate. The JSON constructor reads the
 * common and location fields from the same flat object that toJSONObject writes. The copy
 * constructor pairs another pointer's common fields with a given location.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.repository.RepositoryType;

import net.jcip.annotations.Immutable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Immutable
public final class CassandraDataPointer extends AbstractDataPointer  {
	
	public static class Location implements DataPointer.Location {
		
		private final String cluster;
		private final String keyspace;
		private final String columnFamily;
		private final String rowId;
		private final String column;
		
		/**
		 * Unlike the builder path, this constructor stores the values without any checks.
		 */
		public Location(String cluster, String keyspace, String columnFamily, String rowId, String column) {
			this.cluster = cluster;
			this.keyspace = keyspace;
			this.columnFamily = columnFamily;
			this.rowId = rowId;
			this.column = column;
		}
		
		private Location(CassandraDataPointer.Builder builder) {
			// Checked in field order, so only the first unset coordinate is named in the
			// exception.
			if (builder.cluster == null) {
				throw new IllegalStateException("cluster is not set");
			}
			
			if (builder.keyspace == null) {
				throw new IllegalStateException("keyspace is not set");
			}
			
			if (builder.columnFamily == null) {
				throw new IllegalStateException("columnFamily is not set");
			}
			
			if (builder.rowId == null) {
				throw new IllegalStateException("rowId is not set");
			}
			
			if (builder.column == null) {
				throw new IllegalStateException("column is not set");
			}
			
			cluster = builder.cluster;
			keyspace = builder.keyspace;
			columnFamily = builder.columnFamily;
			rowId = builder.rowId;
			column = builder.column;
		}
		
		public Location(JSONObject jsonObj ) {
			try {
				// All five keys are mandatory; a missing key makes getString throw, and that is
				// rethrown as IllegalArgumentException.
				cluster = jsonObj.getString("cluster");
				keyspace = jsonObj.getString("keyspace");
				columnFamily = jsonObj.getString("columnFamily");
				rowId = jsonObj.getString("rowId");
				column = jsonObj.getString("column");
			} catch (JSONException je) {
				throw new IllegalArgumentException("cannot get mandatory json fields", je);
			}
		}
		
		@Override
		public RepositoryType getRepositoryType() {
			return RepositoryType.cass;
		}

		@Override
		public JSONObject toJSONObject() throws JSONException {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("repo", RepositoryType.cass.name());
			jsonObj.put("cluster", cluster);
			jsonObj.put("keyspace", keyspace);
			jsonObj.put("columnFamily", columnFamily);
			jsonObj.put("rowId", rowId);
			jsonObj.put("column", column);
		
			return jsonObj;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Location other = (Location) obj;
			// Equal only when all five coordinates match by string equality.
			if (cluster.equals(other.cluster) 
					&& keyspace.equals(other.keyspace) 
					&& columnFamily.equals(other.columnFamily) 
					&& rowId.equals(other.rowId)
					&& column.equals(other.column))
				return true;

			return false;
		}

		@Override
		public int hashCode() {
			// Folds the five fields with multiplier 31, in the same order that equals compares
			// them; with every field null the result is 31^5 = 28629151.
			int result = 1;
			result = 31 * result + (cluster == null ? 0 : cluster.hashCode());
			result = 31 * result + (keyspace == null ? 0 : keyspace.hashCode());
			result = 31 * result + (columnFamily == null ? 0 : columnFamily.hashCode());
			result = 31 * result + (rowId == null ? 0 : rowId.hashCode());
			result = 31 * result + (column == null ? 0 : column.hashCode());
			return result;
		}

		public String getCluster() {
			return cluster;
		}
		
		public String getKeyspace() {
			return keyspace;
		}
		
		public String getColumnFamily() {
			return columnFamily;
		}
		
		public String getRowId() {
			return rowId;
		}
		
		public String getColumn() {
			return column;
		}
	}
	
	/**
	 * The common setters are declared again here so that a chain keeps returning this subtype,
	 * which keeps the coordinate setters reachable.
	 */
	public static class Builder extends AbstractDataPointer.Builder {
		private String cluster = null;
		private String keyspace = null;
		private String columnFamily = null;
		private String rowId = null;
		private String column = null;
		
		public CassandraDataPointer.Builder topic(String value) {
			this.topic = value;
			return this;
		}
		
		public CassandraDataPointer.Builder version(String value) {
			this.version = value;
			return this;
		}
		
		public CassandraDataPointer.Builder hasMetaData(boolean value) {
			this.hasMetaData = value;
			return this;
		}
	
		public CassandraDataPointer.Builder hasContent(boolean value) {
			this.hasContent = value;
			return this;
		}
		
		public CassandraDataPointer.Builder cluster(String value) {
			this.cluster = value;
			return this;
		}
		
		public CassandraDataPointer.Builder keyspace(String value) {
			this.keyspace = value;
			return this;
		}
		
		public CassandraDataPointer.Builder columnFamily(String value) {
			this.columnFamily = value;
			return this;
		}
		
		public CassandraDataPointer.Builder rowId(String value) {
			this.rowId = value;
			return this;
		}
		
		public CassandraDataPointer.Builder column(String value) {
			this.column = value;
			return this;
		}
		
		/**
		 * May throw IllegalStateException when the topic or any coordinate is unset.
		 */
		public CassandraDataPointer build() {
			return new CassandraDataPointer(this);
		}
	}
	
	private final CassandraDataPointer.Location location;
	
	private CassandraDataPointer(CassandraDataPointer.Builder builder) {
		// The base constructor runs first, so a missing topic is reported before any missing
		// coordinate.
		super(builder);
		location = new CassandraDataPointer.Location(builder);
	}
	
	public CassandraDataPointer(JSONObject jsonObj ) {
		super(jsonObj);
		location = new CassandraDataPointer.Location(jsonObj);
	}
	
	/**
	 * Takes topic, version and flags from the given pointer and uses the given location unchecked.
	 */
	public CassandraDataPointer(DataPointer dataPointer, CassandraDataPointer.Location location) {
		super(dataPointer);
		this.location = location;
	}
	
	@Override
	public DataPointer.Location getLocation() {
		return location;
	}
	
	/**
	 * These getters forward to the location.
	 */
	public String getCluster() {
		return location.getCluster();
	}

	public String getKeyspace() {
		return location.getKeyspace();
	}

	public String getColumnFamily() {
		return location.getColumnFamily();
	}

	public String getRowId() {
		return location.getRowId();
	}

	public String getColumn() {
		return location.getColumn();
	}
}
