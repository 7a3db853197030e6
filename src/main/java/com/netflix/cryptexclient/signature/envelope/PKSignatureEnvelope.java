/*
 * Sends envelope encoding and decoding to version-specific subclasses. A registry keyed by the
 * leading version byte is filled lazily on first use. New signatures are always written in the
 * 0x11 format, while both 0x10 and 0x11 can be decoded. decode reads the first byte itself and
 * passes the rest of the buffer to the matching subclass.
 */
package com.netflix.cryptexclient.signature.envelope;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.signature.PKSignatureEnvelopeProperties;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

public abstract class PKSignatureEnvelope {

    /**
     * Defaults to true and is read by the 0x11 decoder to decide whether an envelope's environment
     * must match this process.
     */
    public static final FastProperty.BooleanProperty VALIDATE_ENVIRONMENT = new FastProperty.BooleanProperty("netflix.cryptexclient.signature.validateEnv", true);

    private static final Map<UInt8, PKSignatureEnvelope> _envelopes = new HashMap<UInt8, PKSignatureEnvelope>();

    private static PKSignatureEnvelope currentEnvelopeToUse;

    /**
     * Synchronized so the plain HashMap registry is filled only once; currentEnvelopeToUse is
     * assigned last and marks initialization as done.
     */
    private static synchronized void ensureInitialized() {
        if (currentEnvelopeToUse == null) {
            _envelopes.put(PKSignatureEnvelope10.VERSION, PKSignatureEnvelope10.getInstance());
            _envelopes.put(PKSignatureEnvelope11.VERSION, PKSignatureEnvelope11.getInstance());

            currentEnvelopeToUse = PKSignatureEnvelope11.getInstance();
        }
    }

    public static int getCurrentEncryptionEnvelopeVersion() {
        ensureInitialized();
        return currentEnvelopeToUse.getVersion().toInt();
    }


    public static byte[] encode(short keyId, short keyVersion, short algId, byte[] signature) throws ASN1Exception {
        ensureInitialized();
        return currentEnvelopeToUse.doEncode(keyId, keyVersion, algId, signature);
    }

    public static PKSignatureEnvelopeProperties decode(byte[] signature) throws ASN1Exception {
        ensureInitialized();

        Buffer in = new Buffer(signature);

        // This consumes the version byte, so the subclass decoder starts at the field after it.
        UInt8 version = in.nextUInt8();
        PKSignatureEnvelope impl = _envelopes.get(version);
        if (impl == null) {
            // An unregistered first byte, such as 0x12, fails here before any other field is read.
            throw new UnsupportedPKSignaturedEnvelopeVersionException("PKSignatureEnvelope version '" + version.toInt() + "' is not supported");
        }

        return impl.doDecode(in);
    }

    public abstract UInt8 getVersion();

    protected abstract PKSignatureEnvelopeProperties doDecode(Buffer in) throws ASN1Exception;

    protected abstract byte[] doEncode(short keyId, short keyVersion, short algId, byte[] signature) throws ASN1Exception;

}
