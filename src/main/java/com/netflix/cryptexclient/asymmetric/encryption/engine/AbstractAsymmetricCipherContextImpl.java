/*
 * Holds the encrypt and decrypt logic shared by asymmetric cipher contexts. Encryption uses the
 * public key of the key set's key definition and wraps the ciphertext in an envelope that carries
 * the key ID, key version and algorithm. Decryption unwraps such an envelope, checks those three
 * fields against this context, then decrypts with the private key. The key definition is fetched
 * from the key manager on each use instead of being cached, and the shown subclasses supply
 * decrypt(byte[]) and decryptRaw(byte[]) by calling the three-argument versions here.
 */
package com.netflix.cryptexclient.asymmetric.encryption.engine;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionEnvelopeProcessorFactory;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionEnvelopeProperties;
import com.netflix.cryptexclient.asymmetric.encryption.IAsymmetricEncryptionEnvelopeProcessor;
import com.netflix.cryptexclient.asymmetric.encryption.InvalidAsymmetricEncryptionEnvelopeException;
import com.netflix.cryptexclient.core.CryptexCipherConfiguration;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.MonitorConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * The abstract class containing the common asymmetric encryption/decryption logic.
 * 
 * @see IAsymmetricCipherContext
 */
public abstract class AbstractAsymmetricCipherContextImpl implements IAsymmetricCipherContext 
{
    private static final ILog logger = LogManager.getLogger(AbstractAsymmetricCipherContextImpl.class); 

    /**
     * Envelope processor used both to build envelopes in makeEnvelope and to parse them in decrypt
     * and validateEnvelope, so both directions follow the same envelope format.
     */
    private IAsymmetricEncryptionEnvelopeProcessor aeeProcessor;
    private final IKeyManager keyManager;  //A generic key manager
    /**
     * Name passed to the key manager together with KeyType.ASYMMETRIC_KEY_PAIR on every key
     * lookup.
     */
    private final String keySetName;
    private final AsymmetricEncryptionAlg alg;

    /**
     * The constructor
     * 
     * @param keySetName the name of the key set, such as "HELLO_WORLD"
     * @param alg the asymmetric encryption algorithm such as RSA_PRIVATE_KEY_ENVELOPE
     * @param keyManager an implement of the IKeyManager interface
     */
    public AbstractAsymmetricCipherContextImpl(String keySetName, AsymmetricEncryptionAlg alg, IKeyManager keyManager)
    {
        this.aeeProcessor = AsymmetricEncryptionEnvelopeProcessorFactory.getInstance().getAsyEncryptionEnvelopeProcessor();

        // Guava throws NullPointerException on a null argument. The key set name is not resolved
        // here, so an unknown name only fails later, when getKeyDefinition is first called.
        Preconditions.checkNotNull(keySetName);
        Preconditions.checkNotNull(alg); 
        Preconditions.checkNotNull(keyManager); 
        this.keySetName = keySetName;
        this.alg = alg;
        this.keyManager = keyManager;
    }

