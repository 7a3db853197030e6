/*
 * Derives a per-device encryption key and MAC key from one model group key. The esn is hashed, the
 * digest is encrypted under the model group key, and the resulting bytes are split into an
 * encryption slice followed by a MAC slice. The model group key comes from the in-memory key
 * manager, or from the hardware configuration when no local key exists or the local key is marked
 * High sensitivity. Derivation runs once, in the constructor, with retries, unless the caller
 * passes bytes from an earlier exportDerivedKeys call. Both keys then stay fixed for the object's
 * life, and ticketing is not supported.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptographyService;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.core.extension.ThirdPartyCipherConfiguration;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.AuthorizationCounter;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.RetryCounterCluster;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public class LocalModelGroupKeyContextImpl extends
		AbstractClientCryptoContextImpl {
	private static final ILog logger = LogManager
			.getLogger(LocalModelGroupKeyContextImpl.class);
	/**
	 * Read once when the class loads, so turning on debug logging later does not enable the
	 * formatted creation message in the constructor.
	 */
	private static final boolean debug = logger.isDebugEnabled();
	/**
	 * Shared by every instance, it records each failed derivation attempt under its attempt index.
	 */
	private static final RetryCounterCluster MGK_RETRY_COUNTER = new RetryCounterCluster(
			LocalModelGroupKeyContextImpl.class.getSimpleName());
	/**
	 * This is the highest attempt index that still gets a retry, so total tries are this value
	 * plus one. With the default 1, attempt 0 fails and retries, then attempt 1 fails and the
	 * error is thrown. Zero or a negative value means a single try.
	 */
	private static final FastProperty.IntProperty MGK_RETRIES = new FastProperty.IntProperty(
			"netflix.cryptexclient.mgk.retries", 1);
	private final String modelGroupKeyName;
	private final String esn;
	private final KeyDefinition encryptionKey;
	private final KeyDefinition macKey;
	/**
	 * Holds the raw derived bytes so that exportDerivedKeys can hand them out; it is assigned only
	 * in the constructor.
	 */
	private byte cachedDerivedKeys[];

	public LocalModelGroupKeyContextImpl(String modelGroupKeyName,
			CipherSpec cipherSpec, MacSpec macSpec, String esn,
			int envelopeVersion, String hwUser, String hwPassword,
			byte preDerivedKeys[]) throws CryptexClientException {
		super(cipherSpec, macSpec, envelopeVersion, hwUser, hwPassword);
		this.modelGroupKeyName = modelGroupKeyName;
		this.esn = esn;
		// Without pre-derived keys the constructor blocks on derivation, with retries. A supplied
		// array is copied, so later changes by the caller show up neither in exportDerivedKeys
		// nor in the two keys, which are copied out below.
		if (preDerivedKeys == null) {
			logger.debugf("Making hw call to derive keys for ESN: %s",
					new Object[] { esn });
			cachedDerivedKeys = getDerivedKeyBaseWithRetry(modelGroupKeyName,
					esn, 0);
		} else {
			logger.debugf("Using preDerivedKeys for ESN: %s",
					new Object[] { esn });
			cachedDerivedKeys = preDerivedKeys.clone();
		}
		// The derived key material holds KDE first, followed by KDH.
		encryptionKey = computeKde(cachedDerivedKeys);
		// The MAC slice starts where the encryption slice ends. For example, with 128-bit KDE and
		// 256-bit KDH settings, bytes 0 to 15 become the encryption key and bytes 16 to 47 the MAC
		// key. The derived material must therefore hold at least 48 bytes, or System.arraycopy
		// throws IndexOutOfBoundsException out of the constructor.
		macKey = computeKdh(esn, getKdeLength(), cachedDerivedKeys);
		if (debug)
			logger.debug(String
					.format("Created model group key context with model group key name %s, cipherSpec %s and macSpec %s, esn: %s, envelopeVersion: %d, and hw user: %s",
							new Object[] { modelGroupKeyName,
									cipherSpec.toString(), macSpec.toString(),
									esn, Integer.valueOf(envelopeVersion),
									hwUser }));
	}

	public LocalModelGroupKeyContextImpl(String modelGroupKeyName,
			CipherSpec cipherSpec, MacSpec macSpec, String esn,
			int envelopeVersion, String hwUser, String hwPassword)
			throws CryptexClientException {
		this(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion,
				hwUser, hwPassword, null);
	}

	/**
	 * Passes null hardware credentials, which are used only when derivation has to fetch the model
	 * group key from the hardware configuration.
	 */
	public LocalModelGroupKeyContextImpl(String modelGroupKeyName,
			CipherSpec cipherSpec, MacSpec macSpec, String esn,
			int envelopeVersion) throws CryptexClientException {
		this(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion,
				null, null);
	}

	/**
	 * Returns a copy, so callers cannot alter the cached material. Passing it to the
	 * eight-argument constructor for the same esn and key name skips the derivation call.
	 */
	public byte[] exportDerivedKeys() {
		return cachedDerivedKeys.clone();
	}

	/**
	 * Builds the context string appended to derivation and digest error messages. It holds the key
	 * name, esn, inherited cipher spec and envelope version, but not the hardware credentials.
	 */
	private String getConfiguration() {
		return String
				.format("{hwKeyName:'%s', esn:'%s', cipherSpecName:'%s', envelopeVersion:'%s'}",
						new Object[] { getModelGroupKeyName(), getEsn(),
								getCipherSpec().name(),
								Integer.valueOf(getEnvelopeVersion()) });
	}

	/**
	 * Copies kdhLength bytes starting at offset into a fresh array. The bytes are wrapped,
	 * Base64-encoded, as a Low-sensitivity MAC key named kdh_ plus the esn, with id and version
	 * -1.
	 */
	private KeyDefinition computeKdh(String esn, int offset, byte derivedKeys[]) {
		int kdhLength = getKdhLength();
		byte kdh[] = new byte[kdhLength];
		System.arraycopy(derivedKeys, offset, kdh, 0, kdhLength);
		return KeyDefinition.newBuilder().setKeyId(-1)
				.setKeySetName((new StringBuilder()).append("kdh_").append(esn)
						.toString()).setKeyType(KeyType.MAC_KEY)
				.setKeyValue(CryptexB64.encode(kdh)).setKeyVersion(-1)
				.setSensitivity(KeySensitivity.Low).build();
	}

	/**
	 * The setting is in bits, and integer division turns it into bytes while dropping any
	 * remainder, so 260 bits gives 32 bytes.
	 */
	private int getKdhLength() {
		return DerivedKeyLocalConfig.KDH_LENGTH.get() / 8;
	}

	private KeyDefinition computeKde(byte derivedKeys[]) {
		int kdeLength = getKdeLength();
		byte key[] = new byte[kdeLength];
		System.arraycopy(derivedKeys, 0, key, 0, kdeLength);
		return KeyDefinition.newBuilder().setKeyId(-1)
				.setKeySetName((new StringBuilder()).append("kde_")
						.append(getEsn()).toString())
				.setKeyType(KeyType.ENCRYPTION_KEY)
				.setKeyValue(CryptexB64.encode(key)).setKeyVersion(-1)
				.setSensitivity(KeySensitivity.Low).build();
	}

	private int getKdeLength() {
		return DerivedKeyLocalConfig.KDE_LENGTH.get() / 8;
	}

	/**
	 * Retries by recursion with one extra call per attempt, so depth is bounded by MGK_RETRIES.
	 * Any Throwable counts as a failure, including unchecked ones. The last failure is wrapped in
	 * ThirdPartyCryptoException, which must be unchecked since this method declares no throws
	 * clause.
	 */
	private byte[] getDerivedKeyBaseWithRetry(String modelGroupKeyName,
			String esn, int attempt) {
		logger.debugf("Key derivation [%s:%s] retry count: %d", new Object[] {
				modelGroupKeyName, esn, Integer.valueOf(attempt) });
		try {
			return getDerivedKeyBase(modelGroupKeyName, esn);
		} catch (Throwable t) {
			MGK_RETRY_COUNTER.incrementFailureRetryCount(attempt);
			if (attempt < MGK_RETRIES.get()) {
				logger.warnf(
						"Exception while deriving mgk key, exception cause [%s] msg: %s",
						new Object[] { t.getClass().getName(), t.getMessage() });
				logger.warnf("Attempt %d failure, retrying per MGK policy",
						new Object[] { Integer.valueOf(attempt) });
				logger.debug(t);
				return getDerivedKeyBaseWithRetry(modelGroupKeyName, esn,
						attempt + 1);
			}
			logger.debug(t);
			logger.warnf(
					"Attempt %d failure means all attempts exceeded, rethrowing error",
					new Object[] { Integer.valueOf(attempt) });
			throw new ThirdPartyCryptoException(
					"Exception in key derivation with third party crypto", t);
		}
	}

	// Derives the key material by encrypting the ESN digest with the model
	// group key, taken from local memory unless it is missing or high sensitivity.
	private byte[] getDerivedKeyBase(String modelGroupKeyName, String esn)
			throws CryptexClientException {
		// Hashing sits outside the try below, so a digest failure propagates unchanged with
		// DIGEST_ERROR and does not increment the high-sensitivity failure counter.
		byte esnDigest[] = hashEsn(esn);
		ThirdPartyCipherConfiguration hardwareConfig = null;
		try {
			ICryptographyService cryptoService = null;
			SecretKey key = null;
			KeyDefinition localKey = InMemoryKeyManagerImpl.getInstance()
					.getKeyInfo(KeyType.ENCRYPTION_KEY, modelGroupKeyName);
			// The local key is used only if it is present and not High sensitivity; every other
			// case takes the hardware path.
			if (localKey == null
					|| localKey.getSensitivity() == KeySensitivity.High) {
				try {
					hardwareConfig = CryptoConfigurations
							.getThirdPartyCipherConfiguration(hwUser,
									hwPassword, null);
				} catch (ThirdPartyCryptoException e) {
					// This exception is raised inside the outer try, so the catch below wraps it
					// again as a second KEY_DERIVATION_ERROR and counts it as a failure.
					throw new CryptexClientException(
							CryptexClientErrorType.KEY_DERIVATION_ERROR,
							String.format(
									"Failed to get hw session: %s. configuraton: %s",
									new Object[] { e.getMessage(),
											getConfiguration() }), e);
				}
				cryptoService = CryptographyServiceImpl
						.getInstance(hardwareConfig);
				key = hardwareConfig.getSecretKey(modelGroupKeyName);
				logger.debugf("Using hardware key for MGK %s",
						new Object[] { modelGroupKeyName });
			} else {
				cryptoService = CryptographyServiceImpl.getInstance();
				key = localKey.getSecretKeySpec();
				logger.debugf("Using local key for MGK %s",
						new Object[] { modelGroupKeyName });
			}
			// The cipher is chosen from the model group key's algorithm, not from the cipher spec
			// this context was built with.
			CipherSpec cipherSpec = getCipherSpec(key);
			// The ciphertext of the esn digest is the derived material that the constructor splits
			// into the two keys.
			return cryptoService.encrypt(cipherSpec, key,
					generateIVSpec(cipherSpec), esnDigest);
		} catch (Exception e) {
			// Incremented for any exception in this block, on the local-key path as well as the
			// hardware one.
			AuthorizationCounter.HIGH_SENSITIVITY.incrementFailure();
			throw new CryptexClientException(
					CryptexClientErrorType.KEY_DERIVATION_ERROR,
					String.format(
							"Can't get the derived keys from hardware: %s. Configuration: %s",
							new Object[] { e.getMessage(), getConfiguration() }),
					e);
		}
	}

	private CipherSpec getCipherSpec(SecretKey key) {
		String algo = key.getAlgorithm();
		// The match is case-insensitive: a DESede key always gets the ECB spec, and every other
		// algorithm gets the configured default.
		if (algo.equalsIgnoreCase("DESEDE"))
			return CipherSpec.DESEDE_128_ECB_PKCS5;
		else
			return DerivedKeyLocalConfig.getDefaultDerivedKeyCipherSpec();
	}

	private byte[] hashEsn(String esn) throws CryptexClientException {
		MessageDigest digester;
		try {
			digester = MessageDigest
					.getInstance(DerivedKeyLocalConfig.ESN_HASH_ALGORITHM
							.get());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptexClientException(
					CryptexClientErrorType.DIGEST_ERROR,
					String.format(
							"Failed to get message digest: %s, configuration: %s ",
							new Object[] { e.getMessage(), getConfiguration() }),
					e);
		}
		// getBytes() uses the platform default charset, so the same esn gives the same digest on
		// two hosts only if both charsets encode it to the same bytes.
		return digester.digest(esn.getBytes());
	}

	@Override
	public KeyDefinition getEncryptionKey() {
		return encryptionKey;
	}

	@Override
	public KeyDefinition getMacKey() {
		return macKey;
	}

	public String getModelGroupKeyName() {
		return modelGroupKeyName;
	}

	public String getEsn() {
		return esn;
	}

	@Override
	public byte[] getCacheableTicket() {
		// Both ticket methods throw on every call, whatever the argument.
		throw new UnsupportedOperationException(
				"Local MGK does not support ticketing");
	}

	@Override
	public boolean setCacheableTicket(byte ticket[]) {
		throw new UnsupportedOperationException(
				"Local MGK does not support ticketing");
	}
}
