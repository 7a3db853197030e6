/*
 * Dispatches envelope encoding and decoding by format version. Encoding always uses the current
 * format. Decoding reads the leading version byte, looks up the handler registered for it and lets
 * that handler parse the rest. The registry and the current format are filled lazily by a
 * synchronized check that every public static method runs first. Subclasses supply only their
 * version byte and their own field layout.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.config.FastProperty;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

public abstract class KeyWrapEnvelope {

	// When enabled, decoding checks that the environment id in the envelope matches the current environment.
	public static final FastProperty.BooleanProperty VALIDATE_ENVIRONMENT = new FastProperty.BooleanProperty("netflix.cryptexclient.keywrap.validateEnv", true);
	
	/**
	 * Maps a leading version byte to its handler; the lazy setup registers only version 0x20.
	 */
	private final static Map<UInt8, KeyWrapEnvelope> _envelopes = new HashMap<UInt8, KeyWrapEnvelope>();

	private static KeyWrapEnvelope20 currentEnvelopeToUse;

	private static synchronized void ensureInitialized() {
		if (currentEnvelopeToUse == null) {
			_envelopes.put(KeyWrapEnvelope20.VERSION, KeyWrapEnvelope20.getInstance());

			currentEnvelopeToUse = KeyWrapEnvelope20.getInstance();
		}
	}

	public static int getCurrentEncryptionEnvelopeVersion() {
		ensureInitialized();
		return currentEnvelopeToUse.getVersion().toInt();
	}

	public static byte[] encode(short keyId, short keyVersion, short strategyID, byte[] wrappedKey) throws ASN1Exception {
		ensureInitialized();
		return currentEnvelopeToUse.doEncode(keyId, keyVersion, strategyID, wrappedKey);
	}

	public static KeyWrapEnvelopeProperties decode(byte[] envelope) throws ASN1Exception {
		ensureInitialized();
		Buffer in = new Buffer(envelope);
		// The version byte is consumed here, so the handler's doDecode starts reading at the byte
		// after it.
		UInt8 version = in.nextUInt8();

		KeyWrapEnvelope handler = _envelopes.get(version);
		if (handler == null) {
			throw new UnsupportedKeyWrapEnvelopeVersionException("Envelope version '" + version.toInt() + "' is not supported");
		}

		return handler.doDecode(in);
	}

	public abstract UInt8 getVersion();
	protected abstract byte[] doEncode(short keyId, short keyVersion, short strategyID, byte[] wrappedKey) throws ASN1Exception;
	protected abstract KeyWrapEnvelopeProperties doDecode(Buffer in) throws ASN1Exception;

}
