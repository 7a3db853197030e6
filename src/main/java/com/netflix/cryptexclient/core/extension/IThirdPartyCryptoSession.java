package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.core.KeyDefinition;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * One connection to a third-party key provider. Private and secret key lookups may be served from
 * the session manager's stub cache. The getNextRandomBlocks bound of 67108863 is
 * ThirdPartyCipherConfiguration.MAX_SEED_COUNT.
 */
public interface IThirdPartyCryptoSession {

    /**
     * Generate a byte[][] of securely generated psuedorandom blocks.
     * @param count Number of the blocks to return
     * @throws IllegalArgumentException if count is greater than 67108863
     * @return A byte[][] of the number and size of blocks requested. 
     */
    byte[][] getNextRandomBlocks(int count);

    /**
     * Returns the name of the provider to be passed to {@link javax.crypto.Cipher#getInstance(String, String)} 
     * @return the name of the provider
     */
    String getProviderName();

    PrivateKey getPrivateKey(KeyDefinition keyInfo);

    PublicKey getPublicKey(KeyDefinition keyInfo);

    String toString();

    SecretKey getSecretKey(String keyName);
    
    ThirdPartyProviderEnum getProvider();

    /**
     * Drops this session's cached key stubs. closeConnection releases the session through the
     * manager instead.
     */
    void clearKeyStubCache();

    void closeConnection();
}
