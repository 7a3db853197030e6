package com.netflix.cryptexclient;

import java.io.UnsupportedEncodingException;

/**
 * Each context is bound to one KeySet and one CipherSpec, as reported by getKeySet and
 * getCipherSpec. Encrypt and decrypt must be used in matching pairs. Text from encrypt(String)
 * goes back through decrypt(String). Text made with an explicit charset must be decrypted with
 * that same charset, or InvalidCipherTextException follows. byte[] encrypt pairs with byte[]
 * decrypt. decryptToByteArray returns the raw plain bytes with no charset applied. The String
 * overloads without a charset use UTF8_CHARSET. Overloads taking a charset also declare
 * UnsupportedEncodingException, which is checked and must be handled. getEncryptionEnvelope
 * expects text from encrypt(String) or bytes from encrypt(byte[]). For older text in the legacy
 * encoding it throws IllegalArgumentException, and decrypt(String, String) with ISO-8859-1
 * recovers the plain text. setOption and getOption carry the per-context CipherContextOption.
 */
public interface ICipherContext {

	/**
	 * Charset used by every String overload that takes no charset argument. decrypt(String) and
	 * getEncryptionEnvelope(String) read the text with it. Changing it would leave earlier cipher
	 * text no longer matching what those calls expect.
	 */
	public static final String UTF8_CHARSET = "UTF-8";

	/**
	 * Encrypt given byte array.
	 * 
	 * @param data
	 *            Binary data to be encrypted.
	 * @return Encrypted data.
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have privilege to use the
	 *             key that is configured for this ICipherContext in Cryptex
	 *             service.
	 * @throws CipherSpecException
	 *             If the plain text is longer than allowed.
	 */
	public byte[] encrypt( byte[] data )
		throws InsufficientPrivilegeException, CipherSpecException;

	/**
	 * Encrypt the given plain text to a cipher text with a default character
	 * set (or encoding) {@link ICipherContext#UTF8_CHARSET}
	 * 
	 * The cipher text returned by this method can be translated to the
	 * orignial plain text with {@link #decrypt(String)}.
	 * 
	 * @param plainText
	 *            Plain text to encrypt
	 * @return The cipher text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws CipherSpecException
	 *             If the plain text is longer than allowed.
	 * 
	 */
	public String encrypt( String plainText )
		throws InsufficientPrivilegeException, CipherSpecException;

	/**
	 * Encrypt the given plain text to a cipher text with a default character
	 * set (or encoding) {@link ICipherContext#UTF8_CHARSET}
	 * 
	 * The cipher text returned by this method can be translated to the
	 * orignial plain text with {@link #decrypt(String)}.
	 * 
	 * @param plainText
	 *            Plain text to encrypt
	 * @param urlSafe
	 *            Generate a result which can be used directly in a url without
	 *            further escaping or un-escaping
	 * @return The cipher text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws CipherSpecException
	 *             If the plain text is longer than allowed.
	 */
	public String encrypt( String plainText, boolean urlSafe )
		throws InsufficientPrivilegeException, CipherSpecException;

	/**
	 * Encrypt the given plain text to a cipher text with given character set (or
	 * encoding).
	 * 
	 * The cipher text returned by this method should be translated to the
	 * orignial plain text with {@link #decrypt(String, String)}.
	 * 
	 * @param plainText
	 *            Plain text to encrypt
	 * @param charset
	 *            The character set (or encoding) used by the original plain
	 *            text. Client is responsible to make sure that the plain text
	 *            can be encoded with this character set or underlying exception
	 *            may happen. Also the given value must be supported by Cyptex
	 *            service.
	 * @return The cipher text
	 * @throws UnsupportedEncodingException
	 *             If the given <code>charset</code> is not supported by Cryptex
	 *             service.
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws CipherSpecException
	 *             If the plain text is longer than allowed.
		 */
	public String encrypt( String plainText, String charset )
		throws InsufficientPrivilegeException, UnsupportedEncodingException, CipherSpecException;

	/**
	 * Encrypt the given plain text to a cipher text with given character set (or
	 * encoding).
	 * 
	 * The cipher text returned by this method should be translated to the
	 * orignial plain text with {@link #decrypt(String, String)}.
	 * 
	 * @param plainText
	 *            Plain text to encrypt
	 * @param charset
	 *            The character set (or encoding) used by the original plain
	 *            text. Client is responsible to make sure that the plain text
	 *            can be encoded with this character set or underlying exception
	 *            may happen. Also the given value must be supported by Cyptex
	 *            service.
	 * @param urlSafe
	 *            Generate a backward-compatible result which can be used
	 *            directly in a url without further escaping or un-escaping
	 * @return The cipher text
	 * @throws UnsupportedEncodingException
	 *             If the given <code>charset</code> is not supported by Cryptex
	 *             service.
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws CipherSpecException
	 *             If the plain text is longer than allowed.
	 */
	public String encrypt( String plainText, String charset, boolean urlSafe )
		throws InsufficientPrivilegeException, UnsupportedEncodingException, CipherSpecException;

