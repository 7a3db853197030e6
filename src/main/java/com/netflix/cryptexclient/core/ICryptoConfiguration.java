package com.netflix.cryptexclient.core;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 *         Provides services to configure key stubs and key ids in the cryptographic library.
 */
public interface ICryptoConfiguration {
    /**
     * Retrieve a cipher for the given algorithm
     */
    Cipher getCipher(String algorithmName);

    /**
     * Retrieve Secret Key by its definition
     */
    SecretKey getSecretKey(KeyDefinition keyDef);

    /**
     * Retrieve signing algorithm/signature
     */
    Signature getSignature(String algorithmName);

    /**
     * Retrieve Private Key by its definition
     */
    PrivateKey getPrivateKey(KeyDefinition keyDef);

    /**
     * Clear cached keystubs (if any).
     */
    void clearKeyStubCache();

    /**
     * Closes connection used by this instance.
     */
    public void closeConnection();

    /**
     * Provider name
     */
    String getProviderName();

    /**
     * Signature provider name
     */
    String getSignatureProviderName();
}
