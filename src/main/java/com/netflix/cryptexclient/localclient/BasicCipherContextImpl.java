/*
 * Decrypts Cryptex cipher text locally and refuses every form of encryption. Base64 string
 * overloads check and decode their input, then funnel into decrypt(byte[], user, password). That
 * method parses the envelope, looks up the key by the envelope's key id, and decrypts the payload
 * through getDecryptedPayload. It then lets the envelope version's payload strategy turn the
 * result into plain bytes. The key manager and access control enforcer are process-wide singletons
 * taken in the constructor, while thirdPartyOverride is per-instance state read on every
 * decryption that needs a key.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherContextOption;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.CryptographyException;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.ILocalDecryptionContextSPI;
import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.UnsupportedKeySetException;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelopeInfo;
import com.netflix.cryptexclient.common.envelope.InvalidEnvelopeException;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.IAccessControlEnforcer;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.extension.ThirdPartyProviderEnum;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;

/**
 * BasicCipherContext implementation that provides decryption support only.
 */
public class BasicCipherContextImpl implements ICipherContext, ILocalDecryptionContextSPI {

    private static final ILog logger = LogManager.getLogger(BasicCipherContextImpl.class);
    /**
     * Evaluated once when the class loads, so a later change to the log level does not switch
     * these debug messages on or off.
     */
    private static final boolean debug = logger.isDebugEnabled();

    /**
     * Stays null until setThirdPartyOverride is called; it is passed unchanged to
     * CryptoConfigurations.getCipherConfiguration for each decryption that is not a null cipher.
     */
    private ThirdPartyProviderEnum thirdPartyOverride;
    private IKeyManager keyManager;
    private IAccessControlEnforcer accessControlEnforcer;
    /**
     * Starts as an option built with no settings, and setOption replaces it outright, including
     * with null.
     */
    private CipherContextOption option = CipherContextOption.newBuilder().build();

    public BasicCipherContextImpl() {
        // Both collaborators are singletons, so every instance of this class shares the same key
        // registry and access rules.
        this.keyManager = InMemoryKeyManagerImpl.getInstance();
        this.accessControlEnforcer = AccessControlEnforcerImpl.getInstance();
    }

    @Override
    public byte[] decrypt(byte[] cipherBytes) throws InsufficientPrivilegeException, InvalidCipherTextException {
        // Passes no user or password; those two values only reach the crypto configuration and the
        // error message.
        return decrypt(cipherBytes, null, null);
    }

    public void setThirdPartyOverride(ThirdPartyProviderEnum thirdPartyOverride) {
        this.thirdPartyOverride = thirdPartyOverride;
    }

    public ThirdPartyProviderEnum getThirdPartyOverride() {
        return thirdPartyOverride;
    }

    @Override
    public void setOption(CipherContextOption option) {
        this.option = option;
    }

    @Override
    public CipherContextOption getOption() {
        return this.option;
    }

