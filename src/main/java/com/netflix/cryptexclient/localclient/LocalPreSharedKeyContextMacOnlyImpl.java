/*
 * Variant of the PSK context that decrypts only the MAC key: its override leaves the encryption
 * key null, and encrypt and decrypt always throw CryptexClientException.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * PSK context that only computes the MAC key (Kph); no Kpe is decrypted, and encrypt and decrypt are not supported.
 */
public class LocalPreSharedKeyContextMacOnlyImpl extends LocalPreSharedKeyContextImpl {
    private static final ILog logger = LogManager.getLogger(LocalPreSharedKeyContextMacOnlyImpl.class);

    public LocalPreSharedKeyContextMacOnlyImpl(String hwKeyName, CipherSpec cipherSpec, String b64Kpe, MacSpec macSpec, String b64Kph, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
        super(hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion, hwUser, hwPassword);

    }

    /**
     * Runs from the superclass constructor in place of the Kpe decryption, so b64Kpe is stored but
     * never decrypted or length-checked, and getEncryptionKey returns null. The logger used here
     * is static, so it is ready even though this runs before this class's constructor body.
     */
    @Override
    protected KeyDefinition computeEncryptionKey() throws CryptexClientException {
        logger.debug("Encryption key generation is being skipped in encrypt/decryt only impl");
        return null;
    }

    @Override
    public byte[] decrypt(byte[] cipher) throws CryptexClientException {
        throw new CryptexClientException(CryptexClientErrorType.DECRYPTION_ERROR, String.format("decrypt not supported on mac only impl"));
    }

    @Override
    public byte[] encrypt(byte[] plainData) throws CryptexClientException {
        throw new CryptexClientException(CryptexClientErrorType.ENCRYPTION_ERROR, String.format("encrypt not supported on mac only impl"));
    }
}
