package com.netflix.cryptexclient;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The property container for a Cryptex encryption envelope.
 * 
 * @see ICipherContext#getEncryptionEnvelope(String)
 * 
 */
public class EncryptionEnvelopeProperty {

	public static final String VERSION_PROP_NAME = "version";
	public static final String KEY_SET_NAME_PROP_NAME = "keySetName";
	public static final String KEY_ID_PROP_NAME = "keyId";
	public static final String KEY_VERSION_PROP_NAME = "keyVersion";
	public static final String CIPHER_SPEC_PROP_NAME = "cipherSpecName";

	private int version;
	/**
	 * Kept by reference, so later changes to the caller's Properties show through getProperty and
	 * propertyNames. The version is fixed at construction.
	 */
	private Properties props;

	/**
	 * @param props
	 *            The properties of an encryption envelope.
	 * 
	 * @throws NullPointerException
	 *             If <code>props</code> is null
	 * @throws IllegalArgumentException
	 *             If <code>props</code> doesn't have 'version' property. If the
	 *             value of 'version' property is not an integer, it may too
	 *             throw NumberFormatException, which is subclass of
	 *             IllegalArgumentException.
	 */
	public EncryptionEnvelopeProperty( Properties props ) {
		if ( props == null ) {
			throw new NullPointerException( "Argument props can't be null" );
		}

		this.props = props;

		// getProperty also consults the Properties' defaults, so a version held only there is
		// accepted.
		final String versionStr = props.getProperty( VERSION_PROP_NAME );
		// Both null and "" are rejected here. A value like " 2" passes this check and then fails
		// in parseInt.
		if ( StringUtils.isEmpty( versionStr ) ) {
			throw new IllegalArgumentException(
				"Give Properties don't have version property" );
		}
		// "3" gives 3. "3.0", "abc" and values outside the int range throw NumberFormatException.
		version = Integer.parseInt( versionStr );
	}

	/**
	 * 
	 * @param propName
	 *            The name of the property.
	 * @return The value of the property.
	 */
	public String getProperty( String propName ) {
		// Returns null when the name is absent from props and from its defaults.
		return props.getProperty( propName );
	}

	/**
	 * 
	 * @return The version of the plain text
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Returns an enumeration of all the keys in the this property list,
	 * including the names specified in the default property list, while
	 * duplicates are omitted.
	 * <p>
	 * The enumerated keys are directly used in the hash table and the hash
	 * table isn't modified while the enumeration is being used.
	 * <p>
	 * You can use this method to iterate through all the property of this
	 * EncryptionEnvelopeProperty.
	 * 
	 * <pre>
	 * <code>
	 * Enumeration<?> names =
	 *     encEnvelopeProp.propertyNames();
	 * while ( names.hasMoreElements() ) {
	 *     String name = ( String )names.nextElement();
	 *     String value = encEnvelopeProp.getProperty( name );
	 *     System.out.println( "Property '" + name + "'='" + value + "'" );
	 * }
	 * </code>
	 * </pre>
	 * 
	 * This method delegates to the encapsulated <code>Properties</code>.
	 * 
	 * @return An enumeration of all the keys in this property list, including
	 *         the names specified in the default property list, while
	 *         duplicates are omitted.
	 */
	public Enumeration<?> propertyNames() {
		return this.props.propertyNames();
	}

	/**
	 * 
	 * @return The string representation of the content of the properties.
	 */
	@Override
	public String toString() {
		// Delegates to props, so every value it holds appears in the output.
		return props.toString();
	}

}
