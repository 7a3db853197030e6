/*
 * Provides decryption only: each decrypt call first tries to decrypt on this machine and, if that
 * is not possible, POSTs the cipher text to the configured DECRYPTION resource. The option's
 * envelope setting decides how keys are found. With an envelope, the key id is decoded from the
 * cipher bytes themselves; without one, the key set and optional key version are used. For remote
 * calls, the REST adapter is chosen by the looked-up key's sensitivity level. All encrypt methods
 * and getCryptoSupport throw UnsupportedOperationException. The option set through setOption is
 * also handed to the inner context that decrypts enveloped data locally.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.CipherContextOption;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelopeInfo;
import com.netflix.cryptexclient.common.envelope.ICipherSpecResolver;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.localclient.BasicCipherContextImpl;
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
 * 
 * CipherContext that knows how to talk to WS to do Crypto stuff
 * 
 */
public class BasicWSCipherContextImpl implements ICipherContext {

	private static final ILog logger = LogManager
			.getLogger(WSCipherContextImpl.class);
	/**
	 * Evaluated once when the class loads, so changing the log level later does not re-enable or
	 * silence the guarded debug messages in the decrypt methods.
	 */
	private static final boolean debug = logger.isDebugEnabled();
	private final IKeyStorageManager keyStorageManager;
	/**
	 * Used only for local decryption of enveloped cipher bytes; setOption keeps its option in step
	 * with this instance's option.
	 */
	private final ICipherContext basicCryptexClient = new BasicCipherContextImpl();
	/**
	 * Passed to EncryptionEnvelope.decode so the envelope's cipher spec can be resolved while
	 * decoding.
	 */
	private final ICipherSpecResolver cipherSpecResolver = CipherSpecManager
			.getInstance();
	/**
	 * Starts as a builder default and is replaced by setOption; every envelope check in this class
	 * reads it through getOption.
	 */
	private CipherContextOption option = CipherContextOption.newBuilder()
			.build();
	/**
	 * Null means no version: no keyVersion POST parameter is sent, and null is passed to
	 * retrieveWSLocalKey for non-envelope lookups.
	 */
	private final Integer keyVersion;
	
	/**
	 * This constructor assumes no KeyVersion specified.
	 * @param keyStorageManager
	 */
	public BasicWSCipherContextImpl(IKeyStorageManager keyStorageManager) {
		this.keyVersion = null;
		this.keyStorageManager = keyStorageManager;
	}

	/**
	 * Constructs a {@link BasicWSCipherContextImpl} instance with explicit key version
	 * @param keyVersion
	 * @param keyStorageManager
	 */
	public BasicWSCipherContextImpl(Integer keyVersion,
			IKeyStorageManager keyStorageManager) {
		this.keyVersion = keyVersion;
		this.keyStorageManager = keyStorageManager;
	}

	// without envelope the key is looked up by key set and version, otherwise by the envelope's key id
	private WSLocalKey getWSLocalKey(byte[] cipherBytes, Integer keyVersion) {
		if (!getOption().isUsingEnvelope()) {
			return getKeyStorageManager().retrieveWSLocalKey(getKeySet(), keyVersion);
		}
		// The envelope decoded here supplies the integer key id; the key version argument is
		// ignored on this branch.
		EncryptionEnvelopeInfo envelope = getCipherEnvelope(cipherBytes);
		return getKeyStorageManager().retrieveWSLocalKey(envelope.getKeyIdAsInt(), KeyType.ENCRYPTION_KEY);

	}

	/**
	 * Adds parameters only when no envelope is used, so optUseEnvelope is always sent as "false"
	 * and nothing is added for enveloped data. The IV is sent Base64-encoded, and only when it is
	 * non-null and has at least one byte.
	 */
	protected void addOptionsToParameter(
			MultivaluedMap<String, String> postParams) {

		if (!getOption().isUsingEnvelope()) {

			postParams.add("optUseEnvelope",
					Boolean.toString(getOption().isUsingEnvelope()));

			if (getOption().getIv() != null
					&& getOption().getIv().length != 0) {
				postParams.add("optIv",
						CryptexB64.encode(getOption().getIv()));
			}
		}
	}

