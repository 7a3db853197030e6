package com.netflix.cryptexclient.keys;

import com.netflix.cryptexclient.core.KeyDefinition;

/**
 * A helper class responsible for decrypting and encrypting keys.
 * 
 */
public interface ICryptexKeyCipher {

    /**
     * Encrypt a cryptograph key.
     * 
     * @param keyDef a cryptographic key.
     * 
     * @return an encrypted key.
     * 
     * @throws KeyCipherException if operation fails
     */
    public byte[] encrypt(KeyDefinition keyDef) throws KeyCipherException;

    /**
     * Decrypt a cryptographic key.
     * 
     * @param cipher an encrypted cryptographic key.
     * 
     * @return a cryptographic key.
     * 
     * @throws KeyCipherException if operation fails
     */
    public KeyDefinition decrypt(byte[] cipher) throws KeyCipherException;

}
