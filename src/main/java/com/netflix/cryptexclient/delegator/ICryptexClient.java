/*
 * Declares how callers obtain signature, cipher, MAC, random and client crypto contexts and the
 * client manager. CryptexClientDelegator implements it by forwarding each call to
 * CryptexClientFactory, so callers can depend on this type instead of the static factory.
 */
package com.netflix.cryptexclient.delegator;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.ICryptexClientManager;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.UnsupportedKeySetException;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;

/**
 * Interface of the delegator to the underlying static class
 * 
 */
public interface ICryptexClient {
	IPKSignatureContext getPKSignatureContext(PKSignatureAlg pkSigAlg, AsymmetricKeySet pktKeys);

	ICipherContext getCipherContext();

	/**
	 * Of the four cipher overloads, only this one and the versioned one declare
	 * UnsupportedKeySetException.
	 */
	ICipherContext getCipherContext(KeySet cipherKey) throws UnsupportedKeySetException;

	ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet cipherKey);

	/**
	 * The key version is boxed, so callers can pass null. What null means is up to the
	 * implementation.
	 */
	ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet cipherKey, Integer version) throws UnsupportedKeySetException;

	/**
	 * Both MAC getters take a spec and a MacKeySet and may throw MacException.
	 */
	IMacContext getMacContext(MacSpec macSpec, MacKeySet macKey) throws MacException;

	IMacSimpleContext getMacSimpleContext(MacSpec macSpec, MacKeySet macKey) throws MacException;

	ICryptexClientManager getCryptexClientManager();

	/**
	 * Each context pair differs only by the trailing hwUser and hwPassword; the shorter form
	 * carries no credentials.
	 */
	IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion)
			throws CryptexClientException;

	IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion,
			String hwUser, String hwPassword) throws CryptexClientException;

	/**
	 * Takes a model group key name and an esn, along with cipher and MAC specs and an envelope
	 * version.
	 */
	IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion)
			throws CryptexClientException;

	IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion, String hwUser,
			String hwPassword) throws CryptexClientException;

	IRandomContext getRandomContext();
}
