/*
 * Provides local encryption, decryption, MAC and key wrapping on top of an encryption key and a
 * MAC key that subclasses supply. encrypt draws a fresh IV when the cipher spec needs one. It
 * wraps the plain data in an inner payload built by the envelope's payload strategy, encrypts that
 * payload, and encodes an outer envelope holding the cipher spec id, the IV and placeholder key id
 * and version. decrypt reverses these steps using the cipher spec recorded in the envelope. wrap
 * and unwrap derive one wrapping key from both keys. The hardware user and password are resolved
 * once, in the constructor.
 */
package com.netflix.cryptexclient.localclient;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelopeInfo;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.extension.ExternalCredentialHelpers;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.keywrap.GenericKeyWrapper;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.IMac;
import com.netflix.cryptexclient.mac.IMacFactory;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacFactories;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.MSLUtil;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractClientCryptoContextImpl 
	implements IClientCryptoContext {
	

	private static final ILog logger = LogManager.getLogger(AbstractClientCryptoContextImpl.class);
	
	private final CipherSpec cipherSpec;
	private final MacSpec macSpec;
	
	protected final String hwUser;
	protected final String hwPassword;
	protected final int envelopeVersion;
	
	/**
	 * Every envelope this class writes carries -1, passed through UInt16, as key id and key
	 * version; encrypt never puts a real key identity there.
	 */
	private final static int DUMMY_KEY_ID = -1;
	private final static int DUMMY_KEY_VERSION = -1;
	
	/**
	 * Null or empty credentials fall back to the external credential helper, so construction can
	 * throw CREDENTIAL_ERROR before any crypto is done.
	 */
	protected AbstractClientCryptoContextImpl(
			CipherSpec cipherSpec, MacSpec macSpec, int envelopeVersion,
			String hwUser, String hwPassword) throws CryptexClientException {
		this.cipherSpec = cipherSpec;
		this.macSpec = macSpec;
		this.envelopeVersion = envelopeVersion;
		this.hwUser = getUser(hwUser);
		this.hwPassword = getPassword(hwPassword);
	}
	
	// One SecureRandom per thread, shared across all AbstractClientCryptoContextImpl instances.
	private static ThreadLocal<SecureRandom> secureRandomTL = new ThreadLocal<SecureRandom>(){
		// Runs on each thread's first get(); if SHA1PRNG is unavailable, that get() throws
		// IllegalStateException and IV generation fails.
		protected SecureRandom initialValue() {
			try {
				return SecureRandom.getInstance("SHA1PRNG");
			} catch(NoSuchAlgorithmException e) {
				logger.error("Unable to initialize SecureRandom: " + e.getMessage(), e);
				throw new IllegalStateException(e);
			}
		}
	};
	
	/**
	 * A fresh IMac is returned on each call. A spec with no registered factory fails with a
	 * MacException that lists the supported specs.
	 */
	IMac getMacInstance(MacSpec macSpec) throws MacException {
		IMacFactory factory = MacFactories.getInstance().getMacFactory(macSpec);
		if(factory == null) {
			throw new MacException(String.format(
					"Unsupported MacSpec: %s. Currently supported MacSpecs: %s ",  
					macSpec.toString(), MacFactories.getInstance().getSupportedMacSpecs().toString()));
		}
		return factory.getMacInstance();
	}
	
	/**
	 * Returns null when the spec needs no IV; otherwise each call yields a new random IV of
	 * getIvSize() bytes, e.g. 16 random bytes for an IV size of 16.
	 */
	protected IvParameterSpec generateIVSpec(CipherSpec cipherSpec) {
		IvParameterSpec ivSpec = null;
		if(cipherSpec.isIvRequired()) {
			byte[] ivBytes = new byte[cipherSpec.getIvSize()];
			secureRandomTL.get().nextBytes(ivBytes);
			ivSpec = new IvParameterSpec(ivBytes); 
		}
		return ivSpec;
	}

	private String getUser(String givenUser) throws CryptexClientException {
		// StringUtils.isEmpty is true for both null and "", so both cases take the fallback.
		if(!StringUtils.isEmpty(givenUser)) {
			return givenUser;
		}
		try {
			return ExternalCredentialHelpers.newExternalCredentialHelper().getCredentialUserName();
		} catch (ThirdPartyCryptoException e) {
			throw new CryptexClientException(CryptexClientErrorType.CREDENTIAL_ERROR, 
					"Failed to get hw user: " + e.getMessage(), e);
		}
	}
	
	private String getPassword(String givenPassword) throws CryptexClientException {
		if(!StringUtils.isEmpty(givenPassword)) {
			return givenPassword;
		}
		try {
			return ExternalCredentialHelpers.newExternalCredentialHelper().getCredentialPassword();
		} catch (ThirdPartyCryptoException e) {
			throw new CryptexClientException(CryptexClientErrorType.CREDENTIAL_ERROR, 
					"Failed to get hw password: " + e.getMessage(), e);
		}
	}
	
	private byte[] getDecryptedPayload(EncryptionEnvelopeInfo encryptionEnvObj) throws CryptexClientException {
		CipherSpec prevCipherSpec = CipherSpecManager.getInstance().getCipherSpec(encryptionEnvObj.getCipherSpecIdAsInt());
		// IV presence must match the recorded spec in both directions; a mismatch throws
		// IllegalStateException rather than CryptexClientException.
		if(prevCipherSpec.isIvRequired() && (encryptionEnvObj.getInitialVector() == null)) {
			throw new IllegalStateException("The cipher spec. with id : " 
					+ encryptionEnvObj.getCipherSpecId() + " requires IV, but encryptionEnvObj doesn't have iv spec");
		} 
		
		if(!prevCipherSpec.isIvRequired() && (encryptionEnvObj.getInitialVector() != null)) {
			throw new IllegalStateException("The cipher spec. with id : " 
					+ encryptionEnvObj.getCipherSpecId() + " doesn't require IV, but encryptionEnvObj has iv spec");
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("prevCipherSpec: " + prevCipherSpec);
		}
		
		// A NULL_CIPHER envelope returns its stored payload unchanged, and no key is loaded.
		if(CipherSpec.NULL_CIPHER == prevCipherSpec) {
			return encryptionEnvObj.getEncryptedPayload();
		}
		
		IvParameterSpec ivSpec = null;
		if(prevCipherSpec.isIvRequired()) {
			ivSpec = new IvParameterSpec(encryptionEnvObj.getInitialVector());
		}
		
		// Uses the envelope's cipher spec but the key from this context's current encryption key,
		// with its algorithm taken from this context's own spec. Any failure becomes
		// DECRYPTION_ERROR.
		ICryptoConfiguration config = CryptoConfigurations.getCryptexCipherConfiguration();
		try {
			return CryptographyServiceImpl.getInstance(config)
					.decrypt(prevCipherSpec, getSecretKeySpec(), ivSpec, encryptionEnvObj.getEncryptedPayload());
		} catch(Exception e) {
			throw new CryptexClientException(CryptexClientErrorType.DECRYPTION_ERROR,
				String.format("Failed to decrypt %s because of %s", encryptionEnvObj, e.getMessage()), e);
		}
	}

	private EncryptionEnvelopeInfo toEnvelopeInfo(byte[] cipher) throws CryptexClientException {
		EncryptionEnvelopeInfo encryptionEnvObj = EncryptionEnvelope.decode(cipher, CipherSpecManager.getInstance());
		if(logger.isDebugEnabled()) {
			logger.debug("encryptionEnvObj: " + encryptionEnvObj);
		}
		return encryptionEnvObj;
	}
	
	/**
	 * The key value is kept base64-encoded in the KeyDefinition and decoded on every call.
	 */
	private SecretKeySpec getSecretKeySpec() {
		return new SecretKeySpec(
				CryptexB64.decodeToByteArray(getEncryptionKey().getKeyValue()), 
				getCipherSpec().getAlg().toString());
	}

	private UInt16 getDummyKeyId() {
		return new UInt16(DUMMY_KEY_ID);
	}
	
	private UInt16 getDummyKeyVersion() {
		return new UInt16(DUMMY_KEY_VERSION);
	}
	
	private OctetString toOctetString(IvParameterSpec ivSpec) {
		OctetString ivOctetString = null;
		if(ivSpec != null) {
			ivOctetString = new OctetString(ivSpec.getIV());
		}
		return ivOctetString;
	}

	private byte[] encryptPlainData(byte[] plainData, IvParameterSpec ivSpec) {
		// The inner payload is built before the cipher check, so even with NULL_CIPHER the result
		// is the strategy-formatted payload, not the raw plain data.
		byte[] payload = getPlainDataPlayload(plainData, ivSpec);
		if(CipherSpec.NULL_CIPHER == getCipherSpec()) {
			if(logger.isLevelEnabled(LogManager.Level.INFO)) {
				logger.info("Are you sure you want to do encryption with: " + CipherSpec.NULL_CIPHER);
			}
			return payload;
		}
		
		return CryptographyServiceImpl.getInstance()
				.encrypt(cipherSpec, getSecretKeySpec(), ivSpec, payload);
	}
	
	private byte[] getPlainDataPlayload(byte[] plainData, IvParameterSpec ivSpec) {
		EncryptionEnvelope envelope = EncryptionEnvelope.getEncryptionEnvelope(getEnvelopeVersion());
		
		// ivSpec is null when the cipher spec needs no IV (e.g. NULL_CIPHER); the IV bytes stay null then.
		byte[] ivBytes = null;
		if(ivSpec != null ) {
			ivBytes = ivSpec.getIV();
		}
		
		// The inner envelope info repeats the outer header fields: version, placeholder key id and
		// version, IV bytes and cipher spec id.
		EncryptionEnvelopeInfo encryptionEnvObj = new EncryptionEnvelopeInfo(
				envelope.getVersion(), getDummyKeyId(), getDummyKeyVersion(), ivBytes, 
				new UInt8(getCipherSpec().getCipherSpecId()), null);
		return envelope.getPayloadStrategy().createPayload(encryptionEnvObj, plainData);
	}
	
	public abstract KeyDefinition getMacKey();
	
	public abstract KeyDefinition getEncryptionKey();
	
	@Override
	public byte[] decrypt(byte[] cipher) throws CryptexClientException {
		// Order matters: the payload is decrypted before the envelope version is looked up, so an
		// unknown version is reported only after decryption succeeds.
		EncryptionEnvelopeInfo encryptionEnvObj = toEnvelopeInfo(cipher);
		byte[] decryptedPayload = getDecryptedPayload(encryptionEnvObj);
		EncryptionEnvelope encryptionEnvelope = 
				EncryptionEnvelope.getEncryptionEnvelope(encryptionEnvObj.getVersion());
		if(encryptionEnvelope == null) {
			throw new CryptexClientException(CryptexClientErrorType.UNSUPPORTED_CIPHER_ENVELOPE_VERSION,
				"Unable to find EncryptionEnvelope for version: " + encryptionEnvObj.getVersion().toInt());
		}
		return encryptionEnvelope.getPayloadStrategy().getPlainBytes(decryptedPayload, encryptionEnvObj);
	}

	@Override
	public byte[] encrypt(byte[] plainData) throws CryptexClientException {
		// The same IV object is used for encryption, for the inner payload and for the outer
		// envelope, so all three carry identical bytes.
		IvParameterSpec ivSpec = generateIVSpec(getCipherSpec());
		byte[] cipherBytes = encryptPlainData(plainData, ivSpec);
		
		return EncryptionEnvelope.encode(getEnvelopeVersion(), 
				getDummyKeyId(), getDummyKeyVersion(),
				new UInt8(getCipherSpec().getCipherSpecId()),
				toOctetString(ivSpec), 
				new OctetString(cipherBytes));
	}

	@Override
	public byte[] getMac(byte[] message) throws CryptexClientException {
		try {
			// Each call builds and initialises its own IMac with the MAC key, so no MAC state is
			// shared between calls.
			IMac mac = getMacInstance(getMacSpec());
			mac.init(getMacKey());
			final byte[] result = mac.doFinal(message);
			// At debug level the message and the MAC are logged both as byte arrays and as base64.
			if(logger.isDebugEnabled()) {
				logger.debug(String.format(
						"message for mac: %s, base 64 value: %s, generated MAC: %s, base64 value: %s", 
						Arrays.toString(message), CryptexB64.encode(message), 
						Arrays.toString(result), CryptexB64.encode(result)));
			}
			return result;
		} catch (MacException e) {
			throw new CryptexClientException(CryptexClientErrorType.MAC_ERROR, 
					String.format("Failed to generate MAC of the message %s with MAC spec %s because of %s", 
							Arrays.toString(message), getMacSpec().toString(), e.getMessage()), e);
		}
	}

	@Override
	public boolean verify(byte[] message, byte[] mac) throws CryptexClientException {
		// A null MAC returns false without computing anything; MessageDigest.isEqual returns false
		// for arrays of different lengths.
		if(mac == null) {
			return false;
		}
		byte[] newMac = getMac(message);
		return MessageDigest.isEqual(newMac, mac);
	}
	
	@Override
	public byte[] wrap(byte[] plainKey, KeyWrapStrategy strategy) throws CryptexClientException {
		// Null arguments fail here with NullPointerException, before any key is loaded.
		Preconditions.checkNotNull(plainKey);
		Preconditions.checkNotNull(strategy);
		
		GenericKeyWrapper wrapper =
				new GenericKeyWrapper(strategy, CryptoConfigurations.getCryptexCipherConfiguration());
		try {
			// The wrapping key is derived from both the encryption key and the MAC key, so unwrap
			// needs the same key pair that wrap used. Any failure is logged and rethrown as
			// WRAP_ERROR.
			byte []kdw = MSLUtil.deriveWrappingKey(getSecretKeySpec().getEncoded(),
					 getMacKey().getSecretKeySpec().getEncoded());
			return wrapper.wrap(new SecretKeySpec(kdw, MSLUtil.MSL_WRAPPING_ALGORITHM), plainKey);
		} catch (Exception e) {
			logger.error(e);
			throw new CryptexClientException(CryptexClientErrorType.WRAP_ERROR,
					"Unable to perform key wrap with strategy " + strategy.name(),
					e);
		}
	}

	
	@Override
	public byte[] unwrap(byte[] wrappedKey, KeyWrapStrategy strategy) throws CryptexClientException {
		Preconditions.checkNotNull(wrappedKey);
		Preconditions.checkNotNull(strategy);
		
		GenericKeyWrapper wrapper =
				new GenericKeyWrapper(strategy, CryptoConfigurations.getCryptexCipherConfiguration());
		try {
			// This derives the same wrapping key as wrap, from the same two keys.
			byte []kdw = MSLUtil.deriveWrappingKey(getSecretKeySpec().getEncoded(),
					getMacKey().getSecretKeySpec().getEncoded());
			return wrapper.unwrap(new SecretKeySpec(kdw, MSLUtil.MSL_WRAPPING_ALGORITHM), wrappedKey);
		} catch (Exception e) {
			logger.error(e);
			throw new CryptexClientException(CryptexClientErrorType.WRAP_ERROR,
					"Unable to perform key wrap with strategy " + strategy.name(), e);
		}
	}

	@Override
	public CipherSpec getCipherSpec() {
		return cipherSpec;
	}

	@Override
	public MacSpec getMacSpec() {
		return macSpec;
	}
	
	public int getEnvelopeVersion() {
		return envelopeVersion;
	}
}
