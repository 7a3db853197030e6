/*
 * Encrypts strings and byte arrays for a fixed key set and cipher spec, asking the key storage
 * manager on each call whether that key set and version may be encrypted in-process. If allowed,
 * the work goes to a local cipher context built at construction. Otherwise the parameters are
 * posted as a form to the encryption resource through a REST client obtained for the retrieved
 * local key. Options set on this context are forwarded to both the inherited web service path and
 * the local context. Byte input and output travel base64-encoded over the wire.
 */
package com.netflix.cryptexclient.wsclient;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.CipherContextOption;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.localclient.LocalCipherContextImpl;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of ICipherContext to make encryption/decryption calls over 
 * web service.
 * 
 */
public class WSCipherContextImpl extends BasicWSCipherContextImpl {

	private static final ILog logger = LogManager.getLogger(WSCipherContextImpl.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not turn the debug
	 * message in encrypt on or off.
	 */
	private static final boolean debug = logger.isDebugEnabled();
	
	private final KeySet keySet;
	private final CipherSpec cipherSpec;
	
	// used when the key storage manager allows encrypting locally
	private final ICipherContext localCryptexClient;
	
	/**
	 * Constructor without key version
	 */
	public WSCipherContextImpl(KeySet keySet, CipherSpec cipherSpec, IKeyStorageManager keyStorageManager) {
		// A null key version is passed on to both the superclass and the local context; the
		// parameter builders then leave keyVersion out of the request.
		this(keySet, cipherSpec, null, keyStorageManager);
	}
	
	/**
	 * Constructor that uses the key version
	 */
	public WSCipherContextImpl(KeySet keySet, CipherSpec cipherSpec, Integer keyVersion, IKeyStorageManager keyStorageManager) {
		super(keyVersion, keyStorageManager);
		
		Preconditions.checkNotNull(keySet);
		Preconditions.checkNotNull(cipherSpec);
		
		this.keySet = keySet;
		this.cipherSpec = cipherSpec;
		// Built eagerly with the same key set name, spec and version, so the local path is ready
		// whenever the key storage manager allows it, even if it never does.
		this.localCryptexClient = new LocalCipherContextImpl(keySet.name(), cipherSpec, keyVersion, true);
	}
	
	public void setOption(CipherContextOption option) {
		super.setOption(option);
		// Forwarding keeps the local path in step with the options that addOptionsToParameter
		// sends on the server path.
		localCryptexClient.setOption(option);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String encrypt(String plainText) throws InsufficientPrivilegeException {
		// An empty string is rejected as well as null, and both raise NullPointerException rather
		// than IllegalArgumentException.
		if (StringUtils.isEmpty(plainText)) {
			throw new NullPointerException("Argument plainText can\'t be null");
		}
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below should not
			// be reached in practice.
			return encrypt(plainText, "UTF-8", false);
		} catch (UnsupportedEncodingException uee) {
			logger.error("Encountered problem during character encoding: " + uee.getMessage(), uee);
			throw new GeneralCryptexException("Encountered problem during URL encoding: " + uee.getMessage(), uee);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String encrypt(String plainText, boolean webFriendly) throws InsufficientPrivilegeException {
		if (StringUtils.isEmpty(plainText)) {
			throw new NullPointerException("Argument plainText can\'t be null");
		}
		try {
			return encrypt(plainText, "UTF-8", webFriendly);
		} catch (UnsupportedEncodingException uee) {
			logger.error("Encountered problem during character encoding: " + uee.getMessage(), uee);
			throw new GeneralCryptexException("Encountered problem during URL encoding: " + uee.getMessage(), uee);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String encrypt(String plainText, String charSet) throws InsufficientPrivilegeException, UnsupportedEncodingException {
		// No checks here; the three-argument overload validates both arguments.
		return encrypt(plainText, charSet, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String encrypt(String plainText, String charSet, boolean webFriendly) throws InsufficientPrivilegeException, UnsupportedEncodingException {
		if (StringUtils.isEmpty(plainText)) {
			throw new NullPointerException("Argument plainText can\'t be null");
		}
		if (StringUtils.isEmpty(charSet)) {
			throw new NullPointerException("Argument charSet can\'t be null");
		}

		if (debug) logger.debug("Performing encryption with charset: \'" + charSet + "\'");
		
		// The local attempt comes first; a null result means local encryption was not allowed, and
		// control falls through to the web service call.
		String cipherText = performEncryptLocally(plainText, charSet, webFriendly);
		if (cipherText != null) {
			return cipherText;
		}
		
		MultivaluedMap<String, String> postParams = getEncryptionParams(plainText, charSet, webFriendly);
		WSLocalKey key = getWSLocalKey();
		// The server's reply string is returned unchanged as the cipher text.
		return this.getRestClient(key).cryptexPost(String.class, CryptexResourceURL.ENCRYPTION.getURL(), postParams, getEncryptionTracerName(this.keySet));
	}
	
	private MultivaluedMap<String, String> getEncryptionParams(String plainText, String charSet, boolean webFriendly) {
		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		postParams.add("keySetName", keySet.name());
		// The constructor rejects a null cipherSpec, so in practice this parameter is always sent.
		if (cipherSpec != null) {
			postParams.add("cipherSpecName", cipherSpec.getCipherSpecName());
		}
		postParams.add("plainText", plainText);
		postParams.add("charSet", charSet);
		// Sent as the text "true" or "false".
		postParams.add("webFriendly", Boolean.toString(webFriendly));
		if (this.getKeyVersion() != null) {
			postParams.add("keyVersion", this.getKeyVersion().toString());
		}
		// Options are added last, after the fixed parameters.
		addOptionsToParameter(postParams);
		return postParams;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] encrypt(byte[] plainBytes) throws InsufficientPrivilegeException {
        // Both null and zero-length arrays are rejected, with the same exception type as the
        // string overloads.
        if (plainBytes == null || plainBytes.length == 0) {
			throw new NullPointerException("Argument plainBytes can\'t be null or empty");
        }
		
		byte[] cipherBytes = performEncryptLocally(plainBytes);
		if (cipherBytes != null) {
			return cipherBytes;
		}
		
		MultivaluedMap<String, String> postParams = getEncryptionParams(plainBytes);
		WSLocalKey key = getWSLocalKey();
		String b64CipherText = this.getRestClient(key).cryptexPost(String.class, CryptexResourceURL.ENCRYPTION.getURL(), postParams, getEncryptionTracerName(this.keySet));
		// The server returns base64 text, which is decoded here so callers get raw bytes, unlike
		// the string overloads, which return the reply as text.
		return CryptexB64.decodeToByteArray(b64CipherText);
	}
	
	private String getEncryptionTracerName(KeySet keySet) {
		// For a key set named FOO this yields "Encryption.FOO".
		return "Encryption." + keySet.name();
	}

	private MultivaluedMap<String, String> getEncryptionParams(byte[] plainBytes) {
		// Form parameters are strings, so the raw bytes are sent base64-encoded under plainBytes.
		String b64PlainBytes = CryptexB64.encode(plainBytes);
		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		postParams.add("keySetName", keySet.name());
		if (cipherSpec != null) {
			postParams.add("cipherSpecName", cipherSpec.getCipherSpecName());
		}
		if (this.getKeyVersion() != null) {
			postParams.add("keyVersion", this.getKeyVersion().toString());
		}
		postParams.add("plainBytes", b64PlainBytes);
		addOptionsToParameter(postParams);
		return postParams;
	}
	
	private WSLocalKey getWSLocalKey() {
		// Looked up on every server-side call, using the same key set and version that
		// canEncryptLocally was asked about.
		return this.getKeyStorageManager().retrieveWSLocalKey(this.getKeySet(), this.getKeyVersion());
	}
	
	// performs the encryption locally on the client if the key storage manager allows it,
	// otherwise returns null so the caller falls back to server side encryption
	private String performEncryptLocally(String plainText, String charSet, boolean webFriendly) throws UnsupportedEncodingException {
		// Because the check is repeated on every call, a change in the manager's answer takes
		// effect on the next encryption without rebuilding this context.
		if (this.getKeyStorageManager().canEncryptLocally(this.getKeySet(), this.getKeyVersion())) {
			return localCryptexClient.encrypt(plainText, charSet, webFriendly);
		}
		return null;
	}

	// performs the encryption locally on the client if the key storage manager allows it,
	// otherwise returns null so the caller falls back to server side encryption
	private byte[] performEncryptLocally(byte[] plainBytes) {
		if (this.getKeyStorageManager().canEncryptLocally(this.getKeySet(), this.getKeyVersion())) {
			return this.localCryptexClient.encrypt(plainBytes);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CipherSpec getCipherSpec() {
		return this.cipherSpec;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeySet getKeySet() {
		return this.keySet;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICryptoCipherSupport getCryptoSupport() {
		// A new support object is created on each call, sharing this context's key storage
		// manager.
		return new WSCustomerTokenCipherSupportImpl(getKeyStorageManager());
	}
}
