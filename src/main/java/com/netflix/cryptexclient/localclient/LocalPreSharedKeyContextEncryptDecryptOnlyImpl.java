/*
 * Preshared-key context limited to encryption and decryption. computeMacKey returns null instead
 * of computing a MAC key, and getMac and verify throw a MAC_ERROR CryptexClientException on every
 * call, whatever the input.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class LocalPreSharedKeyContextEncryptDecryptOnlyImpl extends
		LocalPreSharedKeyContextImpl {
	private static final ILog logger = LogManager
			.getLogger(LocalPreSharedKeyContextEncryptDecryptOnlyImpl.class);

	public LocalPreSharedKeyContextEncryptDecryptOnlyImpl(String hwKeyName,
			CipherSpec cipherSpec, String b64Kpe, MacSpec macSpec,
			String b64Kph, int envelopeVersion, String hwUser,
			String hwPassword) throws CryptexClientException {
		super(hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion,
				hwUser, hwPassword);
	}

	@Override
	protected KeyDefinition computeMacKey() throws CryptexClientException {
		// Returns null, so this class never computes a MAC key.
		logger.debug("Mac key generation is being skipped in encrypt/decryt only impl");
		return null;
	}

	@Override
	public byte[] getMac(byte message[]) throws CryptexClientException {
		// Throws before looking at the message, so a null or empty array gets the same error.
		throw new CryptexClientException(
				CryptexClientErrorType.MAC_ERROR,
				String.format("get mac not supported on encrypt/decrypt only impl"));
	}

	@Override
	public boolean verify(byte message[], byte mac[])
			throws CryptexClientException {
		// Reuses the getMac wording, so a verify call reports itself as a get mac error.
		throw new CryptexClientException(
				CryptexClientErrorType.MAC_ERROR,
				String.format("get mac not supported on encrypt/decrypt only impl"));
	}
}