    /**
     * @see com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext#encrypt(byte[])
     */
    public byte[] encrypt(byte[] data)
    {
        // A null array fails with NullPointerException and an empty one with
        // IllegalArgumentException, both before any cipher or key is fetched.
        Preconditions.checkNotNull(data);
        if (data.length == 0)
        {
            throw new IllegalArgumentException("Cannot encrypt data of zero length.  Seriously, you should know better.");
        }

        // Encryption always uses the global cipher configuration, with no third-party credentials,
        // and looks up the cipher by the algorithm string of this context's alg.
        CryptexCipherConfiguration config = CryptoConfigurations.getCryptexCipherConfiguration();
        Cipher encryptCipher = config.getCipher(this.alg.getAlgorithm());
        AlgorithmParameterSpec params = this.alg.getParams();

        boolean hadError = false;
        try 
        {
            // When the algorithm has no parameter spec, the cipher is initialised with the key
            // alone, so the provider's defaults for that algorithm apply.
            if (params != null) 
            {
                encryptCipher.init(Cipher.ENCRYPT_MODE, config.getPublicKey(getKeyDefinition()), params);
            } 
            else 
            {
                encryptCipher.init(Cipher.ENCRYPT_MODE, config.getPublicKey(getKeyDefinition()));
            }
            // The whole plaintext is encrypted in one doFinal call. If the provider rejects it,
            // for example because it exceeds the block limit, the resulting
            // IllegalBlockSizeException is rethrown as GeneralCryptexException.
            byte[] cipherBytes = encryptCipher.doFinal(data);
            return makeEnvelope(cipherBytes);
        } 
        catch (InvalidKeyException e) 
        {
            // Each checked provider exception is wrapped in GeneralCryptexException. The message
            // reports only the plaintext length, never the data itself.
            hadError = true;
            throw new GeneralCryptexException("Crypto provider exception when encrypting plaintext data of byte length: "
                    + data.length, e);
        } 
        catch (InvalidAlgorithmParameterException e)
        {
            hadError = true;
            throw new GeneralCryptexException("Crypto provider exception when encrypting plaintext data of byte length: "
                    + data.length, e);
        } 
        catch (IllegalBlockSizeException e)
        {
            hadError = true;
            throw new GeneralCryptexException("Crypto provider exception when encrypting plaintext data of byte length: "
                                              + data.length, e);
        } 
        catch (BadPaddingException e)
        {
            // Of the four catch branches, only the bad-padding one also writes an error log before
            // rethrowing.
            logger.error("Crypto provider exception when encrypting plaintext data of byte length: " + data.length, e);
            hadError = true;
            throw new GeneralCryptexException("Crypto provider exception when encrypting plaintext data of byte length: "
                                              + data.length, e);
        } 
        finally 
        {
            // Runs on success and after each wrapped failure. hadError is true only when one of
            // the four catch branches ran. For example, a successful encrypt with key ID 5
            // increments AsyEncryptLocal tagged keyID=5 with the error tag false.
            DynamicCounter.increment(MonitorConfig.builder("AsyEncryptLocal")
                .withTag("keyID",Integer.toString(this.getKeyDefinition().getKeyId().intValue()))
                .withTag("error)",Boolean.toString(hadError)).build());
        }
    }

    /**
     * @see com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext#decrypt(byte[])
     */
    @Override
    public abstract byte[] decrypt(byte[] cipherEnvelope); 
    

