/*
 * Declares symmetric encrypt and decrypt operations, each in a form with an explicit
 * IvParameterSpec and a form without one, plus message digest generation. Failures surface as the
 * client's checked cipher, key and ciphertext exceptions.
 */
package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.InvalidEncryptionKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public interface ICryptographyService {

    /**
     * The PKCS5 override in this package overrides only this four-argument form, not the
     * three-argument one.
     */
    byte[] encrypt(CipherSpec cipherSpec, SecretKey symmetricKey, IvParameterSpec initializationVector, byte[] plainTextBytes)
        throws CipherSpecException, InvalidEncryptionKeyException;

    byte[] encrypt(CipherSpec cipherSpec, SecretKey symmetricKey, byte[] plainTextBytes) throws CipherSpecException,
        InvalidEncryptionKeyException;

    byte[] decrypt(CipherSpec cipherSpec, SecretKey symmetricKey, IvParameterSpec initializationVector, byte[] encryptedDataStream)
        throws CipherSpecException, InvalidCipherTextException, InvalidEncryptionKeyException;

    byte[] decrypt(CipherSpec cipherSpec, SecretKey symmetricKey, byte[] encryptedDataStream) throws CipherSpecException,
        InvalidCipherTextException, InvalidEncryptionKeyException;

    /**
     * The digest algorithm comes as a plain String rather than a CipherSpec, yet a bad one is
     * still reported as CipherSpecException.
     */
    byte[] generateMessageDigest(String digestTransform, byte[] dataStream) throws CipherSpecException;

}
