/*
 * Converts Property objects to and from JSON objects, and parses a composite key string back into
 * a Property. Scope fields are handled by their own pair of methods, which the full conversions
 * call first and then extend with the remaining fields. Only id, key, value, updatedBy, source,
 * cmcTicket, constraints, ts, ttl and the scope fields travel through JSON; canary fields,
 * comment, email and description do not. Every failure is rethrown as a RuntimeException that
 * keeps the cause.
 */
package com.netflix.hermes.platformserviceclient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A set of utilities for converting between Property and JSONObject
 *
 */
public class PropertyUtils {

	/**
	 * convert a Property object into JSONObject by putting all field/value pairs
	 * into the returned JSONObject.
	 */
	public static JSONObject toJSONObject(Property property) {

		// Starts from the scope object so both conversions write into one JSONObject.
		JSONObject jsonObj = getScopeFieldsAsJSONObject(property);

		try {
			// putOpt skips null values, so unset fields are left out of the JSON instead of being
			// written as null.
			jsonObj.putOpt("propertyId", property.getPropertyId());
			jsonObj.putOpt("key", property.getKey());
			jsonObj.putOpt("value", property.getValue());

			jsonObj.putOpt("updatedBy", property.getUpdatedBy());
			// The JSON name is "source", not the field name; fromJSONObject reads the same name.
			jsonObj.putOpt("source", property.getSourceOfUpdate());
			jsonObj.putOpt("cmcTicket", property.getCmcTicket());
			jsonObj.putOpt("constraints", property.getConstraints());
			jsonObj.putOpt("ts", property.getTs());
			jsonObj.putOpt("ttl", property.getTtl());
		} catch (JSONException e) {
			throw new RuntimeException("failed to put key/value pair to JSONObject", e);
		}

		return jsonObj;
	}

	/**
	 * Scope fields are read first; any key missing from the JSON leaves that field null.
	 */
	public static Property fromJSONObject(JSONObject jsonObj) {
		try {
			Property prop = getPropertyFromScopeFields(jsonObj);
			if (jsonObj.has("propertyId")) {
				prop.setPropertyId(jsonObj.getString("propertyId"));
			}

			if (jsonObj.has("key")) {
				prop.setKey(jsonObj.getString("key"));
			}
			if (jsonObj.has("value")) {
				prop.setValue(jsonObj.getString("value"));
			}

			if (jsonObj.has("updatedBy")) {
				prop.setUpdatedBy(jsonObj.getString("updatedBy"));
			}
			if (jsonObj.has("source")) {
				prop.setSourceOfUpdate(jsonObj.getString("source"));
			}
			if (jsonObj.has("cmcTicket")) {
				prop.setCmcTicket(jsonObj.getString("cmcTicket"));
			}
			if (jsonObj.has("constraints")) {
				prop.setConstraints(jsonObj.getString("constraints"));
			}
			if (jsonObj.has("ts")) {
				prop.setTs(jsonObj.getString("ts"));
			}
			if (jsonObj.has("ttl")) {
				// A ttl value that cannot be read as an int throws a JSONException, which the
				// catch below wraps.
				prop.setTtl(jsonObj.getInt("ttl"));
			}

			return prop;
		} catch (Exception e) {
			// Also catches the RuntimeException already thrown by getPropertyFromScopeFields, so
			// that cause ends up nested one level deeper.
			throw new RuntimeException("failed to construct property from JSONObject", e);
		}
	}

	/**
	 * Creates a new JSONObject holding only the ten scope fields, with nulls omitted.
	 */
	public static JSONObject getScopeFieldsAsJSONObject(Property property) { 
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("serverId", property.getServerId());
			jsonObj.putOpt("asg", property.getAsg());
			jsonObj.putOpt("ami", property.getAmi());
			jsonObj.putOpt("cluster", property.getCluster());

			jsonObj.putOpt("appId", property.getAppId());
			jsonObj.putOpt("env", property.getEnv());
			jsonObj.putOpt("countries", property.getCountries());
			jsonObj.putOpt("stack", property.getStack());

			jsonObj.putOpt("zone", property.getZone());
			jsonObj.putOpt("region", property.getRegion());
		} catch (JSONException e) {
			throw new RuntimeException("failed to put key/value pair to JSONObject", e);
		}

