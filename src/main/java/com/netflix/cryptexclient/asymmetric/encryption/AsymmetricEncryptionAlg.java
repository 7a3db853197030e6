/*
 * Pairs a short numeric algorithm id with an RSA OAEP cipher transformation string and parameter
 * spec. A static id-to-constant map lets an id read back from an envelope be turned into the
 * matching constant.
 */
package com.netflix.cryptexclient.asymmetric.encryption;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.OAEPParameterSpec;

public enum AsymmetricEncryptionAlg {
	RSA_OAEP_1(
		(short) 2,
		"RSA/NONE/OAEPWithSHA1AndMGF1Padding",
		OAEPParameterSpec.DEFAULT
	),
	RSA_OAEP_384(
		(short) 3,
		"RSA/NONE/OAEPWithSHA384AndMGF1Padding",
		OAEPParameterSpec.DEFAULT
	);
	
	/**
	 * Kept as a boxed Short so it can be used directly as the lookup map key.
	 */
	private Short algId;
	private String algorithm;
	private AlgorithmParameterSpec params;
	
	AsymmetricEncryptionAlg(short id, String algorithm, AlgorithmParameterSpec params) {
		this.algId = id;
		this.algorithm = algorithm;
		this.params = params;
	}
	
	public Short getAlgId() {
		return algId;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}
	
	public AlgorithmParameterSpec getParams() {
		return params;
	}
	
	private static Map<Short, AsymmetricEncryptionAlg> encryptionAlgMap = new HashMap<Short, AsymmetricEncryptionAlg>();
	
	static {
		encryptionAlgMap.put(RSA_OAEP_1.getAlgId(), RSA_OAEP_1);
		encryptionAlgMap.put(RSA_OAEP_384.getAlgId(), RSA_OAEP_384);
	}
	
	/**
	 * Short keys compare by value, so any Short equal to 3 finds RSA_OAEP_384; an unregistered id
	 * such as 1, or null, returns null.
	 */
	public static AsymmetricEncryptionAlg getAsyEncryptionAlg(Short algId) {
		return encryptionAlgMap.get(algId);
	}
	
}
