package com.netflix.cryptexclient.keywrap.impl;

import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.platform.util.Base64Util;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Each call chooses between the base class's local path and the remote service, depending on
 * whether the key set can be decrypted locally.
 */
public class WSKeyWrapContextImpl extends AbstractKeyWrapContextImpl {

	private final IKeyStorageManager wsManager;

	public WSKeyWrapContextImpl(String keySetName, KeyWrapStrategy strategy, IKeyManager keyManager, IKeyStorageManager keyStorageManager) {
		super(keySetName, strategy, keyManager);
		// The manager must be assigned before the next line, which uses it to fetch the key set's
		// local key.
		this.wsManager = keyStorageManager;
		//retrieve the local key for this key set up front
		wsManager.retrieveWSLocalKey(KeySet.valueOf(keySetName), null);
	}

	/**
	 * Wraps locally when the key set can be used locally,
	 * otherwise through the remote service.
	 * Returns the wrapped key in an envelope.
	 */
	@Override
	public byte[]  wrap(byte[] keyToWrap) {
		// The local check runs on every call, so one context may use either path over its
		// lifetime.
		if(wsManager.canDecryptLocally(KeySet.valueOf(this.getKeySetName()))){
			return super.wrapWithCredentials(keyToWrap, true, null, null);
		}else{
			return this.remoteWrap(keyToWrap, true);
		}
	}

	/**
	 * Wraps locally when the key set can be used locally,
	 * otherwise through the remote service.
	 * Returns the raw wrapped key without an envelope.
	 */
	@Override
	public byte[]  wrapRaw(byte[] keyToWrap) {
		if(wsManager.canDecryptLocally(KeySet.valueOf(this.getKeySetName()))){
			return super.wrapWithCredentials(keyToWrap, false, null, null);
		}else{
			return this.remoteWrap(keyToWrap, false);
		}
	}

	/**
	 * Unwraps an enveloped key locally when the key set can be used locally,
	 * otherwise through the remote service.
	 */
	@Override
	public byte[]  unwrap(byte[] wrappedKey) {
		if(wsManager.canDecryptLocally(KeySet.valueOf(this.getKeySetName()))){
			return super.unwrapWithCredentials(wrappedKey, true, null, null);
		}else{
			return this.remoteUnwrap(wrappedKey, true);
		}
	}

	/**
	 * Unwraps a raw wrapped key (no envelope) locally when the key set can be used locally,
	 * otherwise through the remote service.
	 */
	@Override
	public byte[]  unwrapRaw(byte[] wrappedKey) {
		if(wsManager.canDecryptLocally(KeySet.valueOf(this.getKeySetName()))){
			return super.unwrapWithCredentials(wrappedKey, false, null, null);
		}else{
			return this.remoteUnwrap(wrappedKey, false);
		}
	}

	/**
	 * The service receives the strategy by name rather than by numeric ID, the key as base64, and
	 * the envelope flag as "true" or "false". It replies with base64, which is decoded before
	 * returning.
	 */
	private byte[] remoteWrap(byte[] keyToWrap, boolean useEnvelope) {
		final String urlString = CryptexResourceURL.WRAP.getURL();
		//post parameters
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("keySetName", this.getKeySetName());
		params.add("strategy", this.getKeyWrapStrategy().name());
		params.add("message", CryptexB64.encode(keyToWrap));
		params.add("useEnvelope", Boolean.toString(useEnvelope));
		//retrieve the rest client adapter
		WSLocalKey key = wsManager.getWSLocalKey(KeySet.valueOf(this.getKeySetName()));
		// The REST adapter is chosen by the sensitivity level of the key set's local key.
		CryptexRestClientAdapter restClient = wsManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
		String message = restClient.cryptexPost(String.class, urlString, params, "Wrap.");
		//decode message and return
		return Base64Util.decodeToByteArray(message);
	}

	/**
	 * Same request shape as remoteWrap. The envelope flag tells the service whether wrappedKey is
	 * enveloped or raw.
	 */
	private byte[] remoteUnwrap(byte[] wrappedKey, boolean useEnvelope) {
		final String urlString = CryptexResourceURL.UNWRAP.getURL();
		//post parameters
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("keySetName", this.getKeySetName());
		params.add("strategy", this.getKeyWrapStrategy().name());
		params.add("message", CryptexB64.encode(wrappedKey));
		params.add("useEnvelope", Boolean.toString(useEnvelope));
		//retrieve the rest client adapter
		WSLocalKey key = wsManager.getWSLocalKey(KeySet.valueOf(this.getKeySetName()));
		CryptexRestClientAdapter restClient = wsManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
		String message = restClient.cryptexPost(String.class, urlString, params, "Unwrap.");
		//decode message and return
		return Base64Util.decodeToByteArray(message);
	}

}
