/*
 * Decrypts ciphertext remotely through the Low-sensitivity adapter of the rest client handler held
 * by the key store. decrypt rejects null or short input. It then either sends customer tokens as
 * they are, or checks that other text decodes from B64 into a supported encryption envelope,
 * sometimes after appending a padding character. Finally it sends the possibly corrected text as
 * the "cipherText" parameter and returns the response as a String.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.UnsupportedEncryptionEnvelopeVersionException;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NFMultivaluedMap;

class WSCustomerTokenCipherSupportImpl implements ICryptoCipherSupport {

        private static final ILog logger = LogManager.getLogger(WSCustomerTokenCipherSupportImpl.class);

	private final IKeyStorageManager keyStorageManager;
	public WSCustomerTokenCipherSupportImpl(IKeyStorageManager keyStorageManager) {
		this.keyStorageManager=keyStorageManager;
	}

	/**
	 * Looked up on every call, so it always follows the handler currently held by the key store.
	 */
	private CryptexRestClientAdapter getRestClient() {
		return this.keyStorageManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.Low);
	}

	@Override
	public String decrypt(String cipherText) {
		// Trimming is used only for the length check, and the untrimmed text is passed on. The
		// check also guarantees getVersion's substring cannot go out of range.
		if (cipherText == null || cipherText.trim().length() < TOKEN_VERSION_LENGTH) throw new InvalidCipherTextException("The cipher text can't be null or too short");
		String cleaned = verifyCustomerTokenOrEnvelope(cipherText);
		return this.getRestClient().<String>cryptexGet(String.class, CryptexResourceURL.CRYPTO_SUPPORT_DECRYPTION.getURL(), getParams(cleaned), "Decryption.With.Crypto");
	}

	/**
	 * Accepts customer tokens as they are; otherwise checks that the text is a
	 * B64 encoded, supported encryption envelope.
	 */
	private String verifyCustomerTokenOrEnvelope(String cipherText) {
	    String cleaned = cipherText;
	    String version = getVersion(cipherText);
	    // A 'T' at the start of the leading TOKEN_VERSION_LENGTH characters marks a customer
	    // token, which is returned without any decoding.
	    if (null != version && version.startsWith("T")) {
		// customer token
		return cleaned;
	    } else {
		byte[] bytes = CryptexB64.decodeToByteArray(cleaned);
		// A null result means the text did not decode. One retry is made with '.' appended, and if
		// it succeeds, the corrected text is what later gets sent.
		if (bytes == null) {
		    // try padding correction
		    cleaned = cleaned + '.';
		    bytes = CryptexB64.decodeToByteArray(cleaned);
		    if (bytes != null) {
			logger.warnf("Ciphertext [%s] was probably missing a padding character.", cipherText);
		    }
		}
		
		if (bytes == null) {
		    throw new InvalidCipherTextException("Envelope is not B64 encoded, but did not pass legacy checks: " + cipherText);
		}
		// The decoded envelope is only used as a check and is discarded. An unsupported version
		// becomes InvalidCipherTextException with the original as its cause.
		try {
		    EncryptionEnvelope.decode(bytes, CipherSpecManager.getInstance());
		    return cleaned;
		} catch (UnsupportedEncryptionEnvelopeVersionException ee) {
		    throw new InvalidCipherTextException("B64 Encoded envelope is not supported: " + cipherText, ee);
		}
	    }
	}

	private String getVersion(String encryptedStr) {
		return encryptedStr.substring(0,TOKEN_VERSION_LENGTH);
	}

	private NFMultivaluedMap<String, String> getParams(final String cipherText) {
		final NFMultivaluedMap<String, String> params = new NFMultivaluedMap<String, String>();
		params.add("cipherText", cipherText);
		return params;
	}

}
