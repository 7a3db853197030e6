/*
 * Implements ICryptexClient by forwarding each call, arguments unchanged, to the
 * CryptexClientFactory static method of the same name and returning its result as is. No state is
 * kept here. Checked exceptions such as UnsupportedKeySetException, MacException and
 * CryptexClientException pass through untouched. Callers can therefore hold an interface instance
 * instead of calling the static factory directly.
 */
package com.netflix.cryptexclient.delegator;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.CryptexClientFactory;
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
 * Delegator to underlying static class
 * 
 */
public class CryptexClientDelegator implements ICryptexClient {
	/**
	 * Signature contexts come from the factory for the given algorithm and asymmetric key set.
	 */
	public IPKSignatureContext getPKSignatureContext(PKSignatureAlg alg, AsymmetricKeySet keySet) {
		return CryptexClientFactory.getPKSignatureContext(alg, keySet);
	}

	/**
	 * The no-argument form leaves the choice of cipher and key entirely to the factory.
	 */
	public ICipherContext getCipherContext() {
		return CryptexClientFactory.getCipherContext();
	}

	/**
	 * Only this overload and the versioned one declare UnsupportedKeySetException; the
	 * two-argument form with a CipherSpec declares none.
	 */
	public ICipherContext getCipherContext(KeySet keySet) throws UnsupportedKeySetException {
		return CryptexClientFactory.getCipherContext(keySet);
	}

	public ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet) {
		return CryptexClientFactory.getCipherContext(cipherSpec, keySet);
	}

	/**
	 * The key version Integer is passed through unchanged.
	 */
	public ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet, Integer version) throws UnsupportedKeySetException {
		return CryptexClientFactory.getCipherContext(cipherSpec, keySet, version);
	}

	public IMacContext getMacContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
		return CryptexClientFactory.getMacContext(macSpec, macKey);
	}
	
	/**
	 * Differs from getMacContext only in which factory method is called and which context type
	 * comes back.
	 */
	public IMacSimpleContext getMacSimpleContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
		return CryptexClientFactory.getMacSimpleContext(macSpec, macKey);
	}

	public ICryptexClientManager getCryptexClientManager() {
		return CryptexClientFactory.getCryptexClientManager();
	}

	/**
	 * This overload passes no hardware credentials; the eight-argument one below also forwards
	 * hwUser and hwPassword to the factory.
	 */
	public IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion)
			throws CryptexClientException {
		return CryptexClientFactory.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion);
	}

	public IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion,
			String hwUser, String hwPassword) throws CryptexClientException {
		return CryptexClientFactory.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPassword);
	}

	/**
	 * Same split as the pre-shared key pair: this form omits credentials, and the next one
	 * forwards hwUser and hwPassword.
	 */
	public IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion)
			throws CryptexClientException {
		return CryptexClientFactory.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion);
	}

	public IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion,
			String hwUser, String hwPassword) throws CryptexClientException {
		return CryptexClientFactory.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, hwUser, hwPassword);
	}

	@Override
	public IRandomContext getRandomContext() {
		return CryptexClientFactory.getRandomContext();
	}
}
