package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.CipherSpec;

/**
 * Enumeration of MAC specifications. Each entry defines an algorithm corresponding to the 
 * hash function (e.g. SHA-1, SHA-256) or block cipher (e.g. AES-CBC).
 * 
 */
public enum MacSpec {
   
    /**
     * IDs go into the one-byte macSpecId field of the envelope, so they must stay within 0..255
     * and be unique. HMAC entries use NULL_CIPHER because no block cipher is involved.
     */
    HMAC_SHA_1(0x00, "HMAC-SHA1", MacType.HMAC, CipherSpec.NULL_CIPHER), 
    HMAC_SHA_256(0x01, "HMAC-SHA256", MacType.HMAC, CipherSpec.NULL_CIPHER), 
    HMAC_SHA_384(0x02, "HMAC-SHA384", MacType.HMAC, CipherSpec.NULL_CIPHER), 
    HMAC_SHA_512(0x03, "HMAC-SHA512", MacType.HMAC, CipherSpec.NULL_CIPHER), 
    HMAC_SHA_MD5(0x04, "HMAC-MD5", MacType.HMAC, CipherSpec.NULL_CIPHER),
    OMAC1_AES_256(0x05, "OMAC1-AES-256", MacType.OMAC, CipherSpec.AES_256_CBC_PKCS5),
    CBC_MAC_AES_256_PKCS5(0x06, "CBC-MAC-AES-256", MacType.CBC_MAC, CipherSpec.AES_256_CBC_PKCS5);
    
    private int macSpecId;
    private String algorithm;
    private MacType macType;
    private CipherSpec cipherSpec;
    
    private MacSpec(final int macSpecId, final String algorithm, final MacType type, final CipherSpec cipherSpec) {
        this.macSpecId = macSpecId;
        this.algorithm  = algorithm;
        this.cipherSpec  = cipherSpec;
        this.macType = type;
    }
    
    /**
     * @return The MAC specification ID. It's a one-byte integer. 
     */
    public int getMacSpecId() {
        return macSpecId;
    }
    
    /**
     * @return The cipher specification for the block cipher algorithm associated with this spec.
     */
    public CipherSpec getCipherSpec() {
        return cipherSpec;
    }
    
    /**
     * @return The detail algorithm of the MAC specification.
     */
    public String getAlgorithm() {
        return algorithm;
    }
    
    /**
     * @return The type of given MAC specification. 
     */
    public MacType getMacType() {
        return macType;
    }
    
    /**
     * @param macSpecId
     * @return The MAC specification for the given spec ID. Return null if the given spec ID doesn't match any MAC algorithm. 
     */
    public static MacSpec getMacSpec(int macSpecId) {
        // Linear scan over seven entries; the first matching ID wins.
        for(final MacSpec spec : MacSpec.values()) {
            if(spec.getMacSpecId() == macSpecId) {
                return spec;
            }
        }
        // An unknown ID such as 0x07 gives null, not an exception.
        return null;
    }
}
