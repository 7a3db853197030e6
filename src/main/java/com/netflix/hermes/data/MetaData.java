/*
 * Holds the descriptive fields of a stored data item (sizes, checksums, checksum and compression
 * algorithms, expiry time, comment, chunk flag, a nested list of child entries and free-form
 * client fields) and converts them to and from a flat JSON object. Instances come from the nested
 * Builder, from the JSON constructor, or from the no-argument constructor with defaults, and their
 * fields are final. The enum names double as JSON keys, and the set built from them keeps
 * client-defined fields apart from built-in keys on both the builder and the parsing path.
 * Checksums are kept internally as strings, but for CRC32 they are written to JSON as unsigned
 * numbers, and getChecksum and fillChecksumField translate between the two forms.
 */
package com.netflix.hermes.data;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashCodes;
import com.google.common.io.BaseEncoding;
import com.netflix.hermes.util.ChecksumAlgo;
import com.netflix.hermes.util.CompressAlgo;
import com.netflix.hermes.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MetaData {
	/**
	 * Each constant name is used verbatim as a JSON key, so renaming one changes the serialized
	 * format and the set of names refused as custom fields.
	 */
	private enum PredefinedMetaField {
		dataSize,
		checksum,
		checksumAlgo,
		compressedDataSize,
		compressedChecksum,
		expireTime,
		comment,
		compressAlgo,
		isChunked,
		compositeList,
	}
	/**
	 * Built once at class load from the enum and consulted by customField and extractCustomFields,
	 * so that a custom field cannot take a built-in key's name.
	 */
	private static Set<String> predefinedFieldNames = initPredefinedFieldNames();
	private static Set<String> initPredefinedFieldNames() {
		Set<String> predefinedFieldNames = new HashSet<String>();
		for (PredefinedMetaField field : PredefinedMetaField.values()) {
			predefinedFieldNames.add(field.name());
		}
		return predefinedFieldNames;
	}

	/**
	 * Collects field values with defaults (CRC32, no compression, a far-future expiry, empty
	 * comment, not chunked, no children, no custom fields). build() hands over these values,
	 * including the list and map objects themselves, to the new MetaData.
	 */
	public static class Builder {
    	private long size = 0l;
    	private String checksum = null;
    	private ChecksumAlgo checksumAlgo = ChecksumAlgo.CRC32;
    	private long compressedSize = 0l;
    	private String compressedChecksum = null;
		private String expireTime = "9999-12-31T23:59:59.999Z";
		private String comment = "";
		private CompressAlgo compressAlgo = CompressAlgo.none;
		private boolean isChunked = false;
		private List<MetaData> compositeList = Lists.newArrayList();
		// Custome field map that is defined by clients
		private Map<String, String> customFieldMap = Maps.newHashMap();
		
		public Builder() {
		}
		/**
		 * Copies each field of an existing instance; the child list and custom map are copied into
		 * this builder's own collections, so edits made here do not reach the source object.
		 */
		public Builder(MetaData metaData) {
    		this.size = metaData.size;
    		this.checksum = metaData.checksum;
    		this.checksumAlgo = metaData.checksumAlgo;
    		this.compressedSize = metaData.compressedSize;
    		this.compressedChecksum = metaData.compressedChecksum;
    		this.expireTime = metaData.expireTime;
    		this.comment = metaData.comment;
    		this.compressAlgo = metaData.compressAlgo;
    		this.isChunked = metaData.isChunked;
    		this.compositeList.addAll(metaData.compositeList);
    		this.customFieldMap.putAll(metaData.customFieldMap);
		}
		public Builder size(long value) {
			this.size = value;
			return this;
		}
		public Builder checksum(String value) {
			this.checksum = value;
			return this;
		}
		public Builder checksumAlgo(ChecksumAlgo value) {
			this.checksumAlgo = value;
			return this;
		}
		public Builder compressedSize(long value) {
			this.compressedSize = value;
			return this;
		}
		public Builder compressedChecksum(String value) {
			this.compressedChecksum = value;
			return this;
		}
		/**
		 * The value is parsed only to check that it is valid ISO 8601. Any failure, including
		 * unchecked errors, becomes an IllegalArgumentException and the previous value is kept; on
		 * success the string itself, not the parsed epoch, is stored.
		 */
		public Builder expireTime(String value) {
			try {
				TimeUtil.convertISO8601DateToEpoc(value);
			} catch(Throwable t) {
				throw new IllegalArgumentException("expireTime string is not valid ISO 8601 data format", t);
			}
			this.expireTime = value;
			return this;
		}
		public Builder comment(String value) {
			this.comment = value;
			return this;
		}
		/** use compressAlgo() instead */
		@Deprecated
		public Builder compress(CompressAlgo value) {
			this.compressAlgo = value;
			return this;
		}
		public Builder compressAlgo(CompressAlgo value) {
			this.compressAlgo = value;
			return this;
		}
		public Builder isChunked(boolean value) {
			this.isChunked = value;
			return this;
		}
		/**
		 * Stores the given list reference as is rather than copying it, so later changes the
		 * caller makes to that list show in the built MetaData.
		 */
		public Builder compositeList(List<MetaData> value) {
			this.compositeList = value;
			return this;
		}
		/**
		 * A name matching any built-in key is rejected with IllegalArgumentException; repeating a
		 * name replaces its earlier value.
		 */
		public Builder customField(String fieldName, String fieldValue) {
			if (predefinedFieldNames.contains(fieldName)) {
				String errorMsg = String.format(
						"custom field name conflicts with pre-defined field: %s. "
								+ "please check MetaData.Field enum for list of pre-defined fields", fieldName);
				throw new IllegalArgumentException(errorMsg);
			}
			this.customFieldMap.put(fieldName, fieldValue);
			return this;
		}
		
		public MetaData build() {
			return new MetaData(this);
		}
	}
	
	public MetaData() {
		this(new Builder());
	}
	private final long size;
	private final String checksum;
	private final ChecksumAlgo checksumAlgo;
	private final long compressedSize;
	private final String compressedChecksum;
	private final String expireTime;
	private final String comment;
	private final CompressAlgo compressAlgo;
	private final boolean isChunked;
	private final List<MetaData> compositeList;
	// Custome field map that is defined by clients
	private final Map<String, String> customFieldMap;

    /**
     * Takes the builder's list and map by reference, so calling customField on the same builder
     * after build() also changes this instance's custom fields.
     */
    private MetaData(Builder builder) {
    	this.size = builder.size;
    	this.checksum = builder.checksum;
    	this.checksumAlgo = builder.checksumAlgo;
    	this.compressedSize = builder.compressedSize;
    	this.compressedChecksum = builder.compressedChecksum;
    	this.expireTime = builder.expireTime;
    	this.comment = builder.comment;
    	this.compressAlgo = builder.compressAlgo;
    	this.isChunked = builder.isChunked;
    	this.compositeList = builder.compositeList;
    	this.customFieldMap = builder.customFieldMap;
    }
    
	/**
	 * Missing keys fall back to the same defaults as the builder, except that an absent
	 * compositeList becomes an immutable empty list. An unknown checksumAlgo or compressAlgo name
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	public MetaData(JSONObject jsonObj) throws IllegalArgumentException {
		size = jsonObj.optLong(PredefinedMetaField.dataSize.name(), 0l);
		
		checksum = getChecksum(jsonObj, PredefinedMetaField.checksum.name());
		String checksumAlgoStr = jsonObj.optString(PredefinedMetaField.checksumAlgo.name(), ChecksumAlgo.CRC32.name());
		checksumAlgo = ChecksumAlgo.valueOf(checksumAlgoStr);
		
		compressedSize = jsonObj.optLong(PredefinedMetaField.compressedDataSize.name(), 0l);
    	compressedChecksum = getChecksum(jsonObj, PredefinedMetaField.compressedChecksum.name());

    	// expireTime may arrive as epoch milliseconds or as a date string. getLong throws
    	// JSONException for a non-numeric or missing value, which switches to reading the raw
    	// string or the far-future default. Errors from the epoch conversion are wrapped by the
    	// outer catch.
    	try {
    		String timeStr = null;
    		try {
    			long milli = jsonObj.getLong(PredefinedMetaField.expireTime.name());
    			timeStr = TimeUtil.convertEpocToISO8601Date(milli);
    		} catch(JSONException e) {
    			timeStr = jsonObj.optString(PredefinedMetaField.expireTime.name(), "9999-12-31T23:59:59.999Z");
    		}
			expireTime = timeStr;
    	} catch(Exception e) {
    		throw new IllegalArgumentException("failed to get expireTime as long or ISO8601 date string", e);
    	}
		comment = jsonObj.optString(PredefinedMetaField.comment.name(), "");
		String compressAlgoStr = jsonObj.optString(PredefinedMetaField.compressAlgo.name(), CompressAlgo.none.name());
		compressAlgo = CompressAlgo.valueOf(compressAlgoStr);
		isChunked = jsonObj.optBoolean(PredefinedMetaField.isChunked.name(), false);
		// Each array element is parsed recursively with this constructor, so children may carry
		// their own compositeList to any depth.
		if (jsonObj.has(PredefinedMetaField.compositeList.name())) {
			try {
				JSONArray jsonArr = jsonObj.getJSONArray(PredefinedMetaField.compositeList.name());
				List<MetaData> leafList = new ArrayList<MetaData>(jsonArr.length());
				for(int i=0; i < jsonArr.length(); ++i) {
					JSONObject leafJsonObj = jsonArr.getJSONObject(i);
					MetaData leafMetaData = new MetaData(leafJsonObj);
					leafList.add(leafMetaData);
				}
				
				compositeList = leafList;			
			} catch (JSONException e) {
				throw new IllegalArgumentException("failed to getJSONArray for compositeList", e);
			}
		} else {
			compositeList = Collections.emptyList();
		}
		
		customFieldMap = extractCustomFields(jsonObj);
	}
	/**
	 * Every key that is not a built-in name is read as a string and kept. A value that getString
	 * cannot supply aborts the whole parse with an IllegalArgumentException naming the key.
	 */
	private Map<String, String> extractCustomFields(JSONObject jsonObj) {
		Map<String, String> customFields = new HashMap<String, String>();
		Iterator<?> keys = jsonObj.keys();
		while (keys.hasNext()) {
			String key = (String)keys.next();
			if (predefinedFieldNames.contains(key)) {
				continue;
			}
			try {
				String val = jsonObj.getString(key);
				customFields.put(key, val);
			} catch (JSONException e) {
				throw new IllegalArgumentException(
						String.format("failed to getString for custom field: %s", key), e);
			}
		}
		return customFields;
	}
	/**
	 * Keeps only the low 32 bits of the value and Base64-encodes the four bytes Guava's HashCode
	 * yields, giving an eight-character string; for example, 1 becomes "AQAAAA==".
	 */
	String convertCRC32FromLongToBase64String(long cksum) {
		HashCode hashCode = HashCodes.fromInt((int)cksum);
		return BaseEncoding.base64().encode(hashCode.asBytes());
	}
	/**
	 * Inverse of the method above: padToLong reads the four decoded bytes as an unsigned 32-bit
	 * value, so a checksum stored from either -1 or 4294967295 comes back as 4294967295.
	 */
	long convertCRC32FromBase64StringToLong(String checksum) {
		byte[] bytes = BaseEncoding.base64().decode(checksum);
		HashCode hashCode = HashCodes.fromBytes(bytes);
		return hashCode.padToLong();
	}
	/**
	 * Returns a Base64 string for a CRC32 value stored as a JSON number, otherwise the field's
	 * string as is. optLong yields 0 for a missing or non-numeric field as well as for a literal
	 * zero, so all of these take the string path, where a missing field gives null and "0" is also
	 * mapped to null. For example, 4294967295 becomes "/////w==".
	 */
	@VisibleForTesting
	String getChecksum(JSONObject jsonObj, String checksumFieldName) {
		String checksumStr = null;
		long checksumLong = jsonObj.optLong(checksumFieldName, 0);
		if (checksumLong == 0) {
			checksumStr = jsonObj.optString(checksumFieldName, null);
			// a "0" string is treated as no checksum
			if (StringUtils.isNotEmpty(checksumStr) && checksumStr.equals("0")) {
				checksumStr = null;
			}
		} else {
			checksumStr = convertCRC32FromLongToBase64String(checksumLong);
		}
		return checksumStr;
	}
	/**
	 * The output format follows this object's checksumAlgo, which governs both checksum fields.
	 * For CRC32, the Base64 string is written as its unsigned number and a null checksum leaves
	 * the key out; for other algorithms the string is written unchanged.
	 */
	private void fillChecksumField(JSONObject jsonObj, String fieldName, String checksum) throws JSONException {
		if (checksumAlgo == ChecksumAlgo.CRC32) {
			if (checksum != null) {
				jsonObj.put(fieldName, convertCRC32FromBase64StringToLong(checksum));
			}
		} else {
			jsonObj.put(fieldName, checksum);
		}
	}
	/**
	 * Writes the built-in fields, then the custom fields, then the children recursively. The
	 * compositeList key is left out when there are no children, and the JSON constructor reads
	 * that back as an empty list.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(PredefinedMetaField.dataSize.name(), size);
		fillChecksumField(jsonObj, PredefinedMetaField.checksum.name(), checksum);
		jsonObj.put(PredefinedMetaField.checksumAlgo.name(), checksumAlgo);
		jsonObj.put(PredefinedMetaField.compressedDataSize.name(), compressedSize);
		fillChecksumField(jsonObj, PredefinedMetaField.compressedChecksum.name(), compressedChecksum);
		jsonObj.put(PredefinedMetaField.expireTime.name(), expireTime);
		jsonObj.put(PredefinedMetaField.comment.name(), comment);
		jsonObj.put(PredefinedMetaField.compressAlgo.name(), compressAlgo);
		jsonObj.put(PredefinedMetaField.isChunked.name(), isChunked);
		for (Map.Entry<String, String> entry : customFieldMap.entrySet()) {
			jsonObj.put(entry.getKey(), entry.getValue());
		}
		if (!compositeList.isEmpty()) {
			JSONArray jsonArr = new JSONArray();
			for (MetaData leafMetaData : compositeList) {
				JSONObject leafJsonObj = leafMetaData.toJSONObject();
				jsonArr.put(leafJsonObj);
			}
			jsonObj.put(PredefinedMetaField.compositeList.name(), jsonArr);
		}
		return jsonObj;
	}
	
	/**
	 * Renders the JSON form; a JSONException is rethrown unchecked because toString cannot declare
	 * it.
	 */
	public String toString() {
		try {
			JSONObject jsonObj = toJSONObject();
			return jsonObj.toString();
		} catch (JSONException e) {
			throw new RuntimeException("failed to construct JSON object from internal states", e);
		}
	}
	public long getSize() {
		return size;
	}
	public String getChecksum() {
		return checksum;
	}
	public ChecksumAlgo getChecksumAlgo() {
		return checksumAlgo;
	}
	public long getCompressedSize() {
		return compressedSize;
	}
	public String getCompressedChecksum() {
		return compressedChecksum;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public String getComment() {
		return comment;
	}
	public CompressAlgo getCompressAlgo() {
		return compressAlgo;
	}
	public boolean getIsChunked() {
		return isChunked;
	}
	public List<MetaData> getCompositeList() {
		return compositeList;
	}
	/**
	 * Returns the internal map itself, not a copy, so changes made through it alter this instance.
	 */
	public Map<String, String> getCustomFieldMap() {
		return customFieldMap;
	}
	/**
	 * Returns null when no custom field has that name.
	 */
	public String getCustomField(String fieldName) {
		return customFieldMap.get(fieldName);
	}
}