    /**
     * @see com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext#decryptRaw(byte[])
     */
    @Override
    public abstract byte[] decryptRaw(byte[] rawCiphertext); 
    
    
    /**
     * Decrypts the ciphertext-in-envelope with the private key represented by the KeyDefinition.
     * @param cipherEnvelope the ciphertext in a envelope
     * @param thirdPartyUser the name of the third party user for third party key, see {@link CryptoConfigurations}
     * @param thirdPartyPassword the password of the third party user for third party key, see {@link CryptoConfigurations}
     * @return byte array  
     */
    public byte[] decrypt(byte[] cipherEnvelope, String thirdPartyUser, String thirdPartyPassword) 
    {
        Preconditions.checkNotNull(cipherEnvelope); 
        if (cipherEnvelope.length == 0)
        {
            throw new IllegalArgumentException("Cannot decrypt data of zero length.  Seriously, you should know better.");
        }

        // Pulls the raw ciphertext body out of the envelope. The envelope's header fields are read
        // separately by validateEnvelope.
        byte[] rawCiphertext = getEnvelopeProcessor().decode(cipherEnvelope); 

        // Throws InvalidAsymmetricEncryptionEnvelopeException when the envelope names a different
        // key ID, version or algorithm, so such ciphertext never reaches decryptRaw.
        validateEnvelope(cipherEnvelope);
        
        return this.decryptRaw(rawCiphertext, thirdPartyUser, thirdPartyPassword);

    }

    
    /**
     * Decrypts the asymmetric ciphertext with data by the private key represented by the KeyDefinition
     * @param rawCiphertext ciphertext data by the private key represented by the KeyDefinition
     * @param thirdPartyUser the name of the third party user for third party key, see {@link CryptoConfigurations}
     * @param thirdPartyPassword the password of the third party user for third party key, see {@link CryptoConfigurations}
     * @return byte array 
     */
    public byte[] decryptRaw(byte[] rawCiphertext, String thirdPartyUser, String thirdPartyPassword) 
    {
        Preconditions.checkNotNull(rawCiphertext); 
        if (rawCiphertext.length == 0)
        {
            throw new IllegalArgumentException("Cannot decrypt data of zero length.  Seriously, you should know better.");
        }

        // A configuration is built on each call from the key definition and the third-party
        // credentials. The local subclass passes null for both credentials.
        ICryptoConfiguration config = CryptoConfigurations.getCipherConfiguration(this.getKeyDefinition(), thirdPartyUser, thirdPartyPassword, null);
        Cipher decryptCipher = config.getCipher(this.getAlg().getAlgorithm());
        AlgorithmParameterSpec params = this.getAlg().getParams();

        boolean hadError = false;
        try 
        {
            if (params != null) 
            {
                // The private key comes from the same configuration that supplied the cipher, so
                // the third-party credentials govern key access.
                decryptCipher.init(Cipher.DECRYPT_MODE, config.getPrivateKey(this.getKeyDefinition()), params);
            } 
            else 
            {
                decryptCipher.init(Cipher.DECRYPT_MODE, config.getPrivateKey(this.getKeyDefinition()));
            }
            // The whole ciphertext is decrypted in one doFinal call, and the plaintext is returned
            // without an envelope.
            return decryptCipher.doFinal(rawCiphertext);
        } 
        catch (InvalidKeyException e) 
        {
            // Wrapped the same way as in encrypt, with the message reporting the ciphertext
            // length.
            hadError = true;
            throw new GeneralCryptexException(
                    "Crypto provider exception when decrypting ciphertext data of byte length: "
                            + rawCiphertext.length, e);
        } 
        catch (InvalidAlgorithmParameterException e) 
        {
            hadError = true;
            throw new GeneralCryptexException(
                    "Crypto provider exception when decrypting ciphertext data of byte length: "
                            + rawCiphertext.length, e);
        } 
        catch (IllegalBlockSizeException e) 
        {
            hadError = true;
            throw new GeneralCryptexException(
                    "Crypto provider exception when decrypting ciphertext data of byte length: "
                            + rawCiphertext.length, e);
        } 
        catch (BadPaddingException e)
        {
            hadError = true;
            throw new GeneralCryptexException(
                    "Crypto provider exception when decrypting ciphertext data of byte length: "
                            + rawCiphertext.length, e);
        } 
        finally 
        {
            // Same outcome counter as encrypt, but named AsyDecryptLocal and also tagged with the
            // provider name of the configuration used.
            DynamicCounter.increment(MonitorConfig.builder("AsyDecryptLocal")
                .withTag("keyID",Integer.toString(this.getKeyDefinition().getKeyId().intValue()))
                .withTag("error)",Boolean.toString(hadError))
                .withTag("provider",config.getProviderName()).build());
        }
    }

    
    public IKeyManager getKeyManager() 
    {
        return keyManager;
    }
    
    public String getKeySetName()
    {
        return keySetName;
    }

    public AsymmetricEncryptionAlg getAlg()
    {
        return alg;
    }

    public IAsymmetricEncryptionEnvelopeProcessor getEnvelopeProcessor()
    {
        return this.aeeProcessor;
    }
    
