/*
 * Implements IThirdPartyCryptoSession over a KeyStore from the Luna side. Private and secret keys
 * are looked up by key name with a null password and cached through the shared
 * ThirdPartyCryptoSessionManager, keyed by this session. Unlike the Ingrian session, a cached stub
 * is returned without probing it. Public keys come from the certificate stored under the key name,
 * and random blocks come from the LunaRNG generator of LunaProvider. Each key lookup failure is
 * logged and rethrown as the unchecked ThirdPartyCryptoException.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.random.RandomUtils;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class LunaCryptoSession implements IThirdPartyCryptoSession {
    
    private static final ILog logger  = LogManager.getLogger(LunaCryptoSession.class);
    private static final boolean debug = logger.isLevelEnabled(LogManager.Level.DEBUG);

    private final KeyStore keyStore;

    private final ThirdPartyCryptoSessionManager sessionManager;
    
    public LunaCryptoSession(KeyStore keyStore, ThirdPartyCryptoSessionManager sessionManager) {
        this.keyStore = keyStore;
        this.sessionManager = sessionManager;
    }
    
    @Override
    public byte[][] getNextRandomBlocks(int count) {
        // The same bound as the Ingrian session: at most 67108863 blocks, or 2147483616 bytes,
        // which still fits in an int array length.
        if (count > ThirdPartyCipherConfiguration.MAX_SEED_COUNT) {
            throw new IllegalArgumentException("Count of " + count + " is not supported");
        }
        // 32-byte blocks
        byte[] buff = new byte[count * 32];

        // This default generator is always replaced on the next line or the method throws, so the
        // returned bytes never come from it.
        SecureRandom r = new SecureRandom();

        try {
            // Requires LunaProvider to be registered with the JCA; a missing algorithm or provider
            // is wrapped in the unchecked ThirdPartyCryptoException.
            r = SecureRandom.getInstance("LunaRNG", "LunaProvider");
        } catch (NoSuchAlgorithmException e) {
            throw new ThirdPartyCryptoException(e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            throw new ThirdPartyCryptoException(e.getMessage(), e);
        }

        r.nextBytes(buff);
        return RandomUtils.segment(buff, 32);
    }

    @Override
    public String getProviderName() {
        return ThirdPartyProviderEnum.SAFENET_LUNA.getProviderName();
    }

    @Override
    public PrivateKey getPrivateKey(KeyDefinition keyInfo) {
        try {
            String keyName = keyInfo.getKeyName();
            // The cache calls sit inside the try, so their failures are wrapped and logged the
            // same way as keystore failures.
            PrivateKey cachedKey = sessionManager.retrievePrivateKeyStub(this, keyName);
            if(cachedKey != null) {
                if(debug) {
                    logger.debugf("Cache hit for privateKey %s with alg %s", keyName, cachedKey.getAlgorithm());
                }
                return cachedKey;
            }
            // getKey is called with a null password; an entry of another key type under this name
            // fails the cast and is reported through the catch below.
            PrivateKey privKey = (PrivateKey) keyStore.getKey(keyInfo.getKeyName(), null);
            sessionManager.storePrivateKeyStub(this, keyName, privKey);
            return privKey;
        } catch (Exception e) {
            String error = String.format("Exception extracting private key [%s] from luna: %s", keyInfo.getKeyName(), e.getMessage());
            logger.error(error);
            throw new ThirdPartyCryptoException(error, e);
        }
    }

    @Override
    public PublicKey getPublicKey(KeyDefinition keyInfo) {
        try {
            // KeyStore.getCertificate returns null for an unknown alias, so a missing entry
            // surfaces as a NullPointerException that the catch wraps with the key name.
            return keyStore.getCertificate(keyInfo.getKeyName()).getPublicKey();
        } catch (Exception e) {
            String error = String.format("Exception extracting public key [%s] from luna: %s", keyInfo.getKeyName(), e.getMessage());
            logger.error(error);
            throw new ThirdPartyCryptoException(error, e);
        }
    }

    @Override
    public SecretKey getSecretKey(String keyName) {
        try {
            SecretKey cachedKey = sessionManager.retrieveSecretKeyStub(this, keyName);
            if(cachedKey != null) {
                if(debug) {
                    logger.debugf("Cache hit for secretKey %s with alg %s", keyName, cachedKey.getAlgorithm());
                }
                return cachedKey;
            }
            if(debug) {
                logger.debugf("Cache miss for secretKey %s", keyName);
            }
            // A non-secret entry under this name fails the cast, and the catch below turns that
            // into a ThirdPartyCryptoException.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            sessionManager.storeSecretKeyStub(this, keyName, key);
            return key;
        } catch (Exception e) {
            String error = String.format("Exception extracting secret key [%s] from luna: %s", keyName, e.getMessage());
            logger.error(error);
            throw new ThirdPartyCryptoException(error, e);
        }
    }
    
    @Override
    public ThirdPartyProviderEnum getProvider() {
        return ThirdPartyProviderEnum.SAFENET_LUNA;
    }

    @Override
    public void clearKeyStubCache() {
        // Clears both cached key types for this session; public keys are read from the keystore on
        // every call.
        sessionManager.clearSecretKeyStubCache(this);
        sessionManager.clearPrivateKeyStubCache(this);
    }

    @Override
    public void closeConnection() {
        this.sessionManager.clearConnection(this);
    }
}
