/*
 * Wraps an Ingrian NAESession as an IThirdPartyCryptoSession. Private and secret keys are fetched
 * from the session and cached as stubs in the shared ThirdPartyCryptoSessionManager, keyed by this
 * session and the key name. On a cache hit the stub is probed with getAlgorithm. A
 * RuntimeException from that probe clears that key type's cache for this session, and the key is
 * fetched again. Public keys skip the cache, random blocks come from NAESecureRandom, and closing
 * is handed to the manager.
 */
package com.netflix.cryptexclient.core.extension;

import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPublicKey;
import com.ingrian.security.nae.NAESecureRandom;
import com.ingrian.security.nae.NAESession;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.random.RandomUtils;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class IngrianCryptoSession implements IThirdPartyCryptoSession {
    private static final ILog logger = LogManager.getLogger(IngrianCryptoSession.class);
    /**
     * Read once at class load, so changing the log level later does not switch these debug
     * messages on or off.
     */
    private static final boolean debug = logger.isLevelEnabled(LogManager.Level.DEBUG);
    
    private final NAESession ingrianSession;

    private final ThirdPartyCryptoSessionManager sessionManager;
    
    public IngrianCryptoSession(NAESession session, ThirdPartyCryptoSessionManager sessionManager) {
        this.ingrianSession = session;
        this.sessionManager = sessionManager;
    }

    @Override
    public PrivateKey getPrivateKey(KeyDefinition keyInfo) {
        String keyName = keyInfo.getKeyName();
        PrivateKey cachedPriv = sessionManager.retrievePrivateKeyStub(this, keyName);
        if(cachedPriv != null) {
            try {
                // Calling getAlgorithm probes whether the cached stub still works; a stub that
                // throws here sends the method on to a fresh fetch below.
                String alg = cachedPriv.getAlgorithm();
                if(debug) {
                    logger.debugf("Cache hit for %s with alg %s", keyName, alg);
                }
                return cachedPriv;
            } catch(RuntimeException re) {
                logger.infof("Caught runtime exception using Ingrian PRIVATE key, invalidating cache");
                // Clears every cached private key of this session, not only keyName, then falls
                // through to fetch the key again and store it.
                sessionManager.clearPrivateKeyStubCache(this);
            }
        }
        PrivateKey privKey = NAEKey.getPrivateKey(keyInfo.getKeyName(), ingrianSession);
        sessionManager.storePrivateKeyStub(this, keyName, privKey);
        return privKey;
    }

    @Override
    public PublicKey getPublicKey(KeyDefinition keyInfo) {
        java.security.Key key = NAEKey.getPublicKey(keyInfo.getKeyName(), ingrianSession);
        if(key instanceof NAEPublicKey) {
            try {
                // Converts the provider's key into a JCE public key; any failure is logged and
                // yields null rather than an exception.
                return ((NAEPublicKey) key).exportJCEKey();
            } catch (Exception e) {
                logger.error(e);
                return null;
            }
        }
        return (PublicKey) key;
    }

    @Override
    public SecretKey getSecretKey(String keyName) {
        SecretKey cachedKey = sessionManager.retrieveSecretKeyStub(this, keyName);
        if(cachedKey != null) {
            try {
                String alg = cachedKey.getAlgorithm();
                if(debug) {
                    logger.debugf("Cache hit for %s with alg %s", keyName, alg);
                }
                return cachedKey;
            } catch(RuntimeException re) {
                logger.infof("Caught runtime exception using Ingrian SECRET key, invalidating cache");
                // As with private keys, the whole secret key cache for this session is dropped and
                // the key is fetched and stored again.
                sessionManager.clearSecretKeyStubCache(this);
            }
        } 
        if(debug) {
            logger.debugf("Cache miss for %s", keyName);
        }
        SecretKey key = NAEKey.getSecretKey(keyName, ingrianSession); 
        sessionManager.storeSecretKeyStub(this, keyName, key);
        return key;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IngrianCipherConfiguration [");
        builder.append("ingrianSession=");
        builder.append(this.ingrianSession);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public byte[][] getNextRandomBlocks(int count) {
        // MAX_SEED_COUNT is 67108863, so count * 32 is at most 2147483616, which stays below
        // Integer.MAX_VALUE (2147483647) and keeps the buffer size from overflowing.
        if (count > ThirdPartyCipherConfiguration.MAX_SEED_COUNT) {
            throw new IllegalArgumentException("Count of " + count + " is not supported");
        }
        // 32-byte blocks
        byte[] buff = new byte[count * 32];
        // The random bytes come from the Ingrian session rather than a local generator; segment
        // then splits the buffer into 32-byte blocks.
        new NAESecureRandom(ingrianSession).nextBytes(buff);

        return RandomUtils.segment(buff, 32);
    }

    @Override
    public String getProviderName() {
        return ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE.getProviderName();
    }
    
    @Override
    public ThirdPartyProviderEnum getProvider() {
        return ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE;
    }

    @Override
    public void clearKeyStubCache() {
        // Clears both cached key types for this session; public keys are never cached here, so
        // they need no clearing.
        sessionManager.clearSecretKeyStubCache(this);
        sessionManager.clearPrivateKeyStubCache(this);
    }

    @Override
    public void closeConnection() {
        // Releases this session through the shared manager, which tracks connections per session
        // object.
        this.sessionManager.clearConnection(this);
    }
}
