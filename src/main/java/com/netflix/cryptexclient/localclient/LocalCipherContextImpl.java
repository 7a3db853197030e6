/*
 * Encrypts and decrypts bytes and strings with a symmetric key, found by key set name and optional
 * version in the in-memory key manager. The constructor stores the key set name, cipher spec and
 * version. Unless lazy initialization is requested, it also resolves the key definition, key id
 * and concrete version at once; otherwise the first encrypt or decrypt resolves them. String
 * encryption turns text into bytes in a named charset, encrypts them and Base64-encodes the
 * result. When the option enables envelopes, encryption draws a random IV, wraps the plaintext in
 * an envelope payload, and frames the ciphertext with the key id, version, cipher spec id and IV;
 * otherwise it uses the option's IV and returns raw cipher bytes, and enveloped decryption is
 * handed to the parent class.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.ILocalEncryptionContextSPI;
import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.LocalCustomerTokenCipherSupportImpl;
import com.netflix.cryptexclient.UnsupportedKeySetException;
import com.netflix.cryptexclient.UnsupportedKeySetVersionException;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelopeInfo;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.ICryptographyService;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;

public class LocalCipherContextImpl extends BasicCipherContextImpl implements
        ILocalEncryptionContextSPI {
    
    private static final ILog logger = LogManager.getLogger(LocalCipherContextImpl.class);
    /**
     * Both log levels are read once when the class loads, so changing the logger level at runtime
     * does not change which debug or info messages are built here.
     */
    private static final boolean debugging = logger.isDebugEnabled();
    private static final boolean info = logger.isLevelEnabled(LogManager.Level.INFO);

    /**
     * Set by init to the in-memory key manager singleton; every key lookup in this class goes
     * through it.
     */
    private IKeyManager keyManager;
    /**
     * Null until populateInfoFromKeyInfo succeeds. Volatile, as are keyId and keySetVersion, so a
     * lazily initialized context shared across threads sees values resolved by another thread.
     */
    private volatile KeyDefinition keyInfo;
    private volatile UInt16 keyId;
    /**
     * Starts as the requested version, which may be null, and is overwritten with the resolved
     * key's version, so envelopes and later lookups use a concrete number.
     */
    private volatile Integer keySetVersion;
    /**
     * One-byte identifier of the cipher spec, written into envelope headers and payloads.
     */
    private UInt8 cipherSpecId;
    private String keySetName;
    private CipherSpec cipherSpec;

    /**
     * One generator per thread, created on that thread's first get(), so envelope IVs are drawn
     * without sharing a SecureRandom between threads.
     */
    private static ThreadLocal<SecureRandom> secureRandomTL = new ThreadLocal<SecureRandom>() {
        /**
         * initialValue
         * 
         * @return SecureRandom
         */
        protected SecureRandom initialValue() {
            try {
                return SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                // If SHA1PRNG is unavailable, the first get() on a thread throws
                // IllegalStateException, which surfaces from the encrypt call that needed an IV.
                LocalCipherContextImpl.logger.error(
                        "Unable to initialize SecureRandom: " + e.getMessage(), e);
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Constructs.
     * 
     * @param keySetName
     *            keySetName NOT NULL
     * @param cipherSpec
     *            cipherSpec NOT NULL
     */
    public LocalCipherContextImpl(String keySetName, CipherSpec cipherSpec) {
        // Null version and eager init: the key is resolved now, so a missing key set throws from
        // this constructor.
        this(keySetName, cipherSpec, null, false);
    }
    
    /**
     * Constructs.
     * 
     * @param keySetName
     *            keySetName keySetName NOT NULL
     * @param cipherSpec
     *            cipherSpec NOT NULL
     * @param keyVersion
     */
    public LocalCipherContextImpl(String keySetName, CipherSpec cipherSpec, Integer keyVersion) {
        this(keySetName, cipherSpec, keyVersion, false);
    }

    /**
     * Constructs.
     * 
     * @param keySetName
     *            keySetName keySetName NOT NULL
     * @param cipherSpec
     *            cipherSpec NOT NULL
     * @param lazyInit
     *            wait until activity to init
     */
    public LocalCipherContextImpl(String keySetName, CipherSpec cipherSpec, 
                                  Integer keyVersion, boolean lazyInit) {
        // init must run first, because populateInfoFromKeyInfo reads keyManager, which init
        // assigns; init also rejects null arguments before any lookup.
        init(keySetName, cipherSpec, keyVersion);

        // Without lazyInit, a missing key or version throws UnsupportedKeySetException or
        // UnsupportedKeySetVersionException here; with lazyInit the same errors appear on first
        // encrypt or decrypt.
        if (!lazyInit) {
            populateInfoFromKeyInfo(keySetName, keyVersion);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ILocalEncryptionContextSPI#encrypt(byte[])
     */
    public byte[] encrypt(byte[] plainBytes) throws InsufficientPrivilegeException {
        // No hardware credentials are passed, so the crypto configuration lookup receives null
        // user and password.
        return encrypt(plainBytes, null, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#encrypt(java.lang.String)
     */
    public String encrypt(String plainText) throws InsufficientPrivilegeException {
        if (StringUtils.isEmpty(plainText)) {
            throw new NullPointerException("plainText argument can't be null or empty");
        }
        try {
            // UTF-8 is supported by every JVM, so the catch only converts the checked exception
            // into GeneralCryptexException.
            return encrypt(plainText, "UTF-8", false);
        } catch (UnsupportedEncodingException use) {
            logger.error("Got unexpected UnsupportedEncodingException with char set: UTF-8", use);
            throw new GeneralCryptexException("Got unexpected UnsupportedEncodingException with char set: UTF-8", use);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#encrypt(java.lang.String, boolean)
     */
    public String encrypt(String plainText, boolean webFriendly) 
            throws InsufficientPrivilegeException, CipherSpecException {
        try {
            // No empty check here; the four-argument overload rejects null or empty text.
            return encrypt(plainText, "UTF-8", webFriendly);
        } catch (UnsupportedEncodingException use) {
            logger.error("Got unexpected UnsupportedEncodingException with char set: UTF-8", use);
            throw new GeneralCryptexException("Got unexpected UnsupportedEncodingException with char set: UTF-8", use);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#encrypt(java.lang.String, java.lang.String)
     */
    public String encrypt(String plainText, String charSetName) 
                throws InsufficientPrivilegeException, UnsupportedEncodingException {
        return encrypt(plainText, charSetName, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#encrypt(java.lang.String, java.lang.String, boolean)
     */
    public String encrypt(String plainText, String charSetName, boolean webFriendly) 
                throws InsufficientPrivilegeException, UnsupportedEncodingException {
        if (StringUtils.isEmpty(plainText)) {
            throw new NullPointerException("plainText argument can't be null or empty");
        }
        if (StringUtils.isEmpty(charSetName)) {
            throw new NullPointerException("charSet argument can't be null or empty");
        }
        // Checking support before getBytes logs the JVM vendor, version and OS and fails before
        // any key lookup or encryption work.
        if (!Charset.isSupported(charSetName)) {
            logger.error("Char set: '" + charSetName + "' is not supported by your running JVM - "
                    + System.getProperty("java.vendor") + " - "
                    + System.getProperty("java.version") + " - " + System.getProperty("os.name"));
            throw new UnsupportedEncodingException("charSet " + charSetName
                    + " is not supported");
        }
        
        try {
            // For example, "héllo" in UTF-8 gives six bytes because é takes two. Those bytes are
            // encrypted, then Base64-encoded with webFriendly passed to CryptexB64.
            byte[] plainBytes = plainText.getBytes(charSetName);
            byte[] encryptedBytes = encrypt(plainBytes);
            return CryptexB64.encode(encryptedBytes, webFriendly);
        } catch (UnsupportedEncodingException uee) {
            LocalCipherContextImpl.logger.error("Char set: '"
                    + charSetName
                    + "' is not supported by your running JVM - "
                    + System.getProperty("java.vendor") + " - "
                    + System.getProperty("java.version") + " - "
                    + System.getProperty("os.name"));
            throw uee;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#getCipherSpec()
     */
    public CipherSpec getCipherSpec() {
        return cipherSpec;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#getKeySet()
     */
    public KeySet getKeySet() {
        // Rebuilt from the stored name on each call rather than kept as a field.
        return KeySet.valueOf(keySetName);
    }

    /**
     * generateIVSpec
     * 
     * @return IvParameterSpec
     */
    private IvParameterSpec generateIVSpec() {
        // Returns null when the cipher spec needs no IV.
        IvParameterSpec ivSpec = null;
        if (getCipherSpec().isIvRequired()) {
            byte[] ivBytes = new byte[getCipherSpec().getIvSize()];
            // Enveloped output carries its IV, so a fresh random IV of getIvSize() bytes is drawn
            // per call. Raw output does not store the IV, so the option's IV replaces the array,
            // keeps whatever length the option holds, and decryption must be given that same IV.
            if (getOption().isUsingEnvelope()) {
                secureRandomTL.get().nextBytes(ivBytes);
            } else {
                ivBytes = getOption().getIv();
            }
            ivSpec = new IvParameterSpec(ivBytes);
        }
        return ivSpec;
    }

    /**
     * populateInfoFromKeyInfoIfNecessary
     */
    private void populateInfoFromKeyInfoIfNecessary() {
        // Resolves when either value is missing; after one success both are set and later calls
        // skip the lookup.
        if (this.keyInfo == null || this.keySetVersion == null) {
            populateInfoFromKeyInfo(this.keySetName, this.keySetVersion);
        }
    }

    /**
     * populateInfoFromKeyInfo
     * 
     * @param keySetName
     * @param keyVersion
     */
    private void populateInfoFromKeyInfo(String keySetName, Integer keyVersion) {
        // Exact lookup for this set and version; the version may still be null when the context
        // was built without one.
        KeyDefinition resolvedKeyInfo = keyManager.getKeyInfo(KeySet.getType(), keySetName, keyVersion );
        // On a miss, the versionless lookup separates two cases: a wrong version, reported with
        // the highest available version, and a key set with no keys at all.
        if (resolvedKeyInfo == null) {
            KeyDefinition highestKey = keyManager.getKeyInfo(KeySet.getType(), keySetName );
            if(highestKey != null) {
                throw new UnsupportedKeySetVersionException(String.format("The key %s with version %s is not provided. The highest version available is %s. ", keySetName, keyVersion, highestKey.getKeyVersion()));
            } else {
                throw new UnsupportedKeySetException(
                        String.format("Either this implementation of ICipherContext doesn't support key set %s or keys were not provided. ", keySetName));
            }
        }

        // The key id goes into a 16-bit unsigned field for envelopes. The version is written back,
        // so a null requested version becomes the resolved one.
        this.keyId = new UInt16(resolvedKeyInfo.getKeyId().intValue());
        this.keySetVersion = resolvedKeyInfo.getVersion().intValue() ;
        // Published last, so a thread that sees keyInfo also sees keyId and keySetVersion.
        this.keyInfo = resolvedKeyInfo;
    }

    /**
     * init
     * 
     * @param keySetName
     * @param cipherSpec
     * @param keyVersion
     */
    private void init(String keySetName, CipherSpec cipherSpec, Integer keyVersion) {
        // Fails before any field is assigned, so a rejected context holds no partial state.
        if (keySetName == null || cipherSpec == null) {
            throw new NullPointerException("Either keySetName argument and cipherSpec argument is null");
        }
        this.keySetName = keySetName;
        this.cipherSpec = cipherSpec;
        this.keySetVersion = keyVersion;
        
        if (debugging) {
            LocalCipherContextImpl.logger.debug(String.format("keySetName: %s, cipherSpec: %s, and key version %s", keySetName, cipherSpec, keyVersion));
        }
        // All contexts share the in-memory key manager singleton; keys must be loaded there before
        // resolution or encryption.
        this.keyManager = InMemoryKeyManagerImpl.getInstance();
        this.cipherSpecId = new UInt8(cipherSpec.getCipherSpecId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#getCryptoSupport()
     */
    public ICryptoCipherSupport getCryptoSupport() {
        // A new support object per call, sharing this context and its key manager.
        return new LocalCustomerTokenCipherSupportImpl(this, keyManager);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICipherContext#encrypt(byte[], boolean, java.lang.String,
     * java.lang.String)
     */
    public String encrypt(byte[] plainBytes, boolean webFriendly, String hwUser, String hwPassword) 
                throws InsufficientPrivilegeException {
        // Rejects null or empty input before Base64 encoding; the private overload repeats the
        // check for internal callers.
        if (plainBytes == null || plainBytes.length == 0) {
            throw new NullPointerException("plainText argument can't be null or empty");
        }
        // Hardware credentials are forwarded to the crypto configuration lookup.
        byte[] encryptedBytes = encrypt(plainBytes, hwUser, hwPassword);
        return CryptexB64.encode(encryptedBytes, webFriendly);
    }

    /**
     * encrypt
     * 
     * @param plainBytes
     * @param hwUser
     * @param hwPassword
     * @return byte[]
     */
    private byte[] encrypt(byte[] plainBytes, String hwUser, String hwPassword) {
    	if (plainBytes == null || plainBytes.length == 0) {
            throw new NullPointerException("Argument plainBytes can't be null");
        }
        // The order matters: the cipher spec is checked against the environment first, then the
        // key is resolved. Both come before the IV and payload are built, because getPayload and
        // the envelope read keyId and keySetVersion.
        getAccessControlEnforcer().verifyCipherSpecWithEnvironment(getCipherSpec());        
        populateInfoFromKeyInfoIfNecessary();

        // In envelope mode the same IV goes to the cipher, the inner payload and the envelope
        // header.
        IvParameterSpec ivSpec = generateIVSpec();
        OctetString ivOctetString = null;
        byte[] ivBytes = null;
        if (ivSpec != null) {
            ivBytes = ivSpec.getIV();
            ivOctetString = new OctetString(ivSpec.getIV());
        }
        byte[] payload = getPayload(plainBytes, ivBytes);
        byte[] cipherBytes = encryptPayload(hwUser, hwPassword, ivSpec, payload);

        // Raw mode returns the cipher bytes alone; the caller must know the key set, version and
        // IV to decrypt them.
        if (!getOption().isUsingEnvelope()) {
            return cipherBytes;
        }
        // The header lets decryption recover key id, version, cipher spec and IV from the data
        // itself; ivOctetString stays null when the spec uses no IV.
        return EncryptionEnvelope.encode(this.keyId,
                                         new UInt16(this.keySetVersion),
                                         this.cipherSpecId,
                                         ivOctetString,
                                         new OctetString(cipherBytes));
    }

    /**
     * encryptPayload
     * 
     * @param hwUser
     * @param hwPassword
     * @param ivSpec
     * @param payload
     * @return byte[]
     */
    private byte[] encryptPayload(String hwUser, String hwPassword, IvParameterSpec ivSpec,
            byte[] payload) {
        // NULL_CIPHER returns the payload unchanged and only logs at info level. In envelope mode
        // that payload is the envelope payload structure; in raw mode it is the plaintext itself.
        if (CipherSpec.NULL_CIPHER == getCipherSpec()) {
            if (LocalCipherContextImpl.info) {
                LocalCipherContextImpl.logger.info(String
                        .format("Are you sure you want to do encryption with: %s?",
                                CipherSpec.NULL_CIPHER));
            }
            return payload;
        }

        // The configuration is chosen from the key definition, the credentials and the parent's
        // third-party override. It supplies both the secret key and the crypto service that runs
        // the stored cipherSpec.
        ICryptoConfiguration cipherConfig = getCryptoConfiguration(hwUser, hwPassword);
        SecretKey secretKey = cipherConfig.getSecretKey(this.keyInfo);
        ICryptographyService cryptoService = CryptographyServiceImpl.getInstance(cipherConfig);
        return cryptoService.encrypt(cipherSpec, secretKey, ivSpec, payload);
    }

    /**
     * getPayload
     * 
     * @param plainBytes
     * @param ivBytes
     * @return byte[]
     */
    private byte[] getPayload(byte[] plainBytes, byte[] ivBytes) {
        // Raw mode encrypts the plaintext bytes as they are.
        if (!getOption().isUsingEnvelope()) {
            return plainBytes;
        }
        // The current envelope version's payload strategy builds the bytes that get encrypted. It
        // embeds the same key id, version, IV and cipher spec id as the outer envelope, and the
        // last constructor argument is null.
        EncryptionEnvelope currentEncEnv = EncryptionEnvelope.getCurrentEncryptionEnvelope();
        EncryptionEnvelopeInfo encryptionEnvObj = new EncryptionEnvelopeInfo(
                                                                                                  currentEncEnv.getVersion(), 
                                                                                                  this.keyId, 
                                                                                                  new UInt16(this.keySetVersion), 
                                                                                                  ivBytes, 
                                                                                                  this.cipherSpecId, 
                                                                                                  null);
        return currentEncEnv.getPayloadStrategy().createPayload(encryptionEnvObj, plainBytes);
    }

    /**
     * getCryptoConfiguration
     * 
     * @param hwUser
     * @param hwPassword
     * @return ICryptoConfiguration
     */
    private ICryptoConfiguration getCryptoConfiguration(String hwUser, String hwPassword) {
        ICryptoConfiguration cipherConfig = null;
        try {
            cipherConfig = CryptoConfigurations.getCipherConfiguration(keyInfo,
                                                                                                    hwUser,
                                                                                                    hwPassword,
                                                                                                    getThirdPartyOverride());
        } catch (ThirdPartyCryptoException e) {
            // The ThirdPartyCryptoException is rethrown as InsufficientPrivilegeException, keeping
            // the cause and naming the key definition.
            throw new InsufficientPrivilegeException(String.format("Failed to get hw session for high sensitivity key %s: %s", keyInfo,
                    e.getMessage()), e);
        }
        return cipherConfig;
    }

    /**
     * Base64 decoding is not needed here.
     */
    @Override
    public byte[] decrypt(byte[] cipherBytes, String user, String password) 
            throws InsufficientPrivilegeException, InvalidCipherTextException {
        // Null input throws NullPointerException and empty input throws IllegalArgumentException,
        // unlike encrypt, which uses NullPointerException for both.
        if (cipherBytes == null) {
            throw new NullPointerException("The input cipherBytes can't be null for decryption. ");
        }
        if (cipherBytes.length == 0) {
            throw new IllegalArgumentException("The input cipherBytes should not be empty");
        }

        // Enveloped ciphertext carries its own key and IV metadata, so the parent class decodes
        // it; everything below is for raw ciphertext only.
        if (getOption().isUsingEnvelope()) {
            return super.decrypt(cipherBytes, user, password);
        }

        // Raw ciphertext has no metadata, so this context's key set, resolved version and the
        // option's IV must match those used to encrypt.
        populateInfoFromKeyInfoIfNecessary();
        AccessControlEnforcerImpl.getInstance().verifyCipherSpecWithEnvironment(cipherSpec);
        
        // The key definition is fetched again by the resolved version into a local that shadows
        // the field. getCryptoConfiguration still reads the keyInfo field.
        KeyDefinition keyInfo = keyManager.getKeyInfo(KeySet.getType(), keySetName, keySetVersion);
        ICryptoConfiguration cipherConfig = getCryptoConfiguration(user, password);
        SecretKey secretKey = cipherConfig.getSecretKey(keyInfo);
        ICryptographyService cryptoService = CryptographyServiceImpl.getInstance(cipherConfig);
        IvParameterSpec ivSpec = null;
        // The IV comes from the option, mirroring generateIVSpec in raw mode.
        if (cipherSpec.isIvRequired()) {
            ivSpec = new IvParameterSpec(getOption().getIv());
        }
        return cryptoService.decrypt(cipherSpec, secretKey, ivSpec, cipherBytes);
    }

}
