/*
 * Lists the signature algorithms an envelope can name. Each constant pairs the short id written
 * into the envelope with the Java signature algorithm name. A static map, built when the class
 * loads, turns an id read back from an envelope into its constant.
 */
package com.netflix.cryptexclient.signature;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum for signature algorithms supported by Cryptex specified in the
 * Cryptex Private Key Signature spec.
 */
public enum PKSignatureAlg {
    SHA1_RSA((short) 1, "SHA1withRSA"), SHA256_RSA((short) 2, "SHA256withRSA");

    private Short algId;
    private String algorithm;

    private static Map<Short, PKSignatureAlg> signatureAlgMap = new HashMap<Short, PKSignatureAlg>();
    static {
        signatureAlgMap.put(SHA1_RSA.getAlgId(), SHA1_RSA);
        signatureAlgMap.put(SHA256_RSA.getAlgId(), SHA256_RSA);
    }

    PKSignatureAlg(short id, String algorithm) {
        this.algId = id;
        this.algorithm = algorithm;
    }

    public Short getAlgId() {
        return algId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns null for any id not in the map, such as 3, so callers must check the result before
     * using it.
     */
    public static PKSignatureAlg getPKSignatureAlg(Short algId) {
        return signatureAlgMap.get(algId);
    }

}
