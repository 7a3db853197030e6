package com.netflix.cryptexclient.asymmetric.encryption.envelope;

import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionEnvelopeProperties;
import com.netflix.cryptexclient.asymmetric.encryption.InvalidAsymmetricEncryptionEnvelopeException;
import com.netflix.cryptexclient.localclient.AccessControlEnforcerImpl;
import com.netflix.cryptexclient.signature.envelope.PKSignatureEnvelope10;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

public class AsymmetricEncryptionEnvelope10 extends AsymmetricEncryptionEnvelope {
	/** represents the version 1.0 of the Envelope */
	public final static UInt8 VERSION = new UInt8(16);
	public final static UInt8 TEST_ID = new UInt8(1);
	public final static UInt8 PROD_ID = new UInt8(2);
	
	private UInt8 workingEnv = AccessControlEnforcerImpl.getInstance().isRunningInProductionMode() ? PROD_ID : TEST_ID;

	private static AsymmetricEncryptionEnvelope10 instance = new AsymmetricEncryptionEnvelope10();
	
	private AsymmetricEncryptionEnvelope10() {
		//private to prevent extension of this class and instanciation outside of this class
	}
	
	/**
	 * Makes a local setting of the environment for this instance
	 * @param env must be the UInt8 id for the environment
	 */
	public void setWorkingEnv(UInt8 env) {
		if (env.toInt() == TEST_ID.toInt() || env.toInt() == PROD_ID.toInt()) {
			this.workingEnv = env;
		} else {
			throw new IllegalArgumentException(env.toString() + " is not an accepted env type");
		}
	}

	/**
	 * Returns the shared instance of this envelope
	 */
	public static AsymmetricEncryptionEnvelope10 getInstance() {
		return instance;
	}

	@Override
	public UInt8 getVersion() {
		return VERSION;
	}
	
	@Override
	protected byte[] doEncode(short keyId, short keyVersion, short algId, byte[] ciphertext) throws ASN1Exception {
        Buffer out = new Buffer();
        out.put(VERSION);
        //add the environment
        out.put(workingEnv);
        out.put(new UInt16(keyId));
        out.put(new UInt16(keyVersion));
        out.put(new UInt8(algId));
        out.put(new OctetString(ciphertext));

        out.put(new UInt32(PKSignatureEnvelope10.createCRC(out)));

        return out.toByteArray();
	}

	@Override
	protected AsymmetricEncryptionEnvelopeProperties doDecode(Buffer in) throws ASN1Exception {
        UInt8         env = in.nextUInt8();
        UInt16        keyId = in.nextUInt16();
        UInt16        keyVersion = in.nextUInt16();
        UInt8        algId = in.nextUInt8();
        OctetString ciphertext = in.nextOctetString();
        
        UInt32 origCRC32 = in.nextUInt32(); //this is the crc that was embeded in the binary blob
        
        //create the buffer to create the crc with
        //DO NOT just pass in the buffer b/c it will have the wrong cc in it.
        Buffer bufToCreateCRC = new Buffer();
        bufToCreateCRC.put(VERSION);
        bufToCreateCRC.put(env);
        bufToCreateCRC.put(keyId);
        bufToCreateCRC.put(keyVersion);
        bufToCreateCRC.put(algId);
        bufToCreateCRC.put(ciphertext);

        int calculatedCRC32 = PKSignatureEnvelope10.createCRC(bufToCreateCRC); //this is the crc calcuated from the key material
       
        if (origCRC32.toInt() != calculatedCRC32) {
        	throw new InvalidAsymmetricEncryptionEnvelopeException("CRC was not a match.  Is corrupt");
        }
        
        if (VALIDATE_ENVIRONMENT.get() && (workingEnv.toInt() != env.toInt())) {
        	throw new InvalidAsymmetricEncryptionEnvelopeException(String.format("Environment in asyEncryptionEnvelope != current environment, %d in envelope does not match current environment %d, (%d is PROD, %d is TEST)",
        			env.toInt(),  workingEnv.toInt(), PROD_ID.toInt(), TEST_ID.toInt()));
        }
        
        Map<String, Object> props = new  HashMap<String, Object>();
        props.put("version", Short.toString(VERSION.toShort()));
        props.put("env", Short.toString(env.toShort()));
        props.put("keyId", Integer.toString(keyId.toInt()));
        props.put("keyVersion", Integer.toString(keyVersion.toInt()));
        props.put("algId", Short.toString(algId.toShort()));
        props.put("ciphertext", ciphertext.toByteArray());
        
        return new AsymmetricEncryptionEnvelopeProperties(props);
	}

}
