/*
 * Holds one encryption envelope's header fields (version, key id, key version, cipher spec id)
 * together with its initial vector and encrypted payload. The unsigned wrapper fields are returned
 * both as they are and widened to int through toInt. toString prints only the four header numbers
 * and leaves out the initial vector and payload bytes.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

public class EncryptionEnvelopeInfo {	
	public static final int DUMMY_KEY_VERION = -1;
	public static final int DUMMY_KEY_ID = -1;

	private final UInt8 version;

	private final UInt16 keyId;

	private final UInt16 keyVersion;

	//1 byte
	private final UInt8 cipherSpecId;

	//variable length
	private final byte[] initialVector;

	//variable length
	private final byte[] encryptedPayload;

	/**
	 * Byte arrays are kept as given, not copied, and the getters hand back those same arrays.
	 */
	public EncryptionEnvelopeInfo(UInt8 ver, UInt16 keyId, UInt16 keyVersion, byte[] iv, UInt8 cipherSpecId, byte[] encryptedPayload) {
		super();
		this.version = ver;
		this.keyId = keyId;		
		this.keyVersion = keyVersion;
		this.cipherSpecId = cipherSpecId;
		this.initialVector = iv;
		this.encryptedPayload = encryptedPayload;
	}
	
	/**
	 * Takes the payload before the cipher spec id, unlike the full constructor, and leaves the
	 * initial vector null.
	 */
	public EncryptionEnvelopeInfo(UInt8 ver, UInt16 keyId, UInt16 keyVersion, byte[] encryptedPayload, UInt8 cipherSpecId) {
		this(ver, keyId, keyVersion, null, cipherSpecId, encryptedPayload);
	}

	public final UInt8 getVersion() {
		return version;
	}

	public final int getVersionAsShort() {
		return this.version.toInt();
	}
	
	public UInt16 getKeyId() {
		return keyId;
	}

	public int getKeyIdAsInt(){
		return this.keyId.toInt();
	}

	public UInt16 getKeyVersion() {
		return keyVersion;
	}

	public int getKeyVersionAsInt(){
		return this.keyVersion.toInt();
	}
	
	public UInt8 getCipherSpecId() {
		return cipherSpecId;
	}

	public int getCipherSpecIdAsInt() {
		return this.cipherSpecId.toInt();
	}

	public byte[] getInitialVector() {
		return initialVector;
	}

	public byte[] getEncryptedPayload() {
		return encryptedPayload;
	}

	@Override
	public String toString() {
		return "{Version:" + this.getVersionAsShort() + ", keyId: " + this.getKeyIdAsInt() + ", keyVersion: " + 
			this.getKeyVersionAsInt() + ", cipherSpecId: " + this.getCipherSpecIdAsInt() + "}"; 
	}
}
