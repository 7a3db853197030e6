/*
 * Runs symmetric encryption, decryption and message digests through the Cipher objects an
 * ICryptoConfiguration supplies. Each encrypt or decrypt call first checks its arguments. It then
 * fetches the cipher by the spec's transformation string, initializes it with the key and optional
 * IV, and maps JCE exceptions to the client's own exception types. A failure inside that step asks
 * the configuration to clear its key stub cache, and a runtime failure also closes its connection.
 * Each call that gets past the argument checks records its duration in a timer tagged with
 * provider, concrete class, operation and error flag.
 */
package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.InvalidEncryptionKeyException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.MonitorConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptographyServiceImpl implements ICryptographyService {
	
	private static final ILog logger = LogManager.getLogger(CryptographyServiceImpl.class);
	private static final boolean debug = logger.isDebugEnabled();	
	
	/**
	 * Every cipher and provider name used below comes from this configuration, which is assigned
	 * only in the constructor.
	 */
	private ICryptoConfiguration config;		
	
	protected CryptographyServiceImpl(ICryptoConfiguration config) {
		this.config = config;
	}	
	
	// shared instance backed by the default cipher configuration
	private static CryptographyServiceImpl defaultInstance = new CryptographyServiceImpl(new CryptexCipherConfiguration());
	
	public static ICryptographyService getInstance() {
		return defaultInstance;
	}
	
	/**
	 * Use this retrieve an cryptography service object
	 * 
	 * @param config ICryptoConfiguration object which will be used to instantiate cipherspec and key objects. This object is use case dependent.       
	 * @return ICryptographyService
	 */
	public static ICryptographyService getInstance(ICryptoConfiguration config) {
		
		// The override flag is read on every call, and each call returns a new service around the
		// given configuration rather than the shared default.
		if (CryptexClientManager.Configurations.IS_USING_PKCS5_OVERRIDE.get()){
			return new CryptographyServicePKCS5OverrideImpl(config);
		} else {
		    return new CryptographyServiceImpl(config);
		}
	}

	/** 
	 * @see com.netflix.cryptexclient.core.ICryptographyService#encrypt(com.netflix.cryptexclient.CipherSpec, javax.crypto.SecretKey,
	 *  byte[])
	 */
	@Override
	public byte[] encrypt(CipherSpec cs, SecretKey key, byte[] plainBytes) {
		// The forms without an IV pass null, so the cipher is initialized with the key alone.
		return encrypt( cs,  key,  null, plainBytes);
	}		

	/** 
	 * @see com.netflix.cryptexclient.core.ICryptographyService#encrypt(com.netflix.cryptexclient.CipherSpec, javax.crypto.SecretKey,
	 *  javax.crypto.spec.IvParameterSpec,byte[])
	 */
	@Override
	public byte[] encrypt(CipherSpec cs, SecretKey key, IvParameterSpec ivSpec, byte[] plainBytes){
		
		if (cs==null)
		{
			throw new NullPointerException("cipherspec argument can't be null");
		}
		else if (key==null)
		{
			throw new NullPointerException("key argument can't be null");		    	
		}
		else if (plainBytes==null || plainBytes.length==0)
		{
			// Empty input is rejected with a NullPointerException, the same as null input.
			throw new NullPointerException("plainBytes array argument can't be null or empty");		    	
		}
		else
		{
			if(debug){
				logger.debug(String.format("encrypt - transformation: %s; secret key (format/algorithm: %s / %s", cs, key.getFormat(), key.getAlgorithm()));
			}
            boolean hadError = false;
            Cipher cipher = null;
            long millis = System.currentTimeMillis();
            try {
                // CryptexCipherConfiguration hands out one cached cipher per thread, which is why
                // init runs on every call before doFinal.
                cipher = config.getCipher(cs.toTransformationString());
                if (ivSpec != null) {
                    cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                }
                return cipher.doFinal(plainBytes);
            } catch(InvalidAlgorithmParameterException iape) {
                hadError = true;
                // An exception thrown from one catch clause is not caught by the sibling
                // RuntimeException clause below, so these wrapped failures clear the key stub
                // cache but never close the connection.
                throw new CipherSpecException("encrypt failed because of: " + iape.getMessage(), iape);
            } catch (InvalidKeyException ike) {
                hadError = true;
                throw new InvalidEncryptionKeyException("encrypt failed because of: " + ike.getMessage(), ike);
            } catch (BadPaddingException bpe) {
                hadError = true;
                throw new InvalidCipherTextException("encrypt failed because of: " + bpe.getMessage(), bpe);
            } catch (IllegalBlockSizeException bpe) {
                hadError = true;
                // In encrypt an IllegalBlockSizeException becomes GeneralCryptexException, while
                // decrypt reports the same exception as InvalidCipherTextException.
                throw new GeneralCryptexException("encrypt failed because of: " + bpe.getMessage(), bpe);
            } catch (RuntimeException re) {
            	// Proactively close connection
                hadError = true;
            	logger.warn("Runtime exception provoking us to bail on this connection");
            	// Any other runtime failure inside the try is treated as a broken connection: the
            	// configuration is told to close it before the wrapped exception is thrown.
            	config.closeConnection();
            	
                throw new GeneralCryptexException("encrypt failed because of " + re.getMessage(), re);
            } finally {
                // Runs on success and failure alike; the elapsed time covers the cipher lookup,
                // init and doFinal.
                if (hadError) {
                    config.clearKeyStubCache();
                }
                // getClass() makes the class tag the concrete subclass name, such as
                // CryptographyServicePKCS5OverrideImpl, so override calls and plain calls are
                // timed separately.
                DynamicTimer.record(MonitorConfig.builder("CryptexClient.Impl").withTag("provider", config.getProviderName()).withTag("class", getClass().getSimpleName()).withTag("op", "encrypt").withTag("error", Boolean.toString(hadError)).build(), System.currentTimeMillis() - millis, TimeUnit.MILLISECONDS);
            }
		}	
	}

	/** 
	 * @see com.netflix.cryptexclient.core.ICryptographyService#decrypt(com.netflix.cryptexclient.CipherSpec, javax.crypto.SecretKey, 
	 * byte[])
	 */
	@Override
	public byte[] decrypt(CipherSpec cs, SecretKey key, byte[] cipherBytes) {
		return decrypt( cs,  key,  null, cipherBytes);
	}		

	/** 
	 * @see com.netflix.cryptexclient.core.ICryptographyService#decrypt(com.netflix.cryptexclient.CipherSpec, javax.crypto.SecretKey, 
	 * javax.crypto.spec.IvParameterSpec, byte[])
	 */
	@Override
	public byte[] decrypt(CipherSpec cs, SecretKey key, IvParameterSpec ivSpec,  byte[] cipherBytes) {
		
		if (cs==null)
		{
			throw new NullPointerException("cipherspec argument can't be null");
		}
		else if (key==null)
		{
			throw new NullPointerException("key argument can't be null");
		}
		else if (cipherBytes==null || cipherBytes.length==0)
		{
			throw new NullPointerException("cipherBytes array argument can't be null or empty");		    	
		}		
		else
		{
			if(debug){
				logger.debug("decrypt - transformation: " + cs + " secret key (format/algorithm: "+key.getFormat()+ "/"+ key.getAlgorithm());
			}
			
			boolean hadError = false;
            Cipher cipher = null;
            long millis = System.currentTimeMillis();
            try {
                cipher = config.getCipher(cs.toTransformationString());
                if (ivSpec != null) {
                    cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                }
                return cipher.doFinal(cipherBytes);
            } catch(InvalidAlgorithmParameterException iape) {
                hadError = true;
                throw new CipherSpecException("decrypt failed because of: " + iape.getMessage(), iape);
            } catch(BadPaddingException bpe) {
                hadError = true;
                // Padding errors and block-size errors are both reported as
                // InvalidCipherTextException here.
                throw new InvalidCipherTextException("decrypt failed because of: " + bpe.getMessage(), bpe);
            } catch (IllegalBlockSizeException bpe) {
                hadError = true;
                throw new InvalidCipherTextException("decrypt failed because of: " + bpe.getMessage(), bpe);
            } catch (InvalidKeyException ike) {
                hadError = true;
                throw new InvalidEncryptionKeyException("decrypt failed because of: " + ike.getMessage(), ike);
            } catch (RuntimeException re) {
                hadError = true;
                logger.warn("Runtime exception provoking us to bail on this connection");
                config.closeConnection();
                throw new GeneralCryptexException("decrypt failed because of " + re.getMessage(), re);
            } finally {
                if (hadError) {
                    config.clearKeyStubCache();
                }
                DynamicTimer.record(MonitorConfig.builder("CryptexClient.Impl").withTag("provider", config.getProviderName()).withTag("class", getClass().getSimpleName()).withTag("op", "decrypt").withTag("error", Boolean.toString(hadError)).build(), System.currentTimeMillis() - millis, TimeUnit.MILLISECONDS);
            }
		}
	}				

	/** 
	 * 
	 * @see com.netflix.cryptexclient.core.ICryptographyService#generateMessageDigest(java.lang.String, byte[])
	 */
	@Override
	public byte[] generateMessageDigest(String algorithm, byte[] input){

		if(debug){
			logger.debug("digest - algorithm: " + algorithm);
		}

		try {	    
			// A new MessageDigest is created per call, so nothing is shared; unlike encrypt and
			// decrypt there is no argument check, timer or cache clearing, and an unknown
			// algorithm becomes CipherSpecException.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(input);
			return md.digest();

		} 
		catch(NoSuchAlgorithmException nae){
			throw new CipherSpecException("generateMessageDigest failed because of: " + nae.getMessage(), nae);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Includes the configuration's toString, which for CryptexCipherConfiguration builds the
		// calling thread's cipher and signature caches.
		builder.append("CryptographyServiceImpl [config=").append(config).append("]");
		return builder.toString();
	}	
	
}
