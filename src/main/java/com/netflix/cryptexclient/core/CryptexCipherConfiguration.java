/*
 * Supplies JCE Cipher and Signature objects, keys and provider names to the cryptography service,
 * after registering BouncyCastle as an extra provider. Ciphers and signatures are built once per
 * thread, lazily on that thread's first lookup, and cached in static ThreadLocal maps keyed by
 * transformation or algorithm string, so all instances of this class share the same caches. The
 * constructor only probes the default AES and SHA1-RSA lookups to record provider names, and the
 * connection and key-cache hooks do nothing.
 */
package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.signature.PKSignatureAlg;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptexCipherConfiguration implements ICryptoConfiguration {		
	
	/**
	 * One map per thread because a JCE Cipher or Signature keeps state between init and its final
	 * call and must not be used by two threads at once.
	 */
	private static ThreadLocal<Map<String, Cipher>> ciphers;
	private static ThreadLocal<Map<String, Signature>> signatures;
	
	private final String providerName;
	private final String signatureProviderName;
	
	static {
		// register BouncyCastle so its algorithms are available to the lookups below
		Security.addProvider(new BouncyCastleProvider());
		ciphers = new ThreadLocal<Map<String, Cipher>>() {
			@Override
			protected Map<String, Cipher> initialValue() {
				// Builds one Cipher per symmetric CipherSpec except NULL_CIPHER, plus one per
				// AsymmetricEncryptionAlg, each under its transformation string.
				Map<String, Cipher> ciphers = new HashMap<String, Cipher>(CipherSpec.values().length);
				Map<String, CipherSpecException> errors = new HashMap<String, CipherSpecException>();
								
				for (CipherSpec spec : CipherSpec.values()) {
					if (CipherSpec.NULL_CIPHER != spec) {
						String transformation = spec.toTransformationString();
						try {
							ciphers.put(transformation, Cipher.getInstance(transformation));
						} catch (Exception e) {							
							// Failures are collected rather than thrown at once, so the final
							// error names every transformation that could not be created.
							errors.put(transformation, new CipherSpecException(String.format("Failed to create a cipher for cipher spec %s with transformation string %s:%s", spec, transformation, e.getMessage()), e));
						}
					}
				}
				
				for (AsymmetricEncryptionAlg alg : AsymmetricEncryptionAlg.values()) {
					String transformation = alg.getAlgorithm();
					try {
						ciphers.put(transformation, Cipher.getInstance(transformation));
					} catch (Exception e) {
						errors.put(transformation, new CipherSpecException(String.format("failed to create asy cipher for %s", transformation), e));
						e.printStackTrace();
					}
				}
				// If anything failed, initialValue throws, no map is stored for this thread, and
				// the next get() on the same thread runs the whole initialization again.
				if(!errors.isEmpty()) {
					throw new CipherSpecException(String.format("Found problems when initializing ciphers: " + errors));
				}
				return ciphers;				
			}
		};
		
		signatures = new ThreadLocal<Map<String, Signature>>() {
			@Override
			protected Map<String, Signature> initialValue() {
				Map<String, Signature> signatures = new HashMap<String, Signature>(PKSignatureAlg.values().length);
				PKSignatureAlg[] algorithms = PKSignatureAlg.values();
				// Unlike the cipher loop, the first unknown signature algorithm aborts
				// initialization immediately.
				for (PKSignatureAlg alg : algorithms) {
    				String algString = alg.getAlgorithm();
    				try {
						signatures.put(algString, Signature.getInstance(algString));
					} catch (NoSuchAlgorithmException e) {
						throw new CipherSpecException(String.format("Failed to create signature for algorithm [%s]", algString), e);
					}
				}
				return signatures;
			}
		};
	}
	
	public CryptexCipherConfiguration() {
		try {
			// These lookups create throwaway instances only to learn the provider names; if either
			// default algorithm is missing, construction fails.
			Cipher defaultCipher = Cipher.getInstance(CipherSpec.AES_128_CBC_PKCS5.toTransformationString());
			providerName = defaultCipher.getProvider().getName();
			
			Signature defaultSignature = Signature.getInstance(PKSignatureAlg.SHA1_RSA.getAlgorithm());
			signatureProviderName = defaultSignature.getProvider().getName();
		} catch (Exception e) {
			throw new CipherSpecException("Problem with default provider", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.core.ICryptoConfiguration#getCipher(java.lang.String)
	 */
	@Override
	public Cipher getCipher(String transformation) {
		// Returns this thread's cached instance, so callers must init it before each use and
		// finish with it before the same thread asks for that transformation again; an unknown
		// string throws CipherSpecException.
		Cipher c = this.ciphers.get().get(transformation);
		if (c == null) {
			throw new CipherSpecException(String.format("The transformation string %s is invalid. Check CipherSpec for all valid transformation strings. ", transformation));
		}
		return c;
	}

	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.core.ICryptoConfiguration#getSignature(java.lang.String)
	 */
	@Override
	public Signature getSignature(String algorithm) {
		Signature s = this.signatures.get().get(algorithm);
		if (s == null) {
			throw new CipherSpecException(String.format("The signature transform/algorithm string %s is invalid. Check CipherSpec for all valid transformation strings. ", algorithm));
		}
		return s;
	}
	
	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.core.ICryptoConfiguration#getSecretKey(com.netflix.cryptexclient.core.KeyDefinition)
	 */
	@Override
	public SecretKey getSecretKey(KeyDefinition keyInfo) {
		return keyInfo.getSecretKeySpec();		
	}
	
	public static void main(String args[]) {
		long value = 3074457345618258602L;		
		System.out.println("value = " + (value));
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Calling toString builds the calling thread's caches if needed, so it can throw the
		// initialization errors above.
		builder.append(String.format("CryptexCipherConfiguration [ciphers = %s] [signatures = %s]", ciphers.get(), signatures.get()));
		return builder.toString();
	}

	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.core.ICryptoConfiguration#getPrivateKey(com.netflix.cryptexclient.core.KeyDefinition)
	 */
	@Override
	public PrivateKey getPrivateKey(KeyDefinition key) {
		// Rebuilds the key pair from the definition on every call; getPublicKey does the same.
		return CryptexKeyPair.fromKeyDefinition(key).getPrivateKey();
	}

	public PublicKey getPublicKey(KeyDefinition key) {
		return CryptexKeyPair.fromKeyDefinition(key).getPublicKey();
	}

	/**
	 * CryptographyServiceImpl calls this and closeConnection after a failed operation; this
	 * configuration has no stub cache or connection, so both are no-ops.
	 */
	@Override
	public void clearKeyStubCache() {
		/* 
		 * Do Nothing in this implementation
		 */
	}

	@Override
	public void closeConnection() {
		/* 
		 * Do Nothing in this implementation
		 */		
	}

	@Override
	public String getProviderName() {
		return this.providerName;
	}

	@Override
	public String getSignatureProviderName() {
		return this.signatureProviderName;
	}
}