	/**
	 * Decrypt the given cipher text to the original plan text.
	 * 
	 * @param data
	 *            The cipher text
	 * @return The original plain text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text or it can't translate the original binary data as
	 *             a string with UTF-8 character set.
	 */
	public byte[] decrypt( byte[] data )
		throws InsufficientPrivilegeException, InvalidCipherTextException;

	/**
	 * Decrypt the given cipher text to the original plan text.
	 * 
	 * The given cipher text is expected to be generated by
	 * {@link #encrypt(String)}.
	 * 
	 * @param encryptedText
	 *            The cipher text
	 * @return The original plain text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text or it can't translate the original binary data as
	 *             a string with UTF-8 character set.
	 */
	public String decrypt( String encryptedText )
		throws InsufficientPrivilegeException, InvalidCipherTextException;

	/**
	 * Decrypt the given cipher text to a byte array
	 * 
	 * @param encryptedText
	 *            The cipher text
	 * @return The original plain text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this ICipherContext.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text or it can't translate the original binary data as
	 *             a string with UTF-8 character set.
	 */
	public byte[] decryptToByteArray( String encryptedText )
		throws InsufficientPrivilegeException, InvalidCipherTextException;

	/**
	 * Decrypt the given cipher text to the original plan text.
	 * 
	 * The given cipher text is expected to be generated by
	 * {@link #encrypt(String, String)} with the same charset.
	 * 
	 * @param encryptedText
	 *            The cipher text
	 * @param charset
	 *            The character set (or encoding) used by the original plain
	 *            text. Given value must be the same with it is use to generate
	 *            the cipher text.
	 * @return The original plain text
	 * @throws InsufficientPrivilegeException
	 *             If the client application does not have the privilege to use
	 *             the underlying key in this {@link ICipherContext}.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text (or it's NOT supported by Cryptex service), or it
	 *             can't translate the original binary data as a string with
	 *             given character set.
	 * @throws UnsupportedEncodingException
	 *             If the given <code>charset</code> is not supported by Cryptex
	 *             service.
	 */
	public String decrypt( String encryptedText, String charset )
		throws InsufficientPrivilegeException, InvalidCipherTextException, UnsupportedEncodingException;

	/**
	 * Get the encryption envelope of the given cipher text.
	 * 
	 * The given cipher text is expected to be generated by
	 * {@link #encrypt(String)}.
	 * 
	 * @param encryptedText
	 *            The encrypted text which property values are of interest.
	 * @return Container of properties of the encryption envelope.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text or it can't translate the original binary data as
	 *             a string with UTF-8 character set.
	 * @throws IllegalArgumentException
	 *             If the given cipher text was encrypted by the Crypto API's
	 *             older wrong encoding. For the old cipher text, please use
	 *             {@link #decrypt(String, String)} with charset
	 *             'ISO-8859-1' to get the correct original plain text.
	 */
	public EncryptionEnvelopeProperty getEncryptionEnvelope( String encryptedText )
		throws InvalidCipherTextException;

	/**
	 * Get the encryption envelope of the given cipher text.
	 * 
	 * The given cipher text is expected to be generated by {@link #encrypt(byte[])}.
	 * 
	 * @param encryptedBytes
	 *            The encrypted byte array from which property values are of interest.
	 * @return Container of properties of the encryption envelope.
	 * @throws InvalidCipherTextException
	 *             If either the Cyptex server can't decrypt the underlying
	 *             cipher text or it can't translate the original binary data as
	 *             a string with UTF-8 character set.
	 * @throws IllegalArgumentException
	 *             If the given cipher text was encrypted by the Crypto API's
	 *             older wrong encoding. For the old cipher text, please use
	 *             {@link #decrypt(String, String)} with charset
	 *             'ISO-8859-1' to get the correct original plain text.
	 */
	public EncryptionEnvelopeProperty getEncryptionEnvelope( byte[] encryptedBytes )
		throws InvalidCipherTextException;

	/**
	 * Get the name of the key which will be used by the side effect methods of
	 * this ICipherContext.
	 * 
	 * @return The name of the underlying key set in this ICipherContext.
	 */
	public KeySet getKeySet();

	/**
	 * Get the cipher suite of the side effect methods of this ICipherContext.
	 * 
	 * @return The name of the cipher suite underlying this ICipherContext.
	 */
	public CipherSpec getCipherSpec();

	/**
	 * ICryptoCipherSupport exposes only decrypt(String). LocalCustomerTokenCipherSupportImpl is
	 * one implementation. It decrypts version-prefixed tokens with a local key and passes every
	 * other text to an ICipherContext's decrypt.
	 */
	ICryptoCipherSupport getCryptoSupport();

	/**
	 * Configure the behavior of this ICipherContext. See below for the
	 * description of the available options.
	 * 
	 * @param option
	 *            The object representation of the configuration.
	 */
	public void setOption( CipherContextOption option );

	/**
	 * Get the option of this ICipherContext.
	 * 
	 * @return The object representation of the option.
	 */
	public CipherContextOption getOption();

}