    /**
     * @see com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext#getEncodedPublicKey()
     */
    public byte[] getEncodedPublicKey()
    {
        // The public key is derived from the current key definition through CryptexKeyPair, and
        // its encoded bytes are returned.
        return CryptexKeyPair.fromKeyDefinition(this.getKeyDefinition()).getPublicKey().getEncoded();
    }
    
    @SuppressWarnings("deprecation")
    protected KeyDefinition getKeyDefinition()
    {
        // The key manager is queried on every call, so a changed key definition is seen by the
        // next operation. A null result is logged and turned into GeneralCryptexException.
        KeyDefinition keyDef = keyManager.getKeyInfo(KeyType.ASYMMETRIC_KEY_PAIR, keySetName);
        if (keyDef == null)
        {
            logger.errorf("Could not find key defintion in provided manager: %s", keySetName);
            throw new GeneralCryptexException(
                    "Got null key definition for " + keySetName);
        }

        return keyDef;
    }
  
    
    /**
     * Sensitivity is read from the current key definition, not stored in the context.
     */
    protected KeySensitivity getContextSensitivity()
    {
        return this.getKeyDefinition().getSensitivity(); 
    }
    
    /**
     * Generates the binary ciphertext envelope.
     *
     * @param cipherBytes -- the raw ciphertext bits we are wrapping
     * @return the envelope fully formatted and ready
     */
    public byte[] makeEnvelope(byte[] cipherBytes)
    {
        // shortValue keeps only the low 16 bits, so a key ID of 70000 would be written as 4464.
        // validateEnvelope narrows the stored values the same way before comparing.
        return this.aeeProcessor.encode(this.getKeyDefinition().getKeyId().shortValue(), this.getKeyDefinition().getVersion().shortValue(), this.alg, cipherBytes);
    }
    
    
    /**
     * Validate the envelope to make sure that the key ID, key version, and alg match that of the 
     * asymmetric encryption context.  It will throw an exception if not valid.  
     * 
     * @param ciphertextEnvelopeBytes the raw ciphertext with envelope to be verified 
     */
    protected void validateEnvelope(byte[] ciphertextEnvelopeBytes)
    {
        // Parses the header fields embedded in the envelope into string properties.
        AsymmetricEncryptionEnvelopeProperties properties = this.aeeProcessor.getEmbeddedProperties(ciphertextEnvelopeBytes);

        // Each of the three checks runs only when its property is present; an absent property is
        // skipped. A value that is not numeric makes Short.parseShort throw NumberFormatException.
        if (null != properties.getStringProperty("keyId"))
        {
            short keyIDEnv = Short.parseShort(properties.getStringProperty("keyId"));
            short keyID = this.getKeyDefinition().getKeyId().shortValue();
            if (keyID != keyIDEnv)
                throw new InvalidAsymmetricEncryptionEnvelopeException(String.format("KeyID in envelope [%d] does not match key ID of AsyContext [%d]", keyIDEnv, keyID));
        }
        
        if (null != properties.getStringProperty("keyVersion"))
        {
            short versionEnv = Short.parseShort(properties.getStringProperty("keyVersion"));
            short version = this.getKeyDefinition().getVersion().shortValue();
            if (version != versionEnv)
                throw new InvalidAsymmetricEncryptionEnvelopeException(String.format("KeyVersion in envelope [%d] does not match key version of AsyContext [%d]", versionEnv, version));
        }
        
        if (null != properties.getStringProperty("algId"))
        {
            // The numeric algorithm ID is mapped back to an AsymmetricEncryptionAlg and compared
            // with this context's algorithm.
            AsymmetricEncryptionAlg algEnv = AsymmetricEncryptionAlg.getAsyEncryptionAlg(Short.valueOf(properties.getStringProperty("algId")));
            if (!algEnv.equals(this.alg))
                throw new InvalidAsymmetricEncryptionEnvelopeException(String.format("Algorithm in envelope [%s] does not match algorithm of AsyContext [%s]", algEnv.toString(), this.alg.toString()));
        }
        
    }
    

}
