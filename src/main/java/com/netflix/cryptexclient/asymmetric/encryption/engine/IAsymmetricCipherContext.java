package com.netflix.cryptexclient.asymmetric.encryption.engine;

/**
 * An interface of an asymmetric cipher context with the below functions:
 * - encrypt byte data
 * - decrypt ciphertext data in envelope 
 * - decrypt raw ciphertext data
 * - get the encoded public key 
 * 
 *
 */
public interface IAsymmetricCipherContext
{
    /**
     * Encrypts the plaintext byte data with the public key and returns the envelope.
     *
     * <p> Summary: obtain the public key and encrypt, and place in the envelope 
     * 
     *             (1) get the {@link KeyDefinition} from the {@link IKeyManager}
     *             (2) get the public key through the CryptoConfiguration
     *             (3) get a {@link Cipher} instance through the CryptoConfiguration
     *             (4) encrypt the plaintext by the {@link Cipher} instance and the asymmetric algorithm
     *             (5) place the ciphertext into a envelope       
     * 
     * @param data the byte data to be encrypted
     * @return <code>byte[]</code> ciphertext in an envelope 
     *
     * @throws GeneralCryptexException when error happens
     * @throws IllegalArgumentException when the data is empty
     */
    public byte[] encrypt(byte[] data);
    
    /**
     * Decrypts the ciphertext-in-envelope by obtaining the correct private key.
     *  
     * <p> Summary:    validate the envelope against the context's key and algorithm, and decrypt the ciphertext into binary data 
     * 
     *             (1) extract the raw ciphertext from the envelope 
     *             (2) check that the key ID, key version and algorithm in the envelope match those of the context
     *             (3) decrypt the raw ciphertext, see {@link #decryptRaw(byte[])}
     * 
     * @param cipherEnvelope the ciphertext in a envelope
     * @return byte array 
     *
     * @throws GeneralCryptexException when error happens
     * @throws IllegalArgumentException when the data is empty
     */
    public byte[] decrypt(byte[] cipherEnvelope);        

    
    /**
     * Decrypts the asymmetric ciphertext by obtaining the correct private key
     *  
     * <p> Summary:    obtain the private key and decrypt the ciphertext into binary data 
     * 
     *             (1) get the {@link KeyDefinition} from the {@link IKeyManager}
     *             (2) get the private key and a {@link Cipher} instance through the CryptoConfiguration
     *             (3) decrypt the ciphertext by the {@link Cipher} instance and the asymmetric algorithm       
     * 
     * @param rawCiphertext (ciphertext data) -- the body of the ciphertext envelope, intended for use when the envelope
     *        rules are determined out-of-band
     * @return byte array 
     * 
     * @throws GeneralCryptexException when error happens
     * @throws IllegalArgumentException when the data is empty
     */
    public byte[] decryptRaw(byte[] rawCiphertext);        
    
    
    /**
     * Returns the encoded form of the public key of this context.
     *      
     * @return the encoded public key 
     */
    public byte[] getEncodedPublicKey(); 

}
