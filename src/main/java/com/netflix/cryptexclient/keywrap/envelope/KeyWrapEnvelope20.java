/*
 * Implements envelope format 0x20, laid out as a version byte, an environment byte (1 test, 2
 * production), 16-bit key id and key version fields, an 8-bit strategy id, and then the wrapped
 * key as an octet string. One shared instance writes its working environment into every envelope
 * it encodes. When validation is enabled, the same instance rejects envelopes from the other
 * environment on decode. Decoded fields come back as string properties, plus the raw key bytes.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.localclient.AccessControlEnforcerImpl;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

public class KeyWrapEnvelope20 extends KeyWrapEnvelope {

    public static final UInt8 VERSION = new UInt8(0x20);

    public static final UInt8 TEST_ID = new UInt8(1);
    public static final UInt8 PROD_ID = new UInt8(2);

    // by default always write the envelope with environment id matching the environment we're running in (prod or test).
    private UInt8 workingEnv =  (AccessControlEnforcerImpl.getInstance().isRunningInProductionMode()) ? PROD_ID : TEST_ID;

    private static KeyWrapEnvelope20 instance = new KeyWrapEnvelope20();

    private KeyWrapEnvelope20() {

    }

    public void setWorkingEnv(UInt8 env) {
        // Only ids 1 and 2 are accepted; anything else throws and leaves the environment
        // unchanged.
        if (env.toInt() != TEST_ID.toInt() && env.toInt() != PROD_ID.toInt()) {
            throw new IllegalArgumentException(env.toString() + " is not an accepted env type");
        }

        workingEnv = env;
    }

    public static KeyWrapEnvelope20 getInstance() {
        return instance;
    }

    @Override
    public UInt8 getVersion() {
        return VERSION;
    }


    @Override
    protected byte[] doEncode(short keyId, short keyVersion, short strategyID, byte[] wrappedKey) throws ASN1Exception {
        Buffer out = new Buffer();

        // Field order here must match the read order in doDecode; swapping two puts would misread
        // every envelope.
        out.put(VERSION);
        out.put(workingEnv);
        out.put(new UInt16(keyId));
        out.put(new UInt16(keyVersion));
        out.put(new UInt8(strategyID));
        out.put(new OctetString(wrappedKey));

        return out.toByteArray();
    }

    @Override
    protected KeyWrapEnvelopeProperties doDecode(Buffer in) throws ASN1Exception {
        // KeyWrapEnvelope.decode has already read the version byte, so parsing starts at the
        // environment byte.
        UInt8 env = in.nextUInt8();
        UInt16 keyId = in.nextUInt16();
        UInt16 keyVersion = in.nextUInt16();
        UInt8 strategyID = in.nextUInt8();
        OctetString wrappedKey = in.nextOctetString();

        Buffer bufToCreateCRC = new Buffer();
        bufToCreateCRC.put(VERSION);
        bufToCreateCRC.put(env);
        bufToCreateCRC.put(keyId);
        bufToCreateCRC.put(keyVersion);
        bufToCreateCRC.put(strategyID);
        bufToCreateCRC.put(wrappedKey);

        // Example: an envelope written by a test process carries env 1, so decoding it in a
        // production process (env 2) throws unless the validateEnv property is false.
        if (VALIDATE_ENVIRONMENT.get() && workingEnv.toInt() != env.toInt()) {
            throw new InvalidKeyWrapEnvelopeException(String.format("Environment in wrap envelope != current environment, %d in envelope does not match current environment %d, (%d is PROD, %d is TEST)", env.toInt(), workingEnv.toInt(), PROD_ID.toInt(), TEST_ID.toInt()));
        }


        Map<String, Object> props = new HashMap<String, Object>();

        // Values are stored as decimal strings, so version 0x20 appears as "32" and
        // KeyWrapEnvelopeProperties parses it back; only the wrapped key stays a byte array.
        props.put(KeyWrapEnvelopeProperties.VERSION_PROP_NAME, Short.toString(VERSION.toShort()));
        props.put(KeyWrapEnvelopeProperties.ENVIRONMENT_ID_NAME, Short.toString(env.toShort()));
        props.put(KeyWrapEnvelopeProperties.KEY_ID_PROP_NAME, Integer.toString(keyId.toInt()));
        props.put(KeyWrapEnvelopeProperties.KEY_VERSION_PROP_NAME, Integer.toString(keyVersion.toInt()));
        props.put(KeyWrapEnvelopeProperties.STRATEGY_ID_PROP_NAME, Short.toString(strategyID.toShort()));
        props.put(KeyWrapEnvelopeProperties.STRATEGY_NAME_PROP_NAME, KeyWrapStrategy.getKeyWrapStrategy(strategyID.toShort()).name());
        props.put(KeyWrapEnvelopeProperties.WRAPPED_KEY_PROP_NAME, wrappedKey.toByteArray());

        return new KeyWrapEnvelopeProperties(props);
    }

}
