/*
 * Preshared-key context that can take both keys already decrypted. computeEncryptionKey and
 * computeMacKey are each overridden to return null. getEncryptionKey and getMacKey each serve
 * their supplied key, or, when it was null, call the parent's computation on first use and keep
 * the result. Either key may be supplied alone, and the other then falls back on its own.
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

public class LocalPreDecryptedPreSharedKeyContextWithDerivedWrapImpl extends
		LocalPreSharedKeyContextImpl {
	private static final ILog logger = LogManager
			.getLogger(LocalPreDecryptedPreSharedKeyContextWithDerivedWrapImpl.class);
	/**
	 * Both fields stay null until supplied or until the matching getter first computes them.
	 */
	private KeyDefinition preDecryptedKPE;
	private KeyDefinition preDecryptedKPH;

	public LocalPreDecryptedPreSharedKeyContextWithDerivedWrapImpl(
			String hwKeyName, CipherSpec cipherSpec, String b64Kpe,
			MacSpec macSpec, String b64Kph, byte preDecryptedKPE[],
			byte preDecryptedKPH[], int envelopeVersion, String hwUser,
			String hwPassword) throws CryptexClientException {
		super(hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion,
				hwUser, hwPassword);
		if (preDecryptedKPE != null) {
			logger.debugf("Using prederivedKPE", new Object[0]);
			// hardwareKeyName is inherited and set by super(), so the kpe_ and kph_ names built
			// from it here are complete.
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
		if (preDecryptedKPH != null) {
			logger.debugf("Using prederivedKPH", new Object[0]);
			this.preDecryptedKPH = KeyDefinition
					.newBuilder()
					.setKeyId(-1)
					.setKeySetName(
							(new StringBuilder()).append("kph_")
									.append(this.hardwareKeyName).toString())
					.setKeyType(KeyType.MAC_KEY)
					.setKeyValue(CryptexB64.encode(preDecryptedKPH))
					.setKeyVersion(-1).setSensitivity(KeySensitivity.Low)
					.build();
		} else {
			logger.debugf("Given a NULL prederived KDH", new Object[0]);
		}
	}

	@Override
	protected KeyDefinition computeEncryptionKey()
			throws CryptexClientException {
		logger.debug("Encryption key computation disabled to support pre-decryption");
		// Returns null, so any key computation that goes through this method yields nothing;
		// getEncryptionKey supplies the key instead.
		return null;
	}

	@Override
	public KeyDefinition getEncryptionKey() {
		if (preDecryptedKPE != null) {
			logger.debug("Using preDecryptedKPE!");
			return preDecryptedKPE;
		}
		logger.debug("Reverting to full encryption key computation!");
		try {
			// Uses the parent's computation directly, because this class's override returns null.
			preDecryptedKPE = super.computeEncryptionKey();
			return preDecryptedKPE;
		} catch (CryptexClientException e) {
			logger.errorf(
					"Error in predecrypted key log reverting to old encryption key derivation: %s",
					new Object[] { e.toString() });
			// Nothing is cached on failure, so the next call retries. The exception is wrapped in
			// KeyCipherException because the getter declares no checked exceptions.
			throw new KeyCipherException(
					"Error computing preshared encryption key (KPE)", e);
		}
	}

	@Override
	protected KeyDefinition computeMacKey() throws CryptexClientException {
		logger.debug("Mac key computation disabled to support pre-decryption");
		return null;
	}

	@Override
	public KeyDefinition getMacKey() {
		if (preDecryptedKPH != null) {
			logger.debug("Using preDecryptedKPH!");
			return preDecryptedKPH;
		}
		logger.debug("Reverting to full mac key computation!");
		try {
			// Same lazy fallback as for the encryption key, through the parent's MAC computation.
			preDecryptedKPH = super.computeMacKey();
			return preDecryptedKPH;
		} catch (CryptexClientException e) {
			logger.errorf(
					"Error in predecrypted key log reverting to old mac key derivation: %s",
					new Object[] { e.toString() });
			// A failure leaves the field null, so a later call tries the computation again.
			throw new KeyCipherException(
					"Error computing preshared mac key (KPH)", e);
		}
	}
}
