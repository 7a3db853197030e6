/*
 * Holds decoded envelope fields as a name-to-value map, copied when the object is built. It also
 * pulls out the two values every envelope must have: the version, parsed from a decimal string,
 * and the wrapped key as bytes. Other fields are read by name through getStringProperty.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class KeyWrapEnvelopeProperties {
	
	public static final String VERSION_PROP_NAME = "version";
	public static final String ENVIRONMENT_ID_NAME = "env";
	public static final String KEY_ID_PROP_NAME = "keyID";
	public static final String KEY_VERSION_PROP_NAME = "keyVersion";
	public static final String STRATEGY_ID_PROP_NAME = "strategyID";
	public static final String STRATEGY_NAME_PROP_NAME = "strategyName";
	public static final String WRAPPED_KEY_PROP_NAME = "ciphertext";
	
	private final int version;
	private final byte[] wrappedKey;
	private final Map<String, Object> props;
	
	/**
	 * Constructor
	 * 
	 * @param props properties of the envelope
	 *
	 * @throws NullPointerException if props is null
	 * @throws IllegalArgumentException if props doesn't have 'version' or 'ciphertext' property
	 */
	public KeyWrapEnvelopeProperties(Map<String, Object> props) {
		if (props == null) {
			throw new NullPointerException("Argument props can't be null");
		}
		
		this.props = new HashMap<String, Object>();
		this.props.putAll(props);
		
		
		// The version value must be a String. Another type fails with ClassCastException, and a
		// non-numeric string fails with NumberFormatException.
		String versionStr = (String) this.props.get(VERSION_PROP_NAME);
		
		if (StringUtils.isEmpty(versionStr)) {
			throw new IllegalArgumentException("Provided props argument doesn't have 'version' property");
		}
		
		this.version = Integer.parseInt(versionStr);
		this.wrappedKey = (byte[])this.props.get(WRAPPED_KEY_PROP_NAME);
		
		if (this.wrappedKey == null) {
			throw new IllegalArgumentException("'ciphertext' property was not found in the provided props");
		}
	}
	
	/**
	 * Works only for string-valued entries; asking for ciphertext throws ClassCastException
	 * because that value is a byte array.
	 */
	public String getStringProperty(String propName) {
		return (String)this.props.get(propName);
	}
	
	public int getVersion() {
		return version;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getRawWrappedKey() {
		return wrappedKey;
	}

	/**
	 * Returns a view of the internal map's keys rather than a separate set.
	 */
	public Set<String> getPropertyNames(){
		return props.keySet();
	}

	@Override
	public String toString() {
		return props.toString();
	}
}
