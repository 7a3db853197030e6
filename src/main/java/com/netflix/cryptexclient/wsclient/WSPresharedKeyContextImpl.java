/*
 * Runs encryption, decryption, MAC creation, and key wrap and unwrap with a pre-shared key on the
 * remote service. The work goes through the inherited requestCryptoOperation helpers, each call
 * with its own URL, label and error type. getParams sends the key name, the Base64 pke and pkh
 * values, the spec ids and the envelope version with every request. MAC verification asks the
 * service for a fresh MAC over the message and compares it locally. Ticket caching is not
 * supported: the getter returns null and the setter returns false, and each logs a warning.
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

public class WSPresharedKeyContextImpl extends WSAbstractComplexKeyContext {
	private static final ILog logger = LogManager.getLogger(WSPresharedKeyContextImpl.class);

	private final String hwKey;
	private final CipherSpec cipherSpec;
	private final String b64Pke;
	private final MacSpec macSpec;
	private final String b64Pkh;
	private final int envelopeVersion;

	/**
	 * Nothing is validated; b64Pke and b64Pkh are stored and later sent exactly as given.
	 */
	public WSPresharedKeyContextImpl(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec,
			String b64Pkh, int envelopeVersion, String hwUser, String hwPassword, IKeyStorageManager keyStorageManager) {
		super(hwUser, hwPassword, keyStorageManager);
		this.hwKey = hwKeyName;
		this.cipherSpec = cipherSpec;
		this.b64Pke = b64Pke;
		this.macSpec = macSpec;
		this.b64Pkh = b64Pkh;
		this.envelopeVersion = envelopeVersion;
	}

	@Override
	public byte[] decrypt(byte[] data) throws CryptexClientException {
		return requestCryptoOperation(data, CryptexResourceURL.PRESHARED_KEY_DECRYPTION, "decryption",
				CryptexClientErrorType.DECRYPTION_ERROR);
	}

	@Override
	public byte[] encrypt(byte[] data) throws CryptexClientException {
		return requestCryptoOperation(data, CryptexResourceURL.PRESHARED_KEY_ENCRYPTION, "encryption",
				CryptexClientErrorType.ENCRYPTION_ERROR);
	}

	@Override
	public byte[] getMac(byte[] message) throws CryptexClientException {
		return requestCryptoOperation(message, CryptexResourceURL.PRESHARED_KEY_MAC, "mac.creation",
				CryptexClientErrorType.MAC_ERROR);
	}

	@Override
	public boolean verify(byte[] message, byte[] mac) throws CryptexClientException {
		// The expected MAC is recomputed remotely, so verification costs one network call and can
		// throw anything that getMac throws.
		byte[] returnedMac = getMac(message);

		// A null on either side, or differing lengths, returns false before any bytes are
		// compared.
		if (returnedMac == null || mac == null || returnedMac.length != mac.length) {
			return false;
		}

		// Every byte is XORed and the results ORed together, so the loop runs the full length
		// whatever the position of a mismatch. For example, {1,2} against {1,3} gives 0 | 1 = 1,
		// so the result is false.
		int diff = 0;
		for (int i = 0; i < mac.length; i++) {
			diff |= returnedMac[i] ^ mac[i];
		}

		return diff == 0;
	}

	@Override
	public byte[] wrap(byte[] plainKey, KeyWrapStrategy strategy) throws CryptexClientException {
		MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
		extraParam.add("keyWrapStrategy", strategy.name());
		
		// The strategy name is sent as an extra keyWrapStrategy parameter; wrap reports failures
		// as ENCRYPTION_ERROR and unwrap as DECRYPTION_ERROR.
		return requestCryptoOperationWithParams(plainKey, extraParam, CryptexResourceURL.PRESHARED_KEY_WRAP, "wrap", CryptexClientErrorType.ENCRYPTION_ERROR);
	}
	
	@Override
	public byte[] unwrap(byte[] wrappedKey, KeyWrapStrategy strategy) throws CryptexClientException {
		MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
		extraParam.add("keyWrapStrategy", strategy.name());
		
		return requestCryptoOperationWithParams(wrappedKey, extraParam, CryptexResourceURL.PRESHARED_KEY_UNWRAP, "unwrap", CryptexClientErrorType.DECRYPTION_ERROR);
	}

	@Override
	public CipherSpec getCipherSpec() {
		return cipherSpec;
	}

	@Override
	public MacSpec getMacSpec() {
		return macSpec;
	}

	@Override
	ILog getLogger() {
		return logger;
	}

	@Override
	protected String getTracerName(String operation) {
		// For example, getTracerName("mac.creation") returns
		// "CryptexClient.WS.PresharedKey.mac.creation".
		return String.format("CryptexClient.WS.PresharedKey.%s", operation);
	}

	@Override
	protected MultivaluedMap<String, String> getParams(byte[] data) {
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		
		// putSingle keeps one value per key. The data is Base64-encoded on each request, while pke
		// and pkh are already encoded.
		params.putSingle("keyName", this.hwKey);
		params.putSingle("pke", this.b64Pke);
		params.putSingle("pkh", this.b64Pkh);
		params.putSingle("cipherSpecId", Integer.toString(this.cipherSpec.getCipherSpecId()));
		params.putSingle("macSpecId", Integer.toString(this.macSpec.getMacSpecId()));
		params.putSingle("data", CryptexB64.encode(data, true));
		params.putSingle("envelopeVersion", Integer.toString(this.envelopeVersion));
		return params;
	}

	@Override
	public byte[] getCacheableTicket() {
		// This warning is logged on every call, and callers get null instead of a ticket.
		logger.warn("Legacy PSK does not support ticketing");
		return null;
	}

	@Override
	public boolean setCacheableTicket(byte[] ticket) {
		logger.warn("Legacy PSK does not support ticketing");
		return false;
	}

}
