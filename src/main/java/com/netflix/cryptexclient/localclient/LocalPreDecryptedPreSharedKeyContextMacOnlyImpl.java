/*
 * MAC-only preshared-key context that can take an already decrypted KPH instead of computing it.
 * computeMacKey is overridden to return null. getMacKey serves the supplied key, or, if none was
 * given, runs the parent's computation on first call and keeps the result for later calls.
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

public class LocalPreDecryptedPreSharedKeyContextMacOnlyImpl extends
		LocalPreSharedKeyContextMacOnlyImpl {
	private static final ILog logger = LogManager
			.getLogger(LocalPreDecryptedPreSharedKeyContextMacOnlyImpl.class);
	/**
	 * Stays null until supplied or until getMacKey first computes it.
	 */
	private KeyDefinition preDecryptedKPH;

	public LocalPreDecryptedPreSharedKeyContextMacOnlyImpl(String hwKeyName,
			CipherSpec cipherSpec, String b64Kpe, MacSpec macSpec,
			String b64Kph, int envelopeVersion, String hwUser,
			String hwPassword, byte preDecryptedKPH[])
			throws CryptexClientException {
		super(hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion,
				hwUser, hwPassword);
		if (preDecryptedKPH != null) {
			logger.debugf("Using prederivedKPH", new Object[0]);
			// Built after super(), so hardwareKeyName is set. The key is named kph_ plus that
			// name, has Low sensitivity and holds the bytes Base64-encoded.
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
			// super.computeMacKey() skips this class's null-returning override and runs the
			// parent's derivation.
			preDecryptedKPH = super.computeMacKey();
			return preDecryptedKPH;
		} catch (CryptexClientException e) {
			logger.errorf(
					"Error in predecrypted key log reverting to old mac key derivation: %s",
					new Object[] { e.toString() });
			// Failures are not cached, so a later call tries again. The checked exception is
			// wrapped in KeyCipherException because this getter declares no throws.
			throw new KeyCipherException(
					"Error computing preshared mac key (KPH)", e);
		}
	}
}
