/*
 * Wraps the property map decoded from an envelope. The map is copied, and the constructor requires
 * a non-empty "version" string that parses as an int and a non-null "ciphertext" byte array. Any
 * other property can be read by name as a string.
 */
package com.netflix.cryptexclient.asymmetric.encryption;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AsymmetricEncryptionEnvelopeProperties {
	public static final String VERSION_PROP_NAME = "version";
	public static final String ENVIRONMENT_ID_NAME = "env";
	public static final String KEY_ID_PROP_NAME = "keyId";
	public static final String KEY_VERSION_PROP_NAME = "keyVersion";
	public static final String ALGORIMTH_ID_PROP_NAME = "algId";
	public static final String ALGORIMTH_NAME_PROP_NAME = "algName";

	public static final String CIPHERTEXT_PROP_NAME = "ciphertext";

	private int version;                          //Required
	private byte[] ciphertext;                    //Required
	private Map<String, Object> props;            //Required
	
	public AsymmetricEncryptionEnvelopeProperties(Map<String, Object> props) {
		if (props == null) {
			throw new NullPointerException("Argument props can't be null");
		}
		// The copy keeps later changes to the caller's map from reaching this object.
		this.props = new HashMap<String, Object>();
		this.props.putAll(props);
		
		// A non-String value under "version" throws ClassCastException here.
		String versionStr = (String) this.props.get(VERSION_PROP_NAME);
		if ( StringUtils.isEmpty(versionStr)) {
			throw new IllegalArgumentException("Provided props argument doesn't have '" + VERSION_PROP_NAME + "' property");
		}
		
		// "1" gives 1; a non-numeric string such as "v1" throws NumberFormatException.
		version = Integer.parseInt(versionStr);
		
		// Only null is rejected, so an empty byte array is accepted.
		ciphertext = (byte[]) this.props.get(CIPHERTEXT_PROP_NAME);
		if ( ciphertext == null ) {
			throw new IllegalArgumentException("'" + CIPHERTEXT_PROP_NAME + "' property was not found in the provided props");
		}

	}
	
	/**
	 * Returns null for an absent name and throws ClassCastException for non-string values such as
	 * the ciphertext.
	 */
	public String getStringProperty(String propName) {
		return (String) props.get(propName);
	}
	
	public int getVersion() {
		return version;
	}
	
	public byte[] getRawCiphertext() {
		return ciphertext;
	}
	
	public Set<String> getPropertyNames() {
		// keySet is a live view, so removing a name from the returned set also removes that
		// property here.
		return props.keySet();
	}
	
	@Override
	public String toString() {
		// The ciphertext shows as an array identity string, not its bytes.
		return props.toString();
	}
}
