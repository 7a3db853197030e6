/*
 * Factory contract for the contexts a client uses: symmetric cipher, MAC, preshared-key and
 * model-group-key, random, public-key signature, PGP signature, asymmetric cipher and key-wrap
 * contexts, plus accessors for app id, version, name and shutdown. The getCipherContextInstance
 * overloads add the key set, then the cipher spec, then a key version, so whatever a shorter form
 * omits is left for the implementation to choose.
 */
package com.netflix.cryptexclient;

import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.pgp.IPGPSignatureContext;
import com.netflix.cryptexclient.signature.proxy.ISignatureProxiedContext;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;

public interface ICryptexClientManager {

	public ICipherContext getCipherContextInstance();

	public ICipherContext getCipherContextInstance( KeySet keySet );

	public ICipherContext getCipherContextInstance( KeySet keySet,
													CipherSpec cipherSpec );

	/**
	 * keyVersionNumber is a boxed Integer, so callers can pass null. How null is handled is up to
	 * the implementation.
	 */
	public ICipherContext getCipherContextInstance( KeySet keySet,
													CipherSpec cipherSpec,
													Integer keyVersionNumber );

	// Returns the context for MAC
	public IMacContext getMacContextInstance( MacSpec macSpec, MacKeySet macKeySet )
			throws MacException;

	// Returns the simple context for MAC
	public IMacSimpleContext getMacSimpleContextInstance( MacSpec macSpec, MacKeySet macKeySet )
			throws MacException;

	/**
	 * Both IClientCryptoContext factories declare CryptexClientException, unlike the
	 * cipher-context getters. They take the MAC key as a name plus an int version, together with
	 * user and application ids.
	 */
	public IClientCryptoContext getPresharedKeyContext( String keyName,
			CipherSpec cipherSpec, String presharedKeyId,
			MacSpec macSpec, String macKeyName, int macKeyVersion,
			String userId, String appId)
		throws CryptexClientException;

	public IClientCryptoContext getModelGroupKeyContext( String keyName,
			CipherSpec cipherSpec, MacSpec macSpec,
			String macKeyName, int macKeyVersion,
			String userId, String appId)
		throws CryptexClientException;

	public IRandomContext getRandomContextInstance();

	public String getWorkingAppID();

	public int getMajorVersion();

	public int getMinorVersion();

	public String getName();

	public void shutdown();

	public IPKSignatureContext getPKSignatureContext( PKSignatureAlg signatureAlg, AsymmetricKeySet keySet );
	
	/**
	 * Takes a service URI string instead of a key set, unlike the other signature factory.
	 */
	public ISignatureProxiedContext getProxiedSignatureContext( PKSignatureAlg signatureAlg, String cryptoSvcServerURI );

	public IPGPSignatureContext
			getPGPSignatureContext( AsymmetricKeySet keySet,
									CryptexTimeKeeper timeKeeper );

	public IAsymmetricCipherContext getAsymmetricCipherContext(
			AsymmetricEncryptionAlg encryptionAlg,
			AsymmetricKeySet keySet );

	/**
	 * Has no explicit public modifier, but interface members are public either way.
	 */
	IKeyWrapContext getKeyWrapContext( KeyWrapStrategy keyWrapStrategy,
													KeySet keySet );
}
