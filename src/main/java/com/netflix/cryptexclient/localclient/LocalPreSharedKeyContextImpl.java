/*
 * Decrypts two pre-shared keys, an encryption key (Kpe) and a MAC key (Kph), each given as base64
 * ciphertext, with a named hardware key, and exposes them as KeyDefinitions with key id and
 * version -1 and Low sensitivity. The constructor stores the hardware key name and both
 * ciphertexts, then calls computeEncryptionKey and computeMacKey in that order. Both read those
 * fields, so the fields must be set first, and any decryption failure aborts construction. Each
 * compute method goes through decryptKeyWithRetry, which repeats decryptKey as a dynamic property
 * allows, and the results are cached in final fields for the getters.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptographyService;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.core.extension.ThirdPartyCipherConfiguration;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.AuthorizationCounter;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.RetryCounterCluster;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import javax.crypto.SecretKey;

/**
 * Client context whose encryption and MAC keys are pre-shared keys (Kpe and Kph), stored encrypted and
 * decrypted with a hardware key. The resulting key definitions use key id and key version -1.
 */
public class LocalPreSharedKeyContextImpl extends AbstractClientCryptoContextImpl {

    private static final ILog logger = LogManager.getLogger(LocalPreSharedKeyContextImpl.class);
    /**
     * Read on every failed attempt, so a change applies without a restart; with the default 1 a
     * key gets attempts 0 and 1, two in total.
     */
    private static final FastProperty.IntProperty PSK_RETRIES = new FastProperty.IntProperty("netflix.cryptexclient.psk.retries", 1);
    /**
     * Failure counts per attempt index, shared by all instances of this class.
     */
    private static final RetryCounterCluster PSK_RETRY_COUNTER = new RetryCounterCluster(LocalPreSharedKeyContextImpl.class.getSimpleName());

    protected final String hardwareKeyName;
    private final String b64EncryptedKpe;
    private final String b64EncryptedKph;
    private final KeyDefinition encryptionKey;
    private final KeyDefinition macKey;

    /**
     * The compute methods may be overridden; they run here, from this constructor, before any
     * subclass constructor body.
     */
    public LocalPreSharedKeyContextImpl(String hwKeyName, CipherSpec cipherSpec, String b64Kpe, MacSpec macSpec, String b64Kph, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
        super(cipherSpec, macSpec, envelopeVersion, hwUser, hwPassword);
        this.hardwareKeyName = hwKeyName;
        this.b64EncryptedKpe = b64Kpe;
        this.b64EncryptedKph = b64Kph;
        this.encryptionKey = computeEncryptionKey();
        this.macKey = computeMacKey();

        if (logger.isDebugEnabled())
            logger.debug(String.format("Created preshared key context with hw key name %s, encrypted kpe %s, and encrypted kph %s, cipherSpec %s and macSpec %s", hwKeyName, b64EncryptedKpe, b64EncryptedKph, cipherSpec.toString(), macSpec.toString()));

    }

    /**
     * Summary of hardware key name, cipher spec and envelope version, added to the error messages
     * of both compute methods.
     */
    private String getConfiguration() {
        return String.format("{hwKeyName:'%s', cipherSpecName:'%s', envelopeVersion:'%s'}", getHwKeyName(), getCipherSpec().name(), getEnvelopeVersion());
    }

    /**
     * Unlike the encryption key, the decrypted Kph gets no length check. Any failure, including a
     * decryption error after all retries, is counted as a HIGH_SENSITIVITY authorization failure,
     * logged, and rethrown as MAC_KEY_DECRYPTION_ERROR naming the ciphertext and the context
     * configuration.
     */
    protected KeyDefinition computeMacKey() throws CryptexClientException {

        try {

            byte[] kph = decryptKeyWithRetry(b64EncryptedKph, 0);
            return KeyDefinition.newBuilder()
                    .setKeyId(-1)
                    .setKeySetName("kph_" + this.hardwareKeyName)
                    .setKeyType(KeyType.MAC_KEY)
                    .setKeyValue(CryptexB64.encode(kph))
                    .setKeyVersion(-1)
                    .setSensitivity(KeySensitivity.Low)
                    .build();
        } catch (Exception e) {

            AuthorizationCounter.HIGH_SENSITIVITY.incrementFailure();
            logger.errorf("Error in local Preshared Key Hash Key Computation [%s:%s]", new Object[]{e.getClass().toString(), e.getMessage()});

            throw new CryptexClientException(CryptexClientErrorType.MAC_KEY_DECRYPTION_ERROR,
                    String.format("Can't decrypt the encrypted key %s as a Kph: %s. Context configuration: %s", this.b64EncryptedKph, e.getMessage(), getConfiguration()), e);
        }
    }

