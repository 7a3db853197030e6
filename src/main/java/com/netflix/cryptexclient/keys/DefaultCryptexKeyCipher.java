package com.netflix.cryptexclient.keys;

import com.netflix.cryptexclient.core.KeyDefinition;

/**
 * The default implementation of the {@link ICryptexKeyCipher} interface.
 * Its encryption and decryption methods throw {@link UnsupportedOperationException}. Subclasses could override the encryption and decryption methods to provide their own
 * encryption implementation.
 * 
 */
public class DefaultCryptexKeyCipher implements ICryptexKeyCipher {

    /**
     * Both methods always throw the unchecked UnsupportedOperationException, not
     * KeyCipherException; a subclass must override them before this cipher can be used.
     */
    @Override
    public KeyDefinition decrypt(byte[] cipher) throws KeyCipherException {
        throw new UnsupportedOperationException(String.format("%s does not support decrypting keys. ", getClass().getName()));
    }

    @Override
    public byte[] encrypt(KeyDefinition keyDef) throws KeyCipherException {
        throw new UnsupportedOperationException(String.format("%s does not support encrypting keys. ", getClass().getName()));
    }

}
