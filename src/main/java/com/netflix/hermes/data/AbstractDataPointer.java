/*
 * Holds the topic, version and two content flags shared by every data pointer, and builds
 * equality, hashing, JSON output and the repository type on top of the subclass's getLocation(). A
 * pointer is built in one of three ways. From a builder, a topic is required and the version
 * defaults to the current time in ISO 8601 form. From JSON, topic and version are mandatory and
 * the flags default to true. From another pointer, all four fields are copied. toJSONObject merges
 * the location's JSON with these fields into one flat object, which both this class and the
 * subclass's Location read back from.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.repository.RepositoryType;
import com.netflix.hermes.util.TimeUtil;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * abstract DataPointer class to avoid code duplicate
 */
abstract class AbstractDataPointer implements DataPointer {
	
	/**
	 * Fields that subclass builders fill through their fluent setters; both content flags start as
	 * true.
	 */
	protected static abstract class Builder {
		protected String topic = null;
		protected String version = null; // optional. will default to current system timetamp
		protected boolean hasMetaData = true;
		protected boolean hasContent = true;
	}
	
	protected final String topic;
	/**
	 * Non-final and volatile because setVersion can replace it after construction, and readers on
	 * other threads then see the new value.
	 */
	protected volatile String version;
	protected final boolean hasMetaData;
	protected final boolean hasContent;
	
	protected AbstractDataPointer(Builder builder) {
		if (builder.topic == null) {
			throw new IllegalStateException("please set topic");
		}
		
		topic = builder.topic;
		
		if (builder.version == null) {
			version = TimeUtil.getCurrentTimeInISO8601Format();
		} else {
			version = builder.version;
		}
		
		hasMetaData = builder.hasMetaData;
		hasContent = builder.hasContent;
	}
	
	protected AbstractDataPointer(JSONObject jsonObj ) {
		try {
			topic = jsonObj.getString("topic");
			version = jsonObj.getString("version");
			// A missing flag reads as true, matching the builder defaults, so JSON written without
			// the flags still loads.
			hasMetaData = jsonObj.optBoolean("hasMetaData", true);
			hasContent = jsonObj.optBoolean("hasContent", true);
		} catch (JSONException je) {
			throw new IllegalArgumentException("cannot get mandatory json fields", je);
		}
	}
	
	protected AbstractDataPointer(DataPointer dataPointer) {
		topic = dataPointer.getTopic();
		version = dataPointer.getVersion();
		hasContent = dataPointer.hasContent();
		hasMetaData = dataPointer.hasMetaData();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractDataPointer other = (AbstractDataPointer) obj;
		// The content flags take no part in equality, so two pointers differing only in
		// hasMetaData or hasContent compare equal.
		if (topic.equals(other.topic) && version.equals(other.version) && getLocation().equals(other.getLocation()))
			return true;

		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Expands to 31*(31*(31+h(topic))+h(version))+h(location), built from the same three parts
		// that equals compares.
		return prime * (prime * (prime + topic.hashCode()) + version.hashCode()) + getLocation().hashCode();
	}
	
	@Override
	public String toString() {
		try {
			// JSONException is checked, so it is wrapped in an unchecked exception to fit
			// toString's signature.
			JSONObject jsonObj = this.toJSONObject();
			return jsonObj.toString();
		} catch (JSONException je) {
			throw new RuntimeException("failed to construct JSON object from internal states", je);
		}
	}
	
	@Override
	public String getTopic() {
		return topic;
	}
	
	@Override
	public String getVersion() {
		return version;
	}
	
	@Override
	public void setVersion(String newVersion) {
		version = newVersion;
	}
	
	@Override
	public boolean hasMetaData() {
		return hasMetaData;
	}

	@Override
	public boolean hasContent() {
		return hasContent;
	}
	
	@Override
	public RepositoryType getRepositoryType() {
		return this.getLocation().getRepositoryType();
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		// The location's own object, already carrying its fields, is extended in place; its keys
		// must not clash with the four added here.
		JSONObject jsonObj = this.getLocation().toJSONObject();
		
		jsonObj.put("topic", topic);
		jsonObj.put("version", version);
		jsonObj.put("hasMetaData", hasMetaData);
		jsonObj.put("hasContent", hasContent);

		return jsonObj;
	}

}
