/*
 * Runs encryption, decryption, MAC creation, and key wrap and unwrap with a model group key on the
 * remote service. Every operation passes its data to the inherited requestCryptoOperation helpers,
 * together with its own resource URL, operation label and error type. This class supplies the form
 * parameters through getParams, plus the logger and the tracer name; the superclass receives the
 * credentials and the key storage manager. Every identifying value is fixed at construction, so
 * one instance always targets the same key name, specs, ESN and envelope version. Ticket caching
 * is not supported: the getter returns null and the setter returns false, and each logs a warning.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

public class WSModelGroupKeyContextImpl extends WSAbstractComplexKeyContext {
	private static final ILog logger = LogManager.getLogger(WSModelGroupKeyContextImpl.class);

	private final String modelGroupKeyName;
	private final CipherSpec cipherSpec;
	private final MacSpec macSpec;
	private final int envelopeVersion;
	private final String esn; 

	/**
	 * No arguments are checked here. A null cipherSpec or macSpec only fails, with a
	 * NullPointerException, when getParams builds a request.
	 */
	public WSModelGroupKeyContextImpl(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion, String hwUser, String hwPassword, IKeyStorageManager keyStorageManager) {
		super(hwUser, hwPassword, keyStorageManager);
		this.modelGroupKeyName = modelGroupKeyName;
		this.cipherSpec = cipherSpec;
		this.macSpec = macSpec;
		this.envelopeVersion = envelopeVersion;
		this.esn = esn;
	}

	@Override
	public byte[] decrypt(byte[] cipher) throws CryptexClientException {
		return requestCryptoOperation(cipher, CryptexResourceURL.MODEL_GROUP_KEY_DECRYPTION, "decryption", 
				                      CryptexClientErrorType.DECRYPTION_ERROR);
	}

	@Override
	public byte[] encrypt(byte[] plainData) throws CryptexClientException {
		return requestCryptoOperation(plainData, CryptexResourceURL.MODEL_GROUP_KEY_ENCRYPTION, "encryption", 
                                      CryptexClientErrorType.ENCRYPTION_ERROR);
	}

	@Override
	public CipherSpec getCipherSpec() {
		return cipherSpec;
	}

	@Override
	public MacSpec getMacSpec() {
		return macSpec;
	}

	public String getESN() {
		return esn;
	}

	@Override
	public byte[] getMac(byte[] message) throws CryptexClientException {
		return requestCryptoOperation(message, CryptexResourceURL.MODEL_GROUP_KEY_MAC, "mac.creation", 
                CryptexClientErrorType.MAC_ERROR);
	}
	
	@Override
	public byte[] wrap(byte[] plainKey, KeyWrapStrategy strategy) throws CryptexClientException {
		// Wrap and unwrap add the strategy's enum name under keyWrapStrategy; the helper receives
		// it alongside the base parameters from getParams.
		MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
		extraParam.add("keyWrapStrategy", strategy.name());
		
		return requestCryptoOperationWithParams(plainKey, extraParam, CryptexResourceURL.MODEL_GROUP_KEY_WRAP, "wrap", CryptexClientErrorType.ENCRYPTION_ERROR);
	}
	
	@Override
	public byte[] unwrap(byte[] wrappedKey, KeyWrapStrategy strategy) throws CryptexClientException {
		MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
		extraParam.add("keyWrapStrategy", strategy.name());
		
		return requestCryptoOperationWithParams(wrappedKey, extraParam, CryptexResourceURL.MODEL_GROUP_KEY_UNWRAP, "unwrap", CryptexClientErrorType.DECRYPTION_ERROR);
	}

	@Override
	protected ILog getLogger() {
		return logger;
	}
	
	@Override
	protected String getTracerName(String operation) {
		// For example, getTracerName("wrap") returns "CryptexClient.WS.ModelGroupKey.wrap".
		return String.format("CryptexClient.WS.ModelGroupKey.%s", operation);
	}
	
	@Override
	protected MultivaluedMap<String, String> getParams(byte[] data) {
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		
		// putSingle replaces any earlier value for a key. Every request sends all six entries,
		// with the spec ids and envelope version as decimal strings.
		params.putSingle("modelGroupKeyName", this.modelGroupKeyName);
		params.putSingle("cipherSpecId", Integer.toString(this.cipherSpec.getCipherSpecId()));
		params.putSingle("macSpecId", Integer.toString(this.macSpec.getMacSpecId()));
		params.putSingle("esn", this.esn);
		params.putSingle("envelopeVersion", Integer.toString(this.envelopeVersion));
		params.putSingle("data", CryptexB64.encode(data, true));
		return params;
	}

	@Override
	public byte[] getCacheableTicket() {
		// This warning is logged on every call, and callers get null instead of a ticket.
		logger.warn("Legacy MGK does not support ticketing");
		return null;
	}

	@Override
	public boolean setCacheableTicket(byte[] ticket) {
		logger.warn("Legacy MGK does not support ticketing");
		return false;
	}
}