	@Override
	public byte[] decrypt(byte[] cipherBytes) throws InsufficientPrivilegeException,
			InvalidCipherTextException {
		// Null and zero-length input are rejected the same way, with NullPointerException rather
		// than IllegalArgumentException.
		if (cipherBytes == null || cipherBytes.length == 0)
			throw new NullPointerException(
					"Argument cipherBytes can't be null or empty");
		// try to decrypt locally
		byte[] plainBytes = performDecryptLocally(cipherBytes);
		// A null result from the local attempt means the key cannot be used here, so the call
		// falls through to the server.
		if (plainBytes != null) {
			if (debug) {
				logger.debug("decryption byte[] cipherBytes was done locally");
			}
			return plainBytes;
		}

		// For example, without an envelope and with key version 3, this sends cipherBytes,
		// cipherSpecName, keySetName, keyVersion="3", optUseEnvelope="false", and optIv if one is
		// set.
		MultivaluedMap<String, String> postParams = getDecryptionParams(cipherBytes);

		// Make REST call to server for decryption
		WSLocalKey key = getWSLocalKey(cipherBytes, getKeyVersion());
		String b64Result = getRestClient(key).cryptexPost(String.class,
				CryptexResourceURL.DECRYPTION.getURL(), postParams,
				"Decryption");
		// This endpoint returns the plain bytes as Base64 text, unlike the String overload, which
		// returns the server's text unchanged.
		return CryptexB64.decodeToByteArray(b64Result);
	}

	private MultivaluedMap<String, String> getDecryptionParams(byte[] cipherBytes) {
		// Setup POST parameters
		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		// The raw bytes go under "cipherBytes"; the String path sends "cipherText" and "charSet"
		// instead, which tells the two request shapes apart.
		postParams.add("cipherBytes",
				CryptexB64.encode(cipherBytes));

		// shall we use envelope?
		if (!getOption().isUsingEnvelope()) {
			postParams.add("cipherSpecName", getCipherSpec()
					.getCipherSpecName());
			postParams.add("keySetName", getKeySet().name());
			if (getKeyVersion() != null) {
				postParams.add("keyVersion",
						getKeyVersion().toString());
			}
		}

		addOptionsToParameter(postParams);

		return postParams;
	}

	@Override
	public byte[] decryptToByteArray(String b64CipherText)
			throws InsufficientPrivilegeException, InvalidCipherTextException {
		// StringUtils.isEmpty does not trim, so whitespace-only input passes this check and goes
		// to Base64 decoding.
		if (StringUtils.isEmpty(b64CipherText))
			throw new NullPointerException(
					"Argument b64CipherText can't be null");

		byte[] encryptedBytes = CryptexB64.decodeToByteArray(b64CipherText);
		// If decoding yields null or no bytes, decrypt(byte[]) throws NullPointerException.
		return decrypt(encryptedBytes);
	}

