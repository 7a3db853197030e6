/*
 * Decrypts customer tokens locally when they match the legacy format, and otherwise hands them to
 * the wrapped ICipherContext. A token counts as legacy when it is longer than the two-character
 * version prefix, the context cannot parse it as an encryption envelope, and it starts with 'T'.
 * The legacy path restores Base64 characters, drops the prefix, decodes, and splits off a 16-byte
 * IV. It then fetches the secret key for the context's key set from the IKeyManager and decrypts
 * the rest with the context's cipher spec, reading the plaintext as ISO-8859-1.
 */
package com.netflix.cryptexclient;

import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * Legacy customer token support with local AES engine.
 * 
 */
public class LocalCustomerTokenCipherSupportImpl implements ICryptoCipherSupport {
	private static final ILog logger =
		LogManager.getLogger( LocalCustomerTokenCipherSupportImpl.class );

	/**
	 * Captured once at class load, so raising the log level later does not turn on these debug
	 * messages.
	 */
	private static final boolean debug = logger.isDebugEnabled();

	private static final int IV_LENGTH = 16;
	/**
	 * ISO-8859-1 maps every byte to one character, so decoding never fails on byte content. The
	 * catch in decrypt only applies if the charset name itself is unsupported.
	 */
	private static final String DEFAULT_CRYPTO_CIPHER_CHARSET = "ISO-8859-1";

	private ICipherContext context;
	private IKeyManager keyManager;

	public LocalCustomerTokenCipherSupportImpl(	ICipherContext aContext,
												IKeyManager aManager ) {

		this.context = aContext;
		this.keyManager = aManager;
	}

	/**
	 * The local version to decrypt the cipher text.
	 * <p>
	 * There are two versions of cipher text format. One is with 'T0p6json'
	 * version, such as
	 * <code>T0p6json6y2r5_OotD0NML5p6YpXHLasW6m0K85P26JRHPsvymwLbcuVFY6_C3s5jlaRzrOzquksv52n_DpwtIzyAY-piGDkkg3B2_gTl7QL9zeSNeWOZn8*</code>
	 * and the other is empty, such as
	 * <code>OotD0NML5p6YpXHLasW6m0K85P26JRHPsvymwLbcuVFY6_C3s5jlaRzrOzquksv52n_DpwtIzyAY-piGDkkg3B2_gTl7QL9zeSNeWOZn8*</code>
	 * . They are different only in that the first version keeps the version
	 * information and the second version doesn't.
	 * 
	 * @param encryptedData
	 * @return A clear text.
	 */
	public String decrypt( String encryptedData ) {
		// trim makes a whitespace-only token fail here too, before any format check runs.
		if ( encryptedData == null || encryptedData.trim().length() == 0 ) {
			throw new InvalidCipherTextException(
				"Customer token cipher can't be null or empty. " );
		}

		// Anything not recognised as a legacy token, including text the context can parse as an
		// envelope, is passed to the context unchanged.
		if ( !isCustomerTokenCipher( encryptedData ) ) {
			return context.decrypt( encryptedData );
		}

		validateCryptoToken( encryptedData );

		SecretKeySpec key = getSecretKeySpec();
		// getDecryptIV runs before getEncryptedData, and its decoded-length check is what keeps
		// the array size in getEncryptedData from going negative.
		IvParameterSpec iv = new IvParameterSpec(
			getDecryptIV( encryptedData ) );

		try {
			final byte[] decrypted =
				CryptographyServiceImpl.getInstance().decrypt(
					context.getCipherSpec(),
					key, iv,
					getEncryptedData( encryptedData ) );
			return new String( decrypted, DEFAULT_CRYPTO_CIPHER_CHARSET );
		} catch ( UnsupportedEncodingException e ) {
			final String msg =

				String.format(
					"Failed to decrypt the customer token %s because the original data is not of %s charset",
					encryptedData, DEFAULT_CRYPTO_CIPHER_CHARSET );
			throw new InvalidCipherTextException( msg, e );
		}
	}

	private void validateCryptoToken( String encryptedData ) {
		// Counts characters of the raw token, prefix included, not decoded bytes. Because of <=,
		// an 18-character token is rejected and a 19-character one passes.
		int minLength = IV_LENGTH + TOKEN_VERSION_LENGTH;
		if ( encryptedData.trim().length() <= minLength )
			throw new InvalidCipherTextException(
				String.format(
					"Crypto encrypted customer token cipher has to be at least %d characters long. ",
					minLength ) );
	}