		return jsonObj;
	}

	/**
	 * Returns a fresh Property with only the scope fields present in the JSON set.
	 */
	public static Property getPropertyFromScopeFields(JSONObject jsonObj) {
		try {
			Property prop = new Property();
			if (jsonObj.has("serverId")) {
				prop.setServerId(jsonObj.getString("serverId"));
			}
			if (jsonObj.has("asg")) {
				prop.setAsg(jsonObj.getString("asg"));
			}
			if (jsonObj.has("ami")) {
				prop.setAmi(jsonObj.getString("ami"));
			}
			if (jsonObj.has("cluster")) {
				prop.setCluster(jsonObj.getString("cluster"));
			}

			if (jsonObj.has("appId")) {
				prop.setAppId(jsonObj.getString("appId"));
			}
			if (jsonObj.has("env")) {
				prop.setEnv(jsonObj.getString("env"));
			}
			if (jsonObj.has("countries")) {
				prop.setCountries(jsonObj.getString("countries"));
			}
			if (jsonObj.has("stack")) {
				prop.setStack(jsonObj.getString("stack"));
			}

			if (jsonObj.has("zone")) {
				prop.setZone(jsonObj.getString("zone"));
			}

			if (jsonObj.has("region")) {
				prop.setRegion(jsonObj.getString("region"));
			}

			return prop;
		} catch (Exception e) {
			throw new RuntimeException("failed to construct property from scope fields in JSONObject", e);
		}
	}

	/**
	 * Parses the layout built by Property.getCompositeKey. Example:
	 * "timeout|api|prod|||||zone=us-east-1a" splits into eight parts, giving key "timeout", appId
	 * "api", env "prod" and zone "us-east-1a".
	 */
	public static Property getPropertyFromPropertyId(String propId) {
		try {
			Property prop = new Property();
			// The -1 limit keeps trailing empty parts, so "k||||||" yields seven parts rather than
			// one.
			String[] parts = propId.split("\\|", -1);

			// The IllegalArgumentException thrown here is caught below and rethrown wrapped in a
			// RuntimeException.
			if (parts.length < 7) {
				throw new IllegalArgumentException("propId does not have minimal 7 parts splitted by pipe char: " + propId);
			}

			// Blank parts, including whitespace-only ones, leave the field null instead of setting
			// an empty string.
			if (StringUtils.isNotBlank(parts[0])) {
				prop.setKey(parts[0]);
			}
			if (StringUtils.isNotBlank(parts[1])) {
				prop.setAppId(parts[1]);
			}
			if (StringUtils.isNotBlank(parts[2])) {
				prop.setEnv(parts[2]);
			}
			if (StringUtils.isNotBlank(parts[3])) {
				prop.setRegion(parts[3]);
			}
			if (StringUtils.isNotBlank(parts[4])) {
				prop.setServerId(parts[4]);
			}
			if (StringUtils.isNotBlank(parts[5])) {
				prop.setStack(parts[5]);
			}
			if (StringUtils.isNotBlank(parts[6])) {
				prop.setCountries(parts[6]);
			}

			for (int i = 7; i < parts.length; ++i) {
				// Each extra part must split into exactly two pieces; "zone=a=b" gives three and
				// "asg=" gives one, so both are rejected.
				String[] kvPair = parts[i].split("=");
				if (kvPair.length != 2) {
					throw new IllegalArgumentException("optional key=value part has invalid format:  " + parts[i]);
				}

				// Names match exactly and case-sensitively; they may come in any order, and a
				// repeated name overwrites the earlier value.
				if (kvPair[0].equals("asg")) {
					prop.setAsg(kvPair[1]);
				} else if (kvPair[0].equals("cluster")) {
					prop.setCluster(kvPair[1]);
				} else if (kvPair[0].equals("ami")) {
					prop.setAmi(kvPair[1]);
				} else if (kvPair[0].equals("zone")) {
					prop.setZone(kvPair[1]);
				} else {
					throw new IllegalArgumentException("optional key=value part has unknown key:  " + parts[i]);
				}
			}

			return prop;
		} catch (Exception e) {
			throw new RuntimeException("failed to construct property from scope fields in JSONObject", e);
		}
	}

}