	/**
	 * Decrypts {@code b64CipherText} to {@link String} instance using UTF-8
	 * 
	 * @throws NullPointerException
	 *             if {@code b64CipherText} is null or empty
	 */
	@Override
	public String decrypt(String b64CipherText)
			throws InsufficientPrivilegeException, InvalidCipherTextException {
		if (StringUtils.isEmpty(b64CipherText))
			throw new NullPointerException(
					"Argument b64CipherText can't be null");
		try {
			// UTF-8 must be supported by every Java platform, so the catch below is not expected
			// to run in practice.
			return decrypt(b64CipherText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(
					"Encountered problem during character encoding: "
							+ e.getMessage(), e);
			throw new GeneralCryptexException(
					"Encountered problem during URL encoding: " + e.getMessage(), e);
		}
	}

	@Override
	public EncryptionEnvelopeProperty getEncryptionEnvelope(String b64Ciphertext)
			throws InvalidCipherTextException {
		if (StringUtils.isEmpty(b64Ciphertext))
			throw new NullPointerException(
					"Argument b64CipherText can't be null");
		// Reads the field directly rather than through getKeyStorageManager, so an override of
		// that getter does not affect envelope lookups.
		return keyStorageManager.getEncryptionEnvelope(b64Ciphertext);
	}

	@Override
	public EncryptionEnvelopeProperty getEncryptionEnvelope(byte[] cipherBytes)
			throws InvalidCipherTextException {
		// The byte form is Base64-encoded and delegated, so the null and empty checks happen in
		// the String overload after encoding.
		String cipherText = CryptexB64.encode(cipherBytes);
		return getEncryptionEnvelope(cipherText);
	}

	/**
	 * This class doesn't support encryption. All "encrypt" methods will throw
	 * {@link UnsupportedOperationException}
	 */
	@Override
	public byte[] encrypt(byte[] bytes) throws InsufficientPrivilegeException,
			CipherSpecException {
		// The message uses the runtime class name, so a subclass reports its own name.
		throw new UnsupportedOperationException(
				"This instance of ICipherContext " + getClass().getName()
						+ " doesn't support encryption");
	}

	/**
	 * This class doesn't support encryption. All "encrypt" methods will throw
	 * {@link UnsupportedOperationException}
	 */
	@Override
	public String encrypt(String plainText)
			throws InsufficientPrivilegeException, CipherSpecException {
		throw new UnsupportedOperationException(
				"This instance of ICipherContext " + getClass().getName()
						+ " doesn't support encryption");

	}

	/**
	 * This class doesn't support encryption. All "encrypt" methods will throw
	 * {@link UnsupportedOperationException}
	 */
	@Override
	public String encrypt(String plainText, boolean webFriendly)
			throws InsufficientPrivilegeException, CipherSpecException {
		throw new UnsupportedOperationException(
				"This instance of ICipherContext " + getClass().getName()
						+ " doesn't support encryption");
	}

	/**
	 * This class doesn't support encryption. All "encrypt" methods will throw
	 * {@link UnsupportedOperationException}
	 */
	@Override
	public String encrypt(String plainText, String charSet)
			throws InsufficientPrivilegeException,
			UnsupportedEncodingException, CipherSpecException {
		throw new UnsupportedOperationException(
				"This instance of ICipherContext " + getClass().getName()
						+ " doesn't support encryption");
	}

	/**
	 * This class doesn't support encryption. All "encrypt" methods will throw
	 * {@link UnsupportedOperationException}
	 */
	@Override
	public String encrypt(String plainText, String charSet, boolean webFriendly)
			throws InsufficientPrivilegeException,
			UnsupportedEncodingException, CipherSpecException {
		throw new UnsupportedOperationException(
				"This instance of ICipherContext " + getClass().getName()
						+ " doesn't support encryption");

	}

	/** Always return null here */
	@Override
	public CipherSpec getCipherSpec() {
		// Non-envelope parameter building and local decryption read the cipher spec name from this
		// getter.
		return null;
	}

	/** Always return null here */
	@Override
	public KeySet getKeySet() {
		// Non-envelope key lookup, local-capability checks and parameters all take the key set
		// from this getter.
		return null;
	}

	/**
	 * Converts the key's sensitivity level with KeySensitivity.valueOf and asks the manager's REST
	 * handler for the matching adapter.
	 */
	protected CryptexRestClientAdapter getRestClient(WSLocalKey key) {
		return getKeyStorageManager().getRestClientHandler()
				.getAdapterForSensitivity(
						KeySensitivity.valueOf(key.getSensitivityLevel()));
	}

	/**
	 * All key lookups, local-capability checks and REST client choices go through this getter,
	 * except getEncryptionEnvelope.
	 */
	protected IKeyStorageManager getKeyStorageManager() {
		return keyStorageManager;
	}

	@Override
	public ICryptoCipherSupport getCryptoSupport() {
		throw new UnsupportedOperationException(getClass().getName()
				+ " doesn't support Crypto decryption. ");
	}

	private String performDecryptLocally(String b64CipherText, String charSet)
			throws UnsupportedEncodingException {
		// A failed Base64 decode is reported as InvalidCipherTextException here, so the caller's
		// own null check on the same decode is reached only after a local miss.
		byte[] cipherBytes = CryptexB64.decodeToByteArray(b64CipherText);
		if (cipherBytes == null)
			throw new InvalidCipherTextException("Unable to B64 decode '"
					+ b64CipherText + "'");

		byte[] plainBytes = performDecryptLocally(cipherBytes);
		// The charset is applied only after a successful local decryption, so an unknown charset
		// surfaces as UnsupportedEncodingException at that point.
		if (plainBytes != null)
			return new String(plainBytes, charSet);
		else
			return null;

	}

	/**
	 * Returns null rather than throwing when this machine cannot decrypt; both public decrypt
	 * paths rely on that to fall back to the server.
	 */
	private byte[] performDecryptLocally(byte[] cipherBytes) {
		if (!getOption().isUsingEnvelope()) {
			if (!getKeyStorageManager().canDecryptLocally(getKeySet())) {
				return null;
			}

			// A new local context is built on each call and given the current option, so IV and
			// envelope settings match this instance.
			ICipherContext decryptor = new LocalCipherContextImpl(getKeySet()
					.name(), getCipherSpec());
			decryptor.setOption(getOption());
			// yes, we can decrypt it
			return decryptor.decrypt(cipherBytes);
		} else {
			// On a local miss, the remote path decodes the envelope again in getWSLocalKey, so
			// enveloped data is decoded twice per remote decrypt.
			EncryptionEnvelopeInfo encryptionEnvObj = getCipherEnvelope(cipherBytes);
			Integer keyId = encryptionEnvObj.getKeyIdAsInt();
			if (getKeyStorageManager().canDecryptLocally(keyId)) {
				// basicCryptexClient already received this option through setOption, so it is not
				// set again here.
				return basicCryptexClient.decrypt(cipherBytes);
			}
			return null;
		}
	}

	private EncryptionEnvelopeInfo getCipherEnvelope(byte[] cipherBytes) {
		EncryptionEnvelopeInfo encryptionEnvObj = null;
		encryptionEnvObj = EncryptionEnvelope.decode(cipherBytes,
				cipherSpecResolver);
		// Unlike the decrypt methods, this call is not guarded by the debug flag, so toString runs
		// on every decode.
		logger.debug("encryptionEnvObj: " + encryptionEnvObj.toString());
		return encryptionEnvObj;
	}

	@Override
	public String decrypt(String b64CipherText, String charSet)
			throws InsufficientPrivilegeException,
			InvalidCipherTextException, UnsupportedEncodingException {
		if (StringUtils.isEmpty(b64CipherText))
			throw new NullPointerException(
					"Argument b64CipherText can't be null");
		if (StringUtils.isEmpty(charSet))
			throw new NullPointerException("Argument charSet can't be null");

		// try to decrypt locally
		String plainText = performDecryptLocally(b64CipherText, charSet);
		if (plainText != null) {
			if (debug) {
				logger.debug("decryption decrypt(String b64CipherText, String charSet) was done locally");
			}
			return plainText;
		}

		// had to do it remotely
		byte[] cipherBytes = CryptexB64.decodeToByteArray(b64CipherText);
		if (cipherBytes == null)
			throw new InvalidCipherTextException(String.format(
					"The cipher text %s is not properly Base64 encoded. ",
					b64CipherText));

		MultivaluedMap<String, String> postParams = getDecryptionParams(
				b64CipherText, charSet);

		// Make REST call to server
		WSLocalKey key = getWSLocalKey(cipherBytes, getKeyVersion());
		// The server is asked to apply charSet and returns the plain text, so no Base64 decoding
		// follows, unlike decrypt(byte[]).
		return getRestClient(key).cryptexPost(String.class,
				CryptexResourceURL.DECRYPTION.getURL(), postParams, "Decryption");
	}

	private MultivaluedMap<String, String> getDecryptionParams(
			String b64CipherText, String charSet) {
		// Setup POST parameters
		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		postParams.add("cipherText", b64CipherText);
		postParams.add("charSet", charSet);
		if (!getOption().isUsingEnvelope()) {
			postParams.add("cipherSpecName", getCipherSpec()
					.getCipherSpecName());
			postParams.add("keySetName", getKeySet().name());
			if (getKeyVersion() != null) {
				postParams.add("keyVersion", getKeyVersion()
						.toString());
			}

		}

		addOptionsToParameter(postParams);
		return postParams;
	}

	@Override
	public void setOption(CipherContextOption option) {
		// The same option reference is shared with basicCryptexClient, so both the local envelope
		// path and parameter building see one set of settings.
		this.option = option;
		// Must stay paired with the assignment above, or local envelope decryption would use stale
		// settings.
		basicCryptexClient.setOption(option);
	}

	@Override
	public CipherContextOption getOption() {
		return option;
	}
	/**
	 * Read both when building POST parameters and when looking up the key for non-envelope data.
	 */
	public Integer getKeyVersion() {
		return keyVersion;
	}

	
}
