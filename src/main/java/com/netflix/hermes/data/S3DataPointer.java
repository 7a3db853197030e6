/*
 * Points to an S3 object by bucket, key and optional region, on top of the topic, version and flag
 * attributes held by AbstractDataPointer. A pointer is built through the Builder, from a JSON
 * object, or by copying another pointer's attributes and attaching a new Location. The nested
 * Location owns the address and its JSON form, which uses the keys "repo", "bucket", "object" and
 * "region".
 */
package com.netflix.hermes.data;

import com.netflix.config.NetflixConfiguration;
import com.netflix.hermes.repository.RepositoryType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class S3DataPointer extends AbstractDataPointer{
	/**
	 * actual address in S3 with optional region info
	 */
	public static class Location implements DataPointer.Location {
		private final String bucket;
		private final String key;
		private final NetflixConfiguration.RegionEnum region;
		
		public Location(String bucket, String key) {
			this(bucket, key, null);
		}
		public Location(String bucket, String key, NetflixConfiguration.RegionEnum region) {
			this.bucket = bucket;
			this.key = key;
			this.region = region;
		}
		/**
		 * Used when building a pointer from the Builder. Bucket and key must both have been set,
		 * otherwise IllegalStateException is thrown; region may stay null. The public constructors
		 * make no such check.
		 */
		private Location(Builder builder) {
			if (builder.bucket == null) {
				throw new IllegalStateException("bucket is not set");
			}
			if (builder.key == null) {
				throw new IllegalStateException("key is not set");
			}
			this.bucket = builder.bucket;
			this.key = builder.key;
			this.region = builder.region;
		}
		/**
		 * "bucket" and "object" are required, and a missing one becomes IllegalArgumentException;
		 * "region" is optional and stays null when absent.
		 */
		public Location(JSONObject jsonObj) {
			try {
				bucket = jsonObj.getString("bucket");
				key = jsonObj.getString("object");
				String regionName = jsonObj.optString("region", null);
				region = (regionName == null) ? null : NetflixConfiguration.RegionEnum.toEnum(regionName);
			} catch(JSONException e) {
				throw new IllegalArgumentException("cannot get mandatory json fields", e);
			}
		}
		public RepositoryType getRepositoryType() {
			return RepositoryType.s3;
		}
		/**
		 * The region key is written only when a region is set, matching the optional read in the
		 * JSON constructor.
		 */
		public JSONObject toJSONObject() throws JSONException {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("repo", RepositoryType.s3.name());
			jsonObj.put("bucket", bucket);
			jsonObj.put("object", key);
			if (region != null) {
				jsonObj.put("region", region.key());
			}
			return jsonObj;
		}
		/**
		 * Two locations are equal when bucket and key match, and region is ignored. hashCode uses
		 * the same two fields, so equal locations hash alike.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Location other = (Location) obj;
			if (bucket.equals(other.bucket) && key.equals(other.key))
				return true;
			return false;
		}
		@Override
		public int hashCode() {
			int result = 31 + ((bucket == null) ? 0 : bucket.hashCode());
			return 31 * result + ((key == null) ? 0 : key.hashCode());
		}
		public String getBucket() {
			return bucket;
		}
		public String getKey() {
			return key;
		}
		public NetflixConfiguration.RegionEnum getRegion() {
			return region;
		}
	}
	/**
	 * The setters for inherited fields return this subtype, so chained calls can still reach
	 * bucket, key and region.
	 */
	public static class Builder extends AbstractDataPointer.Builder {
		private String bucket = null;
		private String key = null;
		private NetflixConfiguration.RegionEnum region = null;
		public S3DataPointer.Builder topic(String value) {
			this.topic = value;
			return this;
		}
		public S3DataPointer.Builder version(String value) {
			this.version = value;
			return this;
		}
		public S3DataPointer.Builder hasMetaData(boolean value) {
			this.hasMetaData = value;
			return this;
		}
		public S3DataPointer.Builder hasContent(boolean value) {
			this.hasContent = value;
			return this;
		}
		public S3DataPointer.Builder bucket(String value) {
			this.bucket = value;
			return this;
		}
		public S3DataPointer.Builder key(String value) {
			this.key = value;
			return this;
		}
		public S3DataPointer.Builder region(NetflixConfiguration.RegionEnum value) {
			this.region = value;
			return this;
		}
		public S3DataPointer build() {
			return new S3DataPointer(this);
		}
	}
	final S3DataPointer.Location location;
	
	private S3DataPointer(S3DataPointer.Builder builder) {
		super(builder);
		this.location = new S3DataPointer.Location(builder);
	}
	/**
	 * The base class and the Location both read the same JSON object, so the pointer attributes
	 * and the S3 address sit side by side in one flat object.
	 */
	public S3DataPointer(JSONObject jsonObj) {
		super(jsonObj);
		this.location = new S3DataPointer.Location(jsonObj);
	}
	/**
	 * Copies the base attributes from any pointer and attaches the given location in place of that
	 * pointer's own.
	 */
	public S3DataPointer(DataPointer dataPointer, S3DataPointer.Location location) {
		super(dataPointer);
		this.location = location;
	}
	public DataPointer.Location getLocation() {
		return location;
	}
	public String getBucket() {
		return location.getBucket();
	}
	public String getKey() {
		return location.getKey();
	}
	public NetflixConfiguration.RegionEnum getRegion() {
		return location.getRegion();
	}
}
