/*
 * Encrypts and decrypts KeyDefinition objects with a symmetric key, and an IV when the spec needs
 * one. Both are generated at random when the instance is built and are held only in memory.
 * encrypt passes the bytes of the definition's externalized string through the cryptography
 * service. decrypt reverses that step and rebuilds the definition from the resulting text. Because
 * the key material lives only in this object, its ciphertext can be decrypted only by the same
 * instance.
 */
package com.netflix.cryptexclient.keys;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptographyService;
import com.netflix.cryptexclient.core.KeyDefinition;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link ICryptexKeyCipher} implementation that uses an in-memory
 * random key to encrypt and decrypt keys.
 *
 * 
 */
public class InMemoryKeyScrambler implements ICryptexKeyCipher {

    private CipherSpec keyCipherSpec;
    private SecretKey aesKey;
    private IvParameterSpec iv;
    private ICryptographyService cryptoService;

    /**
     *
     * @param spec the algorithm to use. Right now we only support those
     *        provided by Cryptex (CryptographyService).
     *
     * @throws IllegalStateException if fails to create a symmetric key.
     *
     */
    public static InMemoryKeyScrambler getInstance(CipherSpec spec) {
        // The only way to create an instance. Each call generates a new random key, so two
        // instances cannot read each other's ciphertext.
        return new InMemoryKeyScrambler(CryptographyServiceImpl.getInstance(), spec);
    }

    private InMemoryKeyScrambler(ICryptographyService cryptoService, CipherSpec keyCipherSpec) {
        this.cryptoService = cryptoService;
        this.keyCipherSpec = keyCipherSpec;
        try{
            // A missing SHA1PRNG provider becomes an unchecked IllegalStateException, so
            // getInstance declares no checked exception.
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            // The key length in bytes is taken from the spec's block size, so a spec reporting 16
            // gives a 128-bit key.
            byte []keyBytes = new byte[keyCipherSpec.getBlockSize()];
            rand.nextBytes(keyBytes);
            // The key's algorithm name is the name of the spec's algorithm enum constant.
            aesKey = new SecretKeySpec(keyBytes, keyCipherSpec.getAlg().name());
            // iv is set only here, so it is null for any spec that does not require an IV.
            if (keyCipherSpec.isIvRequired()) {
                byte []ivBytes = new byte[keyCipherSpec.getIvSize()];
                rand.nextBytes(ivBytes);
                iv = new IvParameterSpec(ivBytes);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA1PRNG is not supported: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] encrypt(KeyDefinition keyDef) throws KeyCipherException {
        try {
            // getBytes uses the platform default charset, and decrypt rebuilds the string with the
            // same default charset. Any failure, including a null keyDef, is wrapped in a
            // KeyCipherException.
            return cryptoService.encrypt(keyCipherSpec, aesKey, iv, keyDef.externalize().getBytes());
        } catch (Exception e) {
            throw new KeyCipherException(String.format("Failed to encrypt the key %s: %s", keyDef, e.getMessage()), e);
        }
    }

    @Override
    public KeyDefinition decrypt(byte[] cipher) throws KeyCipherException {
        try {
            byte[] plainData = CryptographyServiceImpl.getInstance().decrypt(keyCipherSpec, aesKey, iv, cipher);
        // The decrypted text must be in the form that KeyDefinition's builder accepts. A parse
        // failure is caught below and reported as a KeyCipherException.
        return KeyDefinition.newBuilder().build(new String(plainData));
        } catch(Exception e) {
            throw new KeyCipherException(String.format("Failed to decrypt the key cipher into a valid key definition: %s ", e.getMessage()), e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("InMemoryKeyScrambler [aesKey=");
        // aesKey is always set by the constructor, so only its algorithm is shown and the key
        // material stays hidden.
        builder.append(String.format("[key = ***, algorithm = %s]", aesKey.getAlgorithm()));
        builder.append(", cryptoService=");
        builder.append(cryptoService);
        builder.append(", iv=");
        // iv stays null when the cipher spec needs none
        builder.append(iv == null ? null : "***");
        builder.append(", keyCipherSpec=");
        builder.append(keyCipherSpec);
        builder.append("]");
        return builder.toString();
    }

}
