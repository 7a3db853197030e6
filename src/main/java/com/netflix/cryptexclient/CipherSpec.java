package com.netflix.cryptexclient;

/**
 * encapsulation of a set of Cipher definitions that can be setup by configuration.
 * It is used with {@code ICipherContext}
 * Do not modify already existing ciphers, but, decommission them and create new ciphers instead.
 */
public enum CipherSpec {

	/**
	 * NULL CIPHER is used to indicate a data item is not encrypted. 
	 * This is used to lazily encrypt values, for example, indicating a DB column should not be encrypted.
	 * Do not create {@code ICipherContext} using this CipherSpec.
	 */
	NULL_CIPHER(0, Algorithm.NONE, CipherMode.NONE, Padding.NONE, 0, 0, 0, null),
	
	AES_256_CBC_PKCS5(1, Algorithm.AES, CipherMode.CBC, Padding.PKCS5, 32, 16, 16, null),
    AES_256_ECB_PKCS5(2, Algorithm.AES, CipherMode.ECB, Padding.PKCS5, 32, 16, 0, null),

    AES_128_CBC_NOPADDING(7, Algorithm.AES, CipherMode.CBC, Padding.NONE, 16, 16, 16, null),
    AES_128_CBC_PKCS5(3, Algorithm.AES, CipherMode.CBC, Padding.PKCS5, 16, 16, 16, AES_128_CBC_NOPADDING),

    AES_128_ECB_NOPADDING(8, Algorithm.AES, CipherMode.ECB, Padding.NONE, 16, 16, 0, null),
    AES_128_ECB_PKCS5(4, Algorithm.AES, CipherMode.ECB, Padding.PKCS5, 16, 16, 0, AES_128_ECB_NOPADDING),

    DESEDE_128_ECB_NOPADDING(9, Algorithm.DESEDE, CipherMode.ECB, Padding.NONE, 24, 8, 0, null),
    DESEDE_128_ECB_PKCS5(5, Algorithm.DESEDE, CipherMode.ECB, Padding.PKCS5, 24, 8, 0, DESEDE_128_ECB_NOPADDING),
    
    DESEDE_128_CBC_PKCS5(10, Algorithm.DESEDE, CipherMode.CBC, Padding.PKCS5, 24, 8, 8, null);

    /**
     * CipherMode enumerates the cipher modes supported by external HSM.
     */
    public enum CipherMode {
        ECB("ECB"),
        CBC("CBC"),
        NONE("NONE"); // for NULL_CIPHER only

        private String modeName = null;

        CipherMode(String name) {
            this.modeName = name;
        }

        @Override
        public String toString() {
            return this.modeName;
        }
    }

    /**
     * Algorithms supported by external HSM, e.g., Cavium, LunaSA, etc.
     */
    public enum Algorithm {
        AES("AES"),
        NONE("NONE"), // for NULL_CIPHER only
        DESEDE("DESede"),
        DES("DES");

        private String algoName = null;

        Algorithm(String name) {
            this.algoName = name;
        }

        @Override
        public String toString() {
            return this.algoName;
        }
    }

    /**
     * Enumeration of the padding types supported by Ingrian/Luna
     */
    public enum Padding {
        PKCS5("PKCS5Padding"),
        NONE("NoPadding");

        private String paddingName = null;

        Padding(String name) {
            this.paddingName = name;
        }

        @Override
        public String toString() {
            return this.paddingName;
        }
    }

    private final CipherMode mode;
    private final Algorithm alg;
    private final Padding padding;
    private final int       keySize;
    private final int       blockSize;
    private final int     	ivSize;
    private final int    	cipherSpecId;
    private final CipherSpec unpaddedEquivalent;
    private final String transformationString;
    
    /**
     * @param mode
     * @param alg
     * @param padding
     * @param keySize
     * @param blockSize in bytes
     */
    CipherSpec(int cipherSpecId, Algorithm alg, CipherMode mode, Padding padding, int keySize, int blockSize, int ivSize, CipherSpec unpaddedEquivalent) {
        this.mode               = mode;
        this.alg                = alg;
        this.padding            = padding;
        this.keySize            = keySize;
        this.blockSize          = blockSize;
        this.ivSize				= ivSize;
        this.cipherSpecId		= cipherSpecId;
        this.unpaddedEquivalent = unpaddedEquivalent;
        this.transformationString = alg.toString()+"/"+mode.toString()+"/"+padding.toString();
    }

    /**
     * @return the number of the cipher spec, used for cache management and serialization/deserialization
     */
    public int getCipherSpecId() {
    	return this.cipherSpecId;
    }
    
    public CipherMode getMode() {
        return this.mode;
    }

    public Algorithm getAlg() {
        return this.alg;
    }

    public Padding getPadding() {
        return this.padding;
    }

    /**
     * @return size of key, in bytes
     */
    public int getKeySize() {
        return this.keySize;
    }

    /**
     * @return the block size of a cipher spec in bytes
     */
    public int getBlockSize() {
        return this.blockSize;
    }

    /**
     * @return the block cipher size in bits
     */
    public int getBlockSizeInBit() {
        return this.blockSize * 8;
    }
    
    /**
     * @return the ivSize
     */
    public int getIvSize() {
    	return this.ivSize;
    }

    /**
     * @return true if this cipherspec needs an IV at initialization
     */
    public boolean isIvRequired() {
    	return (this.ivSize>0);
    }

    /**
     * @return the equivalent cipher spec without padding, or null if there is none
     */
    public CipherSpec getUnpaddedEquivalent() {
    	return this.unpaddedEquivalent;
    }

    /**
	 * @return the cipherSpecName
	 */
	public String getCipherSpecName() {
		return this.name();
	}

	@Override
    public String toString() {
        return this.cipherSpecId + "/" +
        this.toTransformationString() + "/key size(" +
               this.keySize + ")/block size(" + 
               this.blockSize +")/iv size(" +
               this.ivSize +")";
    }

    public String toTransformationString() {
        return this.transformationString;
    }

}
