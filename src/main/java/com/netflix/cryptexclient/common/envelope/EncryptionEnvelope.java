/*
 * Keeps a registry of envelope singletons keyed by their leading version byte, and routes encoding
 * and decoding through it. decode reads that byte from the front of the envelope and hands the
 * rest of the buffer to the matching subclass's doDecode. encode writes through the current
 * envelope (version 5 unless switched to the legacy variant) or through a version named by the
 * caller. The registry is empty until init() runs, so decode, version lookups and
 * getSupportedVersions need init first. The no-version encode does not use the registry.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EncryptionEnvelope {
    /**
     * Starts empty in the static block and is filled only by registerEnvelopes, which is reached
     * only through init.
     */
    private static final Map<UInt8, EncryptionEnvelope> _envelopes;

    static {
        _envelopes = new HashMap<UInt8, EncryptionEnvelope>();
    }

    // @formatter:off
    /**
     * Registers the following encryption envelopes.
     * <ul>
     *     <li>~~0~~</li>
     *     <li>~~1~~</li>
     *     <li>~~2~~</li>
     *     <li>~~5~~</li>
     * </ul>
     */
    // @formatter:on
    private static void registerEnvelopes() {
        // Each entry is keyed by its own getVersion(), so adding a new envelope here is all it
        // takes to make it decodable.
        EncryptionEnvelope[] envelopes = { EncryptionEnvelope00.getInstance(),
                EncryptionEnvelope01.getInstance(),
                EncryptionEnvelope02.getInstance(),
                EncryptionEnvelope05.getInstance() };

        // A repeated version would replace the earlier entry, so calling init more than once just
        // re-puts the same four singletons.
        for (EncryptionEnvelope e : envelopes) {
            _envelopes.put(e.getVersion(), e);
        }
    }

    public static void init() {
        registerEnvelopes();
    }

    /**
     * Returns the payload strategy for this envelope
     */
    public abstract IPayloadStrategy getPayloadStrategy();

    /**
     * Mutable shared state used by the version-less encode and by the version-5 payload strategies
     * when they compute their CRC; it is declared with the concrete 05 type so the legacy subclass
     * can also be assigned.
     */
    private static EncryptionEnvelope05 currentEnvelopeToUse = EncryptionEnvelope05.getInstance();

    /**
     * @return The version for creating the encoded envelope, *NOT* for
     * decoding.
     */
    public static int getCurrentEncryptionEnvelopeVersion() {
        return currentEnvelopeToUse.getVersion().toInt();
    }

    public static EncryptionEnvelope getCurrentEncryptionEnvelope() {
        return currentEnvelopeToUse;
    }

    @Deprecated
    public static void setLegacyEnvelope05(boolean useLegacy) {
        if (useLegacy) {
            // A fresh legacy instance is made on each call, and the registry still maps version 5
            // to the standard EncryptionEnvelope05, so decoding is unaffected by this switch.
            currentEnvelopeToUse = new EncryptionEnvelope05Legacy();
        } else {
            currentEnvelopeToUse = EncryptionEnvelope05.getInstance();
        }
    }

    /**
     * @return The registered envelope for the given version, or null
     */
    public static EncryptionEnvelope getEncryptionEnvelope(UInt8 version) {
        // Lookups use a newly built UInt8, so a hit depends on UInt8 comparing by value.
        return _envelopes.get(version);
    }

    public static EncryptionEnvelope getEncryptionEnvelope(int version) {
        return getEncryptionEnvelope(new UInt8(version));
    }

    /**
     * @return The version of this envelope
     */
    public abstract UInt8 getVersion();

    /**
     * This method retrieves information from the cipher text. The
     * ciphertext starts with the encryption envelope version.
     */
    protected abstract EncryptionEnvelopeInfo doDecode(Buffer in,
            ICipherSpecResolver cipherSpecResolver);

    public static EncryptionEnvelopeInfo decode(byte[] envelope,
            ICipherSpecResolver cipherSpecResolver) {
        Buffer in = new Buffer(envelope);

        UInt8 version;
        try {
            // The buffer is now positioned after the version, which is where every doDecode starts
            // reading.
            version = in.nextUInt8();
        } catch (ASN1Exception e) {
            throw new InvalidEnvelopeException(
                    "Decoding error reading version number", e);
        }

        // For example, a leading 5 selects EncryptionEnvelope05, and a 3 ends in
        // UnsupportedEncryptionEnvelopeVersionException.
        EncryptionEnvelope ee = _envelopes.get(version);
        if (ee == null) {
            throw new UnsupportedEncryptionEnvelopeVersionException(
                    "Envelope version '" + version.toInt()
                            + "' is not supported");
        }

        return ee.doDecode(in, cipherSpecResolver);
    }

    /**
     * Defaults the resolver to the CipherSpecManager singleton.
     */
    public static EncryptionEnvelopeInfo decode(byte[] envelope) {
        return decode(envelope, CipherSpecManager.getInstance());
    }

    /**
     * Create an appropriately formatted array of bytes which can later be
     * identified by the Decrypter.
     */
    public static byte[] encode(UInt16 keyId, UInt16 keyVersion,
            UInt8 cipherSpecId, OctetString iv, OctetString data) {
        Buffer out = new Buffer();

        // The envelope writes its own version byte first, which is what lets decode dispatch on it
        // later.
        currentEnvelopeToUse.doEncode(out, keyId, keyVersion, cipherSpecId, iv,
                data);

        return out.toByteArray();
    }

    public static byte[] encode(int envelopeVersion, UInt16 keyId,
            UInt16 keyVersion, UInt8 cipherSpecId, OctetString iv,
            OctetString data) {

        Buffer out = new Buffer();
        // Resolved through the registry, so before init every version fails here.
        EncryptionEnvelope envelope = getEncryptionEnvelope(envelopeVersion);

        if (envelope == null) {
            throw new IllegalArgumentException(String.format(
                    "The given enveloper version %d is not supported. "
                            + "Supported Versions are %s", envelopeVersion,
                    getSupportedVersions()));
        }
        envelope.doEncode(out, keyId, keyVersion, cipherSpecId, iv, data);

        return out.toByteArray();
    }

    /**
     * This method adds the encryption envelope onto the encryptedBytes. The
     * ciphertext will start with the encryption envelope version.
     */
    protected abstract void doEncode(Buffer out, UInt16 keyId,
            UInt16 keyVersion, UInt8 cipherSpecId, OctetString iv,
            OctetString data);

    public static List<Integer> getSupportedVersions() {
        List<Integer> versions = new ArrayList<Integer>();
        // Order follows HashMap iteration and is not sorted.
        for (UInt8 version : _envelopes.keySet()) {
            versions.add(version.toInt());
        }
        return Collections.unmodifiableList(versions);
    }
}