    /**
     * simplest implementation of the implementation of the encryption keys, simply decrypt using the hardware etc.
     *
     * @return KeyDefinition
     */
    protected KeyDefinition computeEncryptionKey() throws CryptexClientException {

        try {
            byte[] kpe = decryptKeyWithRetry(b64EncryptedKpe, 0);

            // NULL_CIPHER skips the length check, so any decrypted length is accepted for it.
            if (this.getCipherSpec() != CipherSpec.NULL_CIPHER) {

                // The byte length is compared directly with getKeySize(); e.g. a spec reporting 16
                // and a 32-byte kpe fails. This exception is thrown inside the try, so the catch
                // below rewraps it and keeps its message inside the outer one.
                if (kpe.length != this.getCipherSpec().getKeySize())
                    throw new CryptexClientException(CryptexClientErrorType.ENCRYPTION_KEY_DECRYPTION_ERROR, String.format("The key length is %d, which different from the require key length %d", kpe.length, this.getCipherSpec().getKeySize()));
            }
            return KeyDefinition.newBuilder()
                    .setKeyId(-1)
                    .setKeySetName("kpe_" + this.hardwareKeyName)
                    .setKeyType(KeyType.ENCRYPTION_KEY)
                    .setKeyValue(CryptexB64.encode(kpe))
                    .setKeyVersion(-1)
                    .setSensitivity(KeySensitivity.Low)
                    .build();

        } catch (Exception e) {
            // Counted, logged and rethrown the same way as in computeMacKey, but as
            // ENCRYPTION_KEY_DECRYPTION_ERROR.
            AuthorizationCounter.HIGH_SENSITIVITY.incrementFailure();
            logger.errorf("Error in local Preshared Key Encryption Key Computation [%s:%s]", new Object[]{e.getClass().toString(), e.getMessage()});

            if (logger.isDebugEnabled())
                e.printStackTrace();

            throw new CryptexClientException(CryptexClientErrorType.ENCRYPTION_KEY_DECRYPTION_ERROR,
                    String.format("Can't decrypt the encrypted key %s as a Kpe: %s. Context configuration: %s", this.b64EncryptedKpe, e.getMessage(), getConfiguration()), e);
        }

    }

    @Override
    public KeyDefinition getEncryptionKey() {
        return this.encryptionKey;
    }

    @Override
    public KeyDefinition getMacKey() {
        return this.macKey;
    }

    /**
     * One decryption attempt: builds the hardware configuration from the credentials held by the
     * base class, gets the cryptography service for it, looks up the secret key by hardwareKeyName
     * and decrypts the base64-decoded ciphertext.
     */
    @SuppressWarnings("all")
    private byte[] decryptKey(String b64EncryptedKey) throws ThirdPartyCryptoException {
        ThirdPartyCipherConfiguration hardwareConfig = CryptoConfigurations.getThirdPartyCipherConfiguration(hwUser, hwPassword, null);
        ICryptographyService hw = CryptographyServiceImpl.getInstance(hardwareConfig);
        SecretKey key = hardwareConfig.getSecretKey(this.hardwareKeyName);
        // The wrapped keys are always decrypted with AES-128 ECB PKCS5, whatever the context's own
        // cipherSpec is.
        CipherSpec cipherSpec = CipherSpec.AES_128_ECB_PKCS5;

        if (logger.isDebugEnabled())
            logger.debug(String.format("Cipher spec used to decrypt key %s is %s with transformation string %s", b64EncryptedKey, cipherSpec.toString(), cipherSpec.toTransformationString()));

        return hw.decrypt(cipherSpec, key, CryptexB64.decodeToByteArray(b64EncryptedKey));
    }

    /**
     * Recursive retry: attempt starts at 0 and each failure recurses with attempt + 1 while
     * attempt < PSK_RETRIES, so retries + 1 attempts are made in all (a property of 0 gives one
     * attempt). Throwable is caught, so Errors are retried too; the last failure is wrapped in
     * ThirdPartyCryptoException with the original as cause.
     */
    private byte[] decryptKeyWithRetry(String b64EncryptedKey, int attempt) throws ThirdPartyCryptoException {
        logger.debugf("psk attempt %d", attempt);
        try {
            return decryptKey(b64EncryptedKey);
        } catch (Throwable t) {
            // Counted on every failure, including the last one that is rethrown.
            PSK_RETRY_COUNTER.incrementFailureRetryCount(attempt);
            if (attempt < PSK_RETRIES.get()) {
                logger.warnf("Exception while decrypting psk key, exception cause [%s] msg: %s", t.getClass().getName(), t.getMessage());
                logger.warnf("Attempt %d failure, retrying per PSK policy", attempt);
                logger.debug(t);
                return decryptKeyWithRetry(b64EncryptedKey, attempt + 1);
            } else {
                logger.debug(t);
                logger.warnf("Attempt %d failure means all attempts exceeded, rethrowing error", attempt);
                throw new ThirdPartyCryptoException("Exception in key decryption with third party crypto", t);
            }
        }
    }

    public String getHwKeyName() {
        return hardwareKeyName;
    }

    /**
     * A pre-shared key context has no ticket; both ticket methods always throw
     * UnsupportedOperationException.
     */
    @Override
    public byte[] getCacheableTicket() {
        throw new UnsupportedOperationException("Local PSK does not support ticketing");
    }

    @Override
    public boolean setCacheableTicket(byte[] ticket) {
        throw new UnsupportedOperationException("Local PSK does not support ticketing");
    }
}
