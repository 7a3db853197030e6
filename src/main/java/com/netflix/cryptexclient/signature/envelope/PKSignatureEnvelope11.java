/*
 * Reads and writes the 0x11 envelope, which is the 0x10 layout with one environment byte added
 * after the version. This process's environment is set when the singleton is built, from whether
 * AccessControlEnforcerImpl reports production mode, and setWorkingEnv can replace it. Decoding
 * first verifies the checksum through PKSignatureEnvelope10.createCRC. Then, unless
 * VALIDATE_ENVIRONMENT is off, it rejects envelopes written in the other environment, so a test
 * envelope fails in production and the reverse.
 */
package com.netflix.cryptexclient.signature.envelope;

import com.netflix.cryptexclient.localclient.AccessControlEnforcerImpl;
import com.netflix.cryptexclient.signature.InvalidPKSignatureException;
import com.netflix.cryptexclient.signature.PKSignatureEnvelopeProperties;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

/**
 * Includes the environment id.
 */
public class PKSignatureEnvelope11 extends PKSignatureEnvelope {

    public static final UInt8 VERSION = new UInt8(0x11);
    public static final UInt8 TEST_ID = new UInt8(1);
    public static final UInt8 PROD_ID = new UInt8(2);

    /**
     * This initializer runs inside the constructor, which runs when the class loads, so
     * AccessControlEnforcerImpl must already be usable at that point.
     */
    private UInt8 workingEnv = AccessControlEnforcerImpl.getInstance().isRunningInProductionMode() ? PROD_ID : TEST_ID;

    private static PKSignatureEnvelope11 instance = new PKSignatureEnvelope11();

    /**
     * Changes the one shared instance, so every later encode and decode in the process uses the
     * new environment.
     */
    public void setWorkingEnv(UInt8 env) {
        // Only 1 (TEST_ID) and 2 (PROD_ID) are accepted; 3, for example, throws.
        if (env.toInt() != TEST_ID.toInt() && env.toInt() != PROD_ID.toInt()) {
            throw new IllegalArgumentException(env.toString() + " is not an accepted env type");
        }
        
        workingEnv = env;
    }

    public static PKSignatureEnvelope11 getInstance() {
        return instance;
    }

    /**
     * The private constructor keeps instance as the only object; PKSignatureEnvelope registers it
     * and uses it for all new encodings.
     */
    private PKSignatureEnvelope11() {
    }

    @Override
    public UInt8 getVersion() {
        return VERSION;
    }



    @Override
    protected byte[] doEncode(short keyId, short keyVersion, short algId, byte[] signature) throws ASN1Exception {

        // VERSION(UInt8)|env(UInt8)|keyId(UInt16)|keyVersion(UInt16)|algId(UInt8)|signature(OCTET STRING)|crc(UINT32)

        Buffer out = new Buffer();
        out.put(VERSION);
        // The environment byte sits right after the version; reading fields in any other order
        // misreads every later field.
        out.put(workingEnv);
        out.put(new UInt16((int) keyId));
        out.put(new UInt16((int) keyVersion));
        out.put(new UInt8((int) algId));
        out.put(new OctetString(signature));
        // The checksum also covers the environment byte, so changing that byte fails the checksum
        // check before the environment check runs.
        out.put(new UInt32(PKSignatureEnvelope10.createCRC(out)));

        return out.toByteArray();
    }

    @Override
    protected PKSignatureEnvelopeProperties doDecode(Buffer in) throws ASN1Exception {

        // The buffer starts after the version byte, so the first byte read is the environment.
        UInt8 env = in.nextUInt8();
        UInt16 keyId = in.nextUInt16();
        UInt16 keyVersion = in.nextUInt16();
        UInt8 algId = in.nextUInt8();
        OctetString signature = in.nextOctetString();
        UInt32 origCRC32 = in.nextUInt32();

        // Now calculate CRC again and compare to the original to make sure
        // signature was not tampered with

        Buffer bufToCreateCRC = new Buffer();
        bufToCreateCRC.put(VERSION);
        bufToCreateCRC.put(env);
        bufToCreateCRC.put(keyId);
        bufToCreateCRC.put(keyVersion);
        bufToCreateCRC.put(algId);
        bufToCreateCRC.put(signature);

        int calculatedCRC32 = PKSignatureEnvelope10.createCRC(bufToCreateCRC);

        if (origCRC32.toInt() != calculatedCRC32) {
            throw new InvalidPKSignatureException("CRC was not match.  Signatured was tampered with");
        }

        // This runs only after the checksum passes, so a failure means an intact envelope from the
        // other environment; env 1 read while workingEnv is 2 throws. Turning the flag off skips
        // this check, but the env value is still reported.
        if (PKSignatureEnvelope.VALIDATE_ENVIRONMENT.get() && workingEnv.toInt() != env.toInt()) {
            throw new InvalidPKSignatureException(String.format("Environment in signature != current environment, %d in envelope does not match current environment %d, (%d is PROD, %d is TEST)", env.toInt(), workingEnv.toInt(), PROD_ID.toInt(), TEST_ID.toInt()));
        }

        Map<String, Object> props = new HashMap<String, Object>();
        props.put(PKSignatureEnvelopeProperties.VERSION_PROP_NAME, Short.toString(VERSION.toShort()));
        // Unlike 0x10, this format always has an env entry, for example "2" for production; the
        // version entry is "17".
        props.put(PKSignatureEnvelopeProperties.ENVIRONMENT_ID_NAME, Short.toString(env.toShort()));
        props.put(PKSignatureEnvelopeProperties.KEY_ID_PROP_NAME, Integer.toString(keyId.toInt()));
        props.put(PKSignatureEnvelopeProperties.KEY_VERSION_PROP_NAME, Integer.toString(keyVersion.toInt()));
        props.put(PKSignatureEnvelopeProperties.ALGORIMTH_ID_PROP_NAME, Short.toString(algId.toShort()));
        props.put(PKSignatureEnvelopeProperties.SIGNATURE_PROP_NAME, signature.toByteArray());

        return new PKSignatureEnvelopeProperties(props);
    }

}
