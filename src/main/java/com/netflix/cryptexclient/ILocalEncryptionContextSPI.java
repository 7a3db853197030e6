package com.netflix.cryptexclient;

/**
 * Takes bytes but returns the cipher text as a String. The two override names replace the
 * context's own key set and cipher spec only when override is true.
 */
public interface ILocalEncryptionContextSPI {

	/**
	 * Encrypt the given data with override key name and override cipher spec name
	 * 
	 * This version of encrypt method supports overriding the keySet and cipher
	 * spec used in side effect encrypt method of ICipherContext implementation
	 * objects.
	 * 
	 * @param data
	 *            Clear data to be encrypted
	 * @param override
	 *            If true, override key name {@code overriddenKeySetName} and
	 *            cipher spec name {@code overriddenCipherSpecName}
	 * @param overriddenKeySetName
	 *            New key name to use in encryption overriding the default key
	 *            name of the associated ICipherContext.
	 * @param overriddenCipherSpecName
	 *            New cipher spec name to use in encryption overrding the default
	 *            cipher spec name of the associated ICipherContext.
	 * 
	 * @throws InsufficientPrivilegeException
	 *             If Cryptex server can't encrypt the <code>data</code> with the
	 *             given new key name and cipher spec name.
	 */
	public String encrypt( byte[] data, boolean override,
							String overriddenKeySetName, String overriddenCipherSpecName )
		throws InsufficientPrivilegeException;

}