    @Override
    public byte[] decrypt(byte[] cipherBytes, String user, String password) throws InsufficientPrivilegeException, InvalidCipherTextException {
        if(debug) {
        	logger.debug("performing decryption...");
        }

        // An empty array is rejected as well as null, and both cases raise NullPointerException.
        if (cipherBytes == null || cipherBytes.length == 0) {
            throw new NullPointerException("Argument cipherBytes can't be null");
        }


        // getCipherSpec returns null in this class, so the environment check only runs in a
        // subclass that overrides it.
        if(getCipherSpec() != null) {
            accessControlEnforcer.verifyCipherSpecWithEnvironment(getCipherSpec());
        }

        EncryptionEnvelopeInfo encryptionEnvObj = null;
        // Decoding happens before the try block, so its failures escape without passing through
        // the exception translation below.
        encryptionEnvObj = EncryptionEnvelope.decode(cipherBytes, CipherSpecManager.getInstance());
        if(debug) {
        	logger.debug("encryptionEnvObj: " + encryptionEnvObj);
        }

        KeyDefinition keyInfo = null;
        try {
            //Prepare keyInfo
            keyInfo = keyManager.getKeyInfoByKeyId(encryptionEnvObj.getKeyIdAsInt());

            // A key id with no registered key, for example 42, fails here before any cipher or
            // configuration work is done.
            if(keyInfo == null) {
                throw new UnsupportedKeySetException(String.format("Can't find the key with id %d", encryptionEnvObj.getKeyIdAsInt()));
            }

            // Yields the raw decrypted payload, which may still carry envelope-specific framing.
            byte[] decryptedPayload = getDecryptedPayload(keyInfo, encryptionEnvObj, user, password);

            // The envelope version chosen at encryption time decides how the decrypted payload
            // becomes plain bytes; the full envelope info is passed along so the strategy can read
            // header fields.
            EncryptionEnvelope encryptionEnvelope = EncryptionEnvelope.getEncryptionEnvelope(encryptionEnvObj.getVersion());
            if (encryptionEnvelope == null) {
                throw new IllegalArgumentException("Unable to find EncryptionEnvelope for version: " + encryptionEnvObj.getVersion().toInt());
            }
            return encryptionEnvelope.getPayloadStrategy().getPlainBytes(decryptedPayload, encryptionEnvObj);

        } catch (CryptographyException e) {
            // Any CryptographyException raised inside the try is reported as bad cipher text, and
            // the original is kept as the cause.
            throw new InvalidCipherTextException(e.getMessage(), e);
        } catch (ThirdPartyCryptoException e) {
            // A failure from the third-party provider is reported as a privilege problem; the
            // message names the key and the user but not the password.
            throw new InsufficientPrivilegeException(String.format("Failed to get hw session for the key %s and user %s", keyInfo, user), e);
        }
    }

    @Override
    public byte[] decryptToByteArray(String b64CipherText) throws InsufficientPrivilegeException, InvalidCipherTextException {

        // StringUtils.isEmpty treats both null and "" as missing.
        if (StringUtils.isEmpty(b64CipherText))
            throw new NullPointerException("Argument b64CipherText can't be null");

        // The decoder signals malformed Base64 by returning null rather than throwing, which is
        // why the result is checked.
        byte[] cipherBytes = CryptexB64.decodeToByteArray(b64CipherText);
        if (cipherBytes == null)
            throw new InvalidCipherTextException("cipher text '" + b64CipherText + "' was not properly B64 encoded.");

        // Goes through the no-credential byte overload.
        return decrypt(cipherBytes);
    }

