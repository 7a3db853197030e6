package com.netflix.cryptexclient.asymmetric.encryption.envelope;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionEnvelopeProperties;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class that handles encoding and decoding envelopes of asymmetric key material.  Needed b/c
 * there may be multiple envelope versions and we need a way to handle those different versions. 
 *
 */
public abstract class AsymmetricEncryptionEnvelope {
	public static final FastProperty.BooleanProperty VALIDATE_ENVIRONMENT = new FastProperty.BooleanProperty("netflix.cryptexclient.asymmetric.encryption.validateEnv", true);
	
	private static final Map<UInt8, AsymmetricEncryptionEnvelope> _envelopes = new HashMap<UInt8, AsymmetricEncryptionEnvelope>();
	private static AsymmetricEncryptionEnvelope currentEnvelopeToUse;
	
	private static synchronized void ensureInitialized() {
		if (currentEnvelopeToUse == null) {
			_envelopes.put(AsymmetricEncryptionEnvelope10.VERSION, AsymmetricEncryptionEnvelope10.getInstance());
			
			currentEnvelopeToUse = AsymmetricEncryptionEnvelope10.getInstance();
		}
	}
	
	/**
	 * Returns the current version of the encrypted asymmetric envelope that is used for Encryption
	 */
	public static int getCurrentEncryptionEnvelopeVersion() {
		ensureInitialized();
		return currentEnvelopeToUse.getVersion().toInt();
	}

	/**
	 * Encodes keyId, keyVersion, algId and ciphertext and returns
	 * an ASN1 formated byte array that contains the envelope
	 * 
	 * @throws ASN1Exception
	 */
	public static byte[] encode(short keyId, short keyVersion, short algId, byte[] ciphertext) throws ASN1Exception {
		ensureInitialized();
		return currentEnvelopeToUse.doEncode(keyId, keyVersion, algId, ciphertext);
	}
	
	/**
	 * Given an ASN1 encoded byte[] argument decodes and returns an AsymmetricEncryptionEnvelopeProperties object,
	 * which contains the asymmetric key material info
	 * 
	 * @throws ASN1Exception
	 */
	public static AsymmetricEncryptionEnvelopeProperties decode(byte[] envelope) throws ASN1Exception {
		ensureInitialized();
		Buffer in = new Buffer(envelope);
		
		UInt8 version = in.nextUInt8();
		AsymmetricEncryptionEnvelope ee = _envelopes.get(version);
		if  (ee == null) {
			throw new UnsupportedAsymmetricEncryptionEnvelopeVersionException("Envelope version '" + version.toInt() + "' is not supported");
		}
		
		return ee.doDecode(in);
	}

	public abstract UInt8 getVersion();
	
	protected abstract byte[] doEncode(short keyId, short keyVersion, short algId, byte[] ciphertext) throws ASN1Exception;
	protected abstract AsymmetricEncryptionEnvelopeProperties doDecode(Buffer in) throws ASN1Exception;
}
