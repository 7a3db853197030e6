/*
 * Encrypt/decrypt-only preshared-key context that can take an already decrypted KPE instead of
 * computing it. computeEncryptionKey is overridden to return null. getEncryptionKey serves the
 * supplied key, or, if none was given, runs the parent's computation on first call and keeps the
 * result for later calls.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.KeyCipherException;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl extends
		LocalPreSharedKeyContextEncryptDecryptOnlyImpl {
	private static final ILog logger = LogManager
			.getLogger(LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl.class);
	/**
	 * Stays null until supplied or until getEncryptionKey first computes it.
	 */
	private KeyDefinition preDecryptedKPE;

	public LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl(
			String hwKeyName, CipherSpec cipherSpec, String b64Kpe,
			MacSpec macSpec, String b64Kph, int envelopeVersion,
			String hwUser, String hwPassword, byte preDecryptedKPE[])
			throws CryptexClientException {
		super(hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion,
				hwUser, hwPassword);
		if (preDecryptedKPE != null) {
			logger.debugf("Using prederivedKPE", new Object[0]);
			// Runs after super(), so hardwareKeyName is already set. The bytes are stored
			// Base64-encoded as a Low-sensitivity key named kpe_ plus that name.
			this.preDecryptedKPE = KeyDefinition
					.newBuilder()
					.setKeyId(-1)
					.setKeySetName(
							(new StringBuilder()).append("kpe_")
									.append(this.hardwareKeyName).toString())
					.setKeyType(KeyType.ENCRYPTION_KEY)
					.setKeyValue(CryptexB64.encode(preDecryptedKPE))
					.setKeyVersion(-1).setSensitivity(KeySensitivity.Low)
					.build();
		} else {
			logger.debugf("Given a NULL prederived KDE", new Object[0]);
		}
	}

	@Override
	protected KeyDefinition computeEncryptionKey()
			throws CryptexClientException {
		logger.debug("Encryption key computation disabled to support pre-decryption");
		return null;
	}

	@Override
	public KeyDefinition getEncryptionKey() {
		if (preDecryptedKPE != null) {
			logger.debug("Using preDecryptedKPH!");
			return preDecryptedKPE;
		}
		logger.debug("Reverting to full encryption key computation!");
		try {
			// Calls the parent's computation directly, bypassing the null-returning override in
			// this class.
			preDecryptedKPE = super.computeEncryptionKey();
			return preDecryptedKPE;
		} catch (CryptexClientException e) {
			logger.errorf(
					"Error in predecrypted key log reverting to old encryption key derivation: %s",
					new Object[] { e.toString() });
			// A failure is not cached, so the next call tries again. The checked exception is
			// rethrown wrapped in KeyCipherException because this getter declares no throws.
			throw new KeyCipherException(
					"Error computing preshared encryption key (KPE)", e);
		}
	}
}