    @Override
    public String decrypt(String b64CipherText) throws InsufficientPrivilegeException, InvalidCipherTextException {
        try {
            // UTF-8 is a charset every Java runtime must support, so the checked exception is
            // wrapped as an unchecked one.
            return decrypt(b64CipherText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //In theory, it should never happen
            throw new GeneralCryptexException("Got unexpected UnsupportedEncodingException with char set: UTF-8", e);
        }
    }


    /**
     * Decrypt a cipher text and return a string
     * @param b64CipherText - Input cipher text in B64 string
     * @param charSetName - char set
     * @return Clear text message in string
     * @throws InsufficientPrivilegeException - Some errors happen from Cryptex-Client or the server
     * @throws InvalidCipherTextException - Invalid cipher text
     * @throws UnsupportedEncodingException
     */
    public String decrypt(String b64CipherText, String charSetName, String user, String password) throws InsufficientPrivilegeException, InvalidCipherTextException, UnsupportedEncodingException {
        // Unlike the byte overload, this validates the text and the charset name before any
        // decoding or key lookup.
        if (StringUtils.isEmpty(b64CipherText))
            throw new NullPointerException("Argument b64CipherText can't be null");

        if (StringUtils.isEmpty(charSetName))
            throw new NullPointerException("Argument charSet can't be null");

        byte[] cipherBytes = CryptexB64.decodeToByteArray(b64CipherText);
        if (cipherBytes == null)
            throw new InvalidCipherTextException("cipher text '" + b64CipherText + "' was not properly B64 encoded.");

        byte[] plainBytes = decrypt(cipherBytes, user, password);
        try {
            // The plain bytes are interpreted with the caller's charset; an unknown name is logged
            // with JVM vendor, version and OS, then rethrown unchanged.
            return new String(plainBytes, charSetName);
        } catch (UnsupportedEncodingException e) {
            //If we can't decode the string using the charSet, log some info about the running JVM
            logger.error("Char set: '" + charSetName + "' is not supported by your running JVM - " +
                    System.getProperty("java.vendor") + " - " +
                    System.getProperty("java.version") + " - " +
                    System.getProperty("os.name"));

            throw e;
        }

    }

    @Override
    public EncryptionEnvelopeProperty getEncryptionEnvelope(String b64CipherText) throws InvalidCipherTextException {
        // Reads envelope metadata only: nothing is decrypted and no access check runs.
        if (StringUtils.isEmpty(b64CipherText)) {
            throw new NullPointerException("Either cipherText or cipherBytes must be specified");
        }
        byte[] cipherBytes = CryptexB64.decodeToByteArray(b64CipherText);
        if (cipherBytes == null)
            throw new InvalidCipherTextException("cipher text '" + b64CipherText + "' was not properly B64 encoded.");

        return getEncryptionEnvelope(cipherBytes);
    }

    @Override
    public EncryptionEnvelopeProperty getEncryptionEnvelope(byte[] cipherBytes) throws InvalidCipherTextException {
        try {
            // Fills a Properties with string values under the keys version, keyId, keySetName,
            // keyVersion and cipherSpecName; a version of 2 becomes "2".
            EncryptionEnvelopeInfo envInfo = EncryptionEnvelope.decode(cipherBytes, CipherSpecManager.getInstance());
            Properties encryptionEvelopeResp = new Properties();
            encryptionEvelopeResp.put("version", Integer.valueOf(envInfo.getVersionAsShort()).toString());
            KeyDefinition keyInfo = keyManager.getKeyInfoByKeyId(envInfo.getKeyIdAsInt());
            encryptionEvelopeResp.put("keyId", Integer.toString(envInfo.getKeyIdAsInt()));
            // keyId is already stored, but the properties are discarded when this throws, so the
            // order of put and check has no visible effect.
            if(keyInfo == null) {
                throw new GeneralCryptexException("Unknown key id : " + envInfo.getKeyIdAsInt());
            }
            encryptionEvelopeResp.put("keySetName", keyInfo.getKeySetName());
            encryptionEvelopeResp.put("keyVersion", Integer.toString(envInfo.getKeyVersionAsInt()));

            // The cipher spec comes from the id in the envelope header, not from the key
            // definition.
            CipherSpec cipherSpec = CipherSpecManager.getInstance().getCipherSpec(envInfo.getCipherSpecIdAsInt());

            // Unknown key ids and cipher spec ids raise GeneralCryptexException, while only an
            // unparseable envelope becomes InvalidCipherTextException.
            if(cipherSpec == null) {
                throw new GeneralCryptexException("Unknown cipher spec id: " + envInfo.getCipherSpecIdAsInt());
            }

            encryptionEvelopeResp.put("cipherSpecName", cipherSpec.getCipherSpecName());

            return new EncryptionEnvelopeProperty(encryptionEvelopeResp);

        } catch(InvalidEnvelopeException e) {
            throw new InvalidCipherTextException("Unable to parse cipher text to an envelope: " + e.getMessage(), e);
        }
    }

    /**
     * Returns its input unchanged, so "abc" digests to "abc".
     */
    public String createDigest(String data) {
        //A basic cipher context instance can't provide an implementation for digest
        //But we want to keep it workable
        return data;
    }

    /**
     * Each encrypt overload throws UnsupportedOperationException naming the runtime class, so
     * subclasses show their own name.
     */
    @Override
    public byte[] encrypt(byte[] bytes) throws InsufficientPrivilegeException, CipherSpecException {
        throw new UnsupportedOperationException("This instance of ICipherContext " + this.getClass().getName() + " doesn't support encryption");
    }

    @Override
    public String encrypt(String plainText) throws InsufficientPrivilegeException, CipherSpecException {
        throw new UnsupportedOperationException("This instance of ICipherContext " + this.getClass().getName() + " doesn't support encryption");
    }

    @Override
    public String encrypt(String plainText, boolean webFriendly) throws InsufficientPrivilegeException, CipherSpecException {
        throw new UnsupportedOperationException("This instance of ICipherContext " + this.getClass().getName() + " doesn't support encryption");
    }

    @Override
    public String encrypt(String plainText, String charSet, boolean webFriendly) throws InsufficientPrivilegeException, UnsupportedEncodingException, CipherSpecException {
        throw new UnsupportedOperationException("This instance of ICipherContext " + this.getClass().getName() + " doesn't support encryption");
    }

    @Override
    public String encrypt(String plainText, String charSet) throws InsufficientPrivilegeException, UnsupportedEncodingException, CipherSpecException {
        throw new UnsupportedOperationException("This instance of ICipherContext " + this.getClass().getName() + " doesn't support encryption");
    }

    @Override
    public CipherSpec getCipherSpec() {
        // Returning null is what turns off the environment verification at the start of decrypt.
        return null;
    }



    @Override
    public KeySet getKeySet() {
        // No key set is bound to this context; keys are resolved per message from the envelope's
        // key id.
        return null;
    }


    protected IAccessControlEnforcer getAccessControlEnforcer() {
        return accessControlEnforcer;
    }

    /**
     * The cipher spec is resolved from the envelope's cipher spec id, and IV presence must agree
     * with it in both directions. A spec needing an IV with none in the envelope, or one without
     * IV needs that still carries an IV, raises IllegalStateException. The null cipher returns the
     * stored payload untouched. Every other spec builds a crypto configuration from the key,
     * credentials and override, and decrypts with that configuration's secret key.
     */
    public byte[] getDecryptedPayload(KeyDefinition keyInfo, EncryptionEnvelopeInfo encryptionEnvObj, String user, String password) throws ThirdPartyCryptoException {

        // get cipher spec for the key
        CipherSpec prevCipherSpec = CipherSpecManager.getInstance().getCipherSpec(encryptionEnvObj.getCipherSpecIdAsInt());

        if (prevCipherSpec.isIvRequired() && encryptionEnvObj.getInitialVector() == null) {
            throw new IllegalStateException("The cipher spec. with id : " + encryptionEnvObj.getCipherSpecId() + " requires IV, but encryptionEnvObj doesn't have iv spec");
        }

        if (!prevCipherSpec.isIvRequired() && encryptionEnvObj.getInitialVector() != null) {
            throw new IllegalStateException("The cipher spec. with id : " + encryptionEnvObj.getCipherSpecId() + " doesn't require IV, but encryptionEnvObj has iv spec");
        }

        if(debug) {
        	logger.debug("prevCipherSpec: " + prevCipherSpec);
        }
        // Compared by identity, so only the shared NULL_CIPHER instance takes this branch; no key
        // or configuration is touched.
        if(CipherSpec.NULL_CIPHER == prevCipherSpec) {

            return encryptionEnvObj.getEncryptedPayload();

        } else {
	        IvParameterSpec ivSpec = null;

	        if(prevCipherSpec.isIvRequired()) {
	            // Only created when the spec needs one; otherwise null is passed to the
	            // cryptography service.
	            ivSpec = new IvParameterSpec(encryptionEnvObj.getInitialVector());
	        }


            // A fresh configuration is built on every call from the key, credentials and current
            // thirdPartyOverride, so a change to the override applies to the next decryption.
            ICryptoConfiguration config = CryptoConfigurations.getCipherConfiguration(keyInfo, user, password, thirdPartyOverride);
            return CryptographyServiceImpl.getInstance(config).decrypt(prevCipherSpec, config.getSecretKey(keyInfo), ivSpec, encryptionEnvObj.getEncryptedPayload());
        }
    }

    @Override
    public ICryptoCipherSupport getCryptoSupport() {
        // No cipher support object is offered; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException(this.getClass() + " doesn't provide crypto support.");
    }

    @Override
    public String decrypt(String b64CipherText, String charSet) throws InsufficientPrivilegeException, InvalidCipherTextException, UnsupportedEncodingException {
        // Supplies no user or password, like the other credential-free overloads.
        return decrypt(b64CipherText, charSet, null, null);
    }
}
