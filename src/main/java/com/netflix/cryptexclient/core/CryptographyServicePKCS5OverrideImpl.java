/*
 * Swaps any cipher spec that has an unpadded equivalent for that equivalent and does the PKCS5
 * padding itself around the parent service. Encrypt pads the plain bytes with PKCS5PadUtil before
 * calling the parent. Decrypt calls the parent first, then strips the padding. Specs whose
 * getUnpaddedEquivalent returns null go to the parent unchanged.
 */
package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.crypto.common.util.PKCS5PadUtil;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * CryptographyServiceImpl child which replaces cipher specs that have an unpadded equivalent
 * with that equivalent, applying and removing the PKCS5 padding itself.
 */
public class CryptographyServicePKCS5OverrideImpl extends CryptographyServiceImpl {
    private static final ILog logger = LogManager.getLogger(CryptographyServicePKCS5OverrideImpl.class);

    public CryptographyServicePKCS5OverrideImpl(ICryptoConfiguration config) {
        super(config);
    }

    @Override
    public byte[] encrypt(CipherSpec transformation, SecretKey key, IvParameterSpec ivSpec, byte[] plainBytes) {
        CipherSpec newTransformation = transformation.getUnpaddedEquivalent();
        // A null equivalent means no swap, so the call is delegated with the original arguments.
        if (newTransformation == null) {
            return super.encrypt(transformation, key, ivSpec, plainBytes);
        }
        logger.debugf("Replacing old encrypt transform [%s] with [%s]", transformation, newTransformation);
        // Padding uses the replacement spec's block size, because that spec is the one the parent
        // runs the cipher with.
        byte[] newPlainBytes = PKCS5PadUtil.pad(plainBytes, newTransformation.getBlockSize());
        return super.encrypt(newTransformation, key, ivSpec, newPlainBytes);
    }

    @Override
    public byte[] decrypt(CipherSpec transformation, SecretKey key, IvParameterSpec ivSpec, byte[] cipherBytes) {
        CipherSpec newTransformation = transformation.getUnpaddedEquivalent();
        if (newTransformation == null) {
            return super.decrypt(transformation, key, ivSpec, cipherBytes);
        }
        logger.debugf("Replacing old decrypt transform [%s] with [%s]", transformation, newTransformation);
        // Decrypting under the unpadded spec leaves the padding on the bytes, so unpad must run
        // after this call, in reverse of encrypt.
        byte[] plainStillPadded = super.decrypt(newTransformation, key, ivSpec, cipherBytes);
        return PKCS5PadUtil.unpad(plainStillPadded);
    }
}
