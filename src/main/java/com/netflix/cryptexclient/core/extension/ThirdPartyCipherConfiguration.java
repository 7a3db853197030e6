/*
 * Implements ICryptoConfiguration on top of an IThirdPartyCryptoSession. Keys, random blocks and
 * the provider name come from the session, while Cipher and Signature objects come from static
 * per-thread maps. Each thread's maps are built on first use by trying every cipher spec,
 * asymmetric algorithm and signature algorithm against every ThirdPartyProviderEnum provider, so
 * one map serves sessions of any provider. Lookups join the transformation or algorithm with the
 * session's provider name through createTPKey and throw CipherSpecException when nothing was
 * loaded for that pair. closeConnection drops this thread's cipher map and closes the session.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class ThirdPartyCipherConfiguration implements ICryptoConfiguration {

    private static final ILog logger = LogManager.getLogger(ThirdPartyCipherConfiguration.class);

    /*
     * Since the ciphers are not thread safe, do thread local caching/lazy creation. Take into
     * account all possible third party providers.
     */
    private static ThreadLocal<Map<String, Cipher>> ciphers = new ThreadLocal<Map<String, Cipher>>() {
        // Runs on a thread's first ciphers.get(); if it throws, ThreadLocal stores nothing, and
        // the next get on that thread tries again.
        protected Map<String, Cipher> initialValue() {
            Map<String, Cipher> ciphers = new HashMap<String, Cipher>(CipherSpec.values().length);
            Map<String, CipherSpecException> errors = new HashMap<String, CipherSpecException>();

            for (CipherSpec spec : CipherSpec.values()) {
                // NULL_CIPHER is skipped for every provider.
                if (CipherSpec.NULL_CIPHER == spec) {
                    continue;
                }
                String transformation = spec.toTransformationString();
                for (ThirdPartyProviderEnum nextEnum : ThirdPartyProviderEnum.values()) {
                    String provider = nextEnum.getProviderName();
                    /**
                     * Ciphers blacklisted for this provider are intentionally not loaded.
                     */
                    if (nextEnum.getSymBlacklist().contains(spec)) {
                        logger.infof("Intentionally skipping transformation %s with provider %s", transformation,
                                provider);
                        continue;
                    }
                    try {
                        // Cipher.getInstance fails here when a provider is not registered or lacks
                        // the transformation. The failure is recorded and the loop moves on, so
                        // one missing provider does not stop the others from loading.
                        ciphers.put(createTPKey(transformation, provider), Cipher.getInstance(transformation,
                                provider));
                        logger.infof("Successfully loaded transformation %s with provider %s", transformation,
                                provider);
                    } catch (Exception e) {
                        // Errors are keyed by transformation alone, so when several providers fail
                        // for the same one, only the last failure is kept for the warning log.
                        errors.put(transformation, new CipherSpecException(String.format(
                                "Failed to create a cipher for provider %s cipher spec %s with "
                                + "transformation string %s:%s", provider, spec, transformation,
                                e.getMessage()), e));
                    }
                }
            }
            //get asymmetric ciphers for all providers
            for (AsymmetricEncryptionAlg alg : AsymmetricEncryptionAlg.values()) {
                String transformation = alg.getAlgorithm();

                for (ThirdPartyProviderEnum nextEnum : ThirdPartyProviderEnum.values()) {
                    String provider = nextEnum.getProviderName();

                    // Asymmetric entries use the algorithm string as the transformation and are
                    // filtered by the separate asymmetric blacklist.
                    if (nextEnum.getAsyBlacklist().contains(alg)) {
                        logger.infof("Intentionally skipping transformation %s with provider %s", transformation,
                                provider);
                        continue;
                    }

                    try {
                        ciphers.put(createTPKey(transformation, provider), Cipher.getInstance(transformation, provider));
                        logger.infof("Successfully loaded transformation %s with provider %s", transformation,
                                provider);
                    } catch (Exception e) {
                        errors.put(transformation, new CipherSpecException(String.format(
                                "failed to create asy cipher for provider %s with %s",
                                provider, transformation), e));
                    }
                }
            }
            if (!errors.isEmpty()) {
                logger.warn("Errors when loading third-party provider cipher objects...");
                for (CipherSpecException exception : errors.values()) {
                    logger.warn(exception.toString());
                }
            }
            // Partial loading is accepted and only logged; an empty map is fatal and surfaces as a
            // CipherSpecException from ciphers.get().
            if (ciphers.isEmpty()) {
                throw new CipherSpecException("Fatal error: no ciphers loaded from third party provider");
            }

            return ciphers;
        }
    };
    /*
     * Signatures are cached per thread in the same way.
     */
    private static ThreadLocal<Map<String, Signature>> signatures = new ThreadLocal<Map<String, Signature>>() {
        // Built like the cipher map but with no blacklist, and each failure is logged at once
        // instead of being collected.
        protected Map<String, Signature> initialValue() {
            Map<String, Signature> signatures = new HashMap<String, Signature>(PKSignatureAlg.values().length);

            for (PKSignatureAlg alg : PKSignatureAlg.values()) {
                String algString = alg.getAlgorithm();
                for (ThirdPartyProviderEnum nextEnum : ThirdPartyProviderEnum.values()) {
                    String provider = nextEnum.getProviderName();
                    try {
                        signatures.put(createTPKey(algString, provider), Signature.getInstance(algString, provider));
                        logger.infof("Successfully loaded sig algorithm %s with provider %s", algString, provider);
                    } catch (Exception e) {
                        logger.warnf("Failed to create signature for algorithm [%s] with provider [%s]", algString,
                                provider);
                    }
                }
                // This check sits inside the algorithm loop: if the first algorithm loads for no
                // provider, the method throws before later algorithms are tried.
                if (signatures.isEmpty()) {
                    throw new CipherSpecException("Fatal error: no signature ciphers loaded from third party provider");
                }
            }
            return signatures;
        }
    };

    /**
     * Equals 67108863; at 32 bytes per block that is 2147483616 bytes, the largest block count
     * whose byte total still fits in an int.
     */
    public static final int MAX_SEED_COUNT = 0x00000003FFFFFF;

    /**
     * Set in the constructor; it decides which provider's map entries the lookups use and receives
     * every key, random-block and close call.
     */
    private IThirdPartyCryptoSession session;

    public ThirdPartyCipherConfiguration(IThirdPartyCryptoSession session) {
        this.session = session;
    }

    @Override
    public Cipher getCipher(String transformation) {

        // The same Cipher instance goes to every caller on this thread, so each use must init it
        // first, and it must not be passed to other threads.
        Cipher c = ciphers.get().get(createTPKey(transformation, getProviderName()));
        if (c == null) {
            throw new CipherSpecException(String.format(
                    "The transformation string %s was not found with provider %s. "
                            + "Check CipherSpec for all valid transformation strings. ",
                    transformation, getProviderName()));
        }
        return c;
    }

    @Override
    public Signature getSignature(String algorithm) {
        // Looked up with the signature provider name, which here is the same session provider name
        // that the error message prints.
        Signature s = signatures.get().get(createTPKey(algorithm, getSignatureProviderName()));
        if (s == null) {
            throw new CipherSpecException(String.format(
                    "The signature transform/algorithm string %s was not found with provider %s. "
                            + "Check PKSignatureAlg for all valid algorithm strings. ",
                    algorithm, getProviderName()));
        }
        return s;
    }

    public byte[][] getNextRandomBlocks(int count) {
        return session.getNextRandomBlocks(count);
    }

    @Override
    public String getProviderName() {
        return session.getProviderName();
    }

    @Override
    public String getSignatureProviderName() {
        return session.getProviderName();
    }

    @Override
    public PrivateKey getPrivateKey(KeyDefinition keyInfo) {
        return session.getPrivateKey(keyInfo);
    }

    public PublicKey getPublicKey(KeyDefinition keyInfo) {
        return session.getPublicKey(keyInfo);
    }

    @Override
    public SecretKey getSecretKey(KeyDefinition keyInfo) {
        // Only the key name is passed on; the other fields of the KeyDefinition are not used.
        return getSecretKey(keyInfo.getKeyName());
    }

    public SecretKey getSecretKey(String keyName) {
        return session.getSecretKey(keyName);
    }

    @Override
    public String toString() {
        return "Third Party Cipher Configuration using third party session:\n" + this.session.toString();
    }

    /*
     * Every transformation/algorithm string needs to be suffixed together with a provider name.
     * Create the key to be used for all maps given this string.
     */
    private static String createTPKey(String transformOrAlgorithm, String provider) {
        // Algorithm X with provider P becomes "X:P"; ciphers and signatures live in separate maps,
        // so equal keys in both do not clash.
        return transformOrAlgorithm + ":" + provider;
    }

    @Override
    public void clearKeyStubCache() {
        logger.infof("Clearing key stub cache on %s", session.getProviderName());
        // Clears the session's cached private and secret key stubs; the per-thread ciphers and
        // signatures stay.
        session.clearKeyStubCache();
    }

    @Override
    public void closeConnection() {
        logger.warn("Clearing all third party cipher objects on this thread.");
        // Only the calling thread's cipher map is dropped, and it is rebuilt on that thread's next
        // getCipher; other threads and this thread's signature map keep their objects.
        ciphers.remove();
        session.closeConnection();
    }
}