	private SecretKeySpec getSecretKeySpec() {
		KeyDefinition keyInfo =
			this.keyManager.getKeyInfoByKeySet( this.context.getKeySet() );

		// A key set the manager has no definition for fails with UnsupportedKeySetException naming
		// that key set.
		if ( keyInfo == null ) {
			final String errorMessage =
				String.format(
					"Either this implementation of ICipherContext doesn't support key %s or the key was not provided. ",
					this.context.getKeySet().name() );

			throw new UnsupportedKeySetException( errorMessage );
		}

		return keyInfo.getSecretKeySpec();
	}

	private boolean isCustomerTokenCipher( String cipherText ) {
		// Up to two characters cannot hold a prefix plus data. For example, "T0" returns false
		// here.
		if ( cipherText.length() <= TOKEN_VERSION_LENGTH ) {
			if ( debug ) {
				logger.debug( "The cipher text is not longer than "
					+ TOKEN_VERSION_LENGTH );
			}
			return false;
		}

		// Text the context accepts as an envelope is never treated as legacy. Any exception from
		// that parse, whatever its type, falls through to the prefix check.
		try {
			context.getEncryptionEnvelope( cipherText );
			return false;
		} catch ( Exception e ) {
			if ( debug ) {
				logger.debug(
					"Not valid encryption envelop, possibly a Crypto token", e );
			}
		}

		String version = getVersion( cipherText );
		if ( debug ) {
			logger.debug( "The version of cipher text is " + version );
		}
		// Only the first character decides: "T0" and "Tx" both qualify.
		return version == null ? false : version.startsWith( "T" );
	}

	private String getVersion( String encryptedStr ) {
		return encryptedStr.substring( 0, TOKEN_VERSION_LENGTH );
	}

	private String removeVersion( String encryptedStr ) {

		return encryptedStr.substring( TOKEN_VERSION_LENGTH );
	}

	/**
	 * Maps the substitute characters used in the token string back to the
	 * base64 characters.
	 */
	private String toValidB64( String in ) {
		// Maps '.', '*' and '~' to '+', '-' to '=' and '_' to '/'; all other characters pass
		// through. For example, "T0ab_c-" becomes "T0ab/c=", and the output is always the same
		// length as the input.
		StringBuilder buffer = new StringBuilder();
		for ( char ch : in.toCharArray() ) {
			switch( ch ) {
				case '.':
				case '*':
				case '~':
					// '.' '*' and '~' is + in B64
					buffer.append( '+' );
					break;
				case '-':
					buffer.append( '=' );
					break;
				case '_':
					buffer.append( '/' );
					break;
				default:
					buffer.append( ch );
			}
		}

		return buffer.toString();
	}

	private byte[] getEncryptedData( String encryptedStr ) {
		// The IV is the first IV_LENGTH data.
		byte[] envelope = getIvPlusData( encryptedStr );
		// With 40 decoded bytes, the first 16 are the IV and the remaining 24 are returned as
		// ciphertext.
		byte[] encBytes = new byte[envelope.length - IV_LENGTH];
		System.arraycopy( envelope, IV_LENGTH, encBytes, 0, encBytes.length );
		return encBytes;
	}

	private byte[] getIvPlusData( String cipherText )
		throws InvalidCipherTextException {
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
		// instead of rejecting them.
		Base64.Decoder dec = Base64.getMimeDecoder();
		// Mapping runs before the prefix is cut. This gives the same result as mapping afterwards
		// because the mapping keeps the length.
		cipherText = toValidB64( cipherText );
		String ivPlusData = removeVersion( cipherText );
		if ( debug ) {
			logger.debug( "Encrypted IV plus data is " + ivPlusData );
		}

		try {
			return dec.decode( ivPlusData );
		} catch ( IllegalArgumentException e ) {
			throw new InvalidCipherTextException(
				"Failed to get the encrypted IV and data of customer token cipher "
					+ cipherText, e );
		}
	}

	private byte[] getDecryptIV( String encryptedStr ) {
		byte[] iv = new byte[IV_LENGTH];
		byte[] ivPlusData = getIvPlusData( encryptedStr );
		if ( ivPlusData.length < IV_LENGTH ) {

			throw new InvalidCipherTextException( String.format(

			"The customer token is too short. Required length = %d, while the actual length: %d",
				IV_LENGTH, ivPlusData.length ) );

		}
		System.arraycopy( getIvPlusData( encryptedStr ), 0, iv, 0, IV_LENGTH );
		return iv;
	}

}
