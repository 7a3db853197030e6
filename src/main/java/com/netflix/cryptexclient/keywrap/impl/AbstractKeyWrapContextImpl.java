package com.netflix.cryptexclient.keywrap.impl;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.keywrap.GenericKeyWrapper;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.envelope.IKeyWrapEnvelopeProcessor;
import com.netflix.cryptexclient.keywrap.envelope.InvalidKeyWrapEnvelopeException;
import com.netflix.cryptexclient.keywrap.envelope.KeyWrapEnvelopeProcessorFactory;
import com.netflix.cryptexclient.keywrap.envelope.KeyWrapEnvelopeProperties;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * Implmentation of KeyWrapContext, that represents
 * a valid context to wrap and unwrap keys.
 * Handles requesting and usage of keys, as well as
 * provisioning third party credentials.
 */
public class AbstractKeyWrapContextImpl implements IKeyWrapContext {

	/**
	 * One processor is shared by every context and both directions, so envelopes written by
	 * makeEnvelope are read back by the same encoder.
	 */
	private static IKeyWrapEnvelopeProcessor processor = KeyWrapEnvelopeProcessorFactory.getKeyWrapEnvelopeProcessor();
	private static final ILog logger = LogManager.getLogger(AbstractKeyWrapContextImpl.class);
	private final String keySetName;
	private final KeyWrapStrategy strategy;
	private final IKeyManager keyManager;

	/**
	 * Constructor.
	 * @param keySetName - name of keySet associated with this context
	 * @param strategy - strategy to be used to wrap/unwrap with this context
	 * @param keyManager - reference to keystore manager, used to obtain information about keys
	 */
	public AbstractKeyWrapContextImpl(String keySetName, KeyWrapStrategy strategy, IKeyManager keyManager) {
		// Null arguments fail here at construction, not later on the first wrap or unwrap.
		Preconditions.checkNotNull(keySetName);
		Preconditions.checkNotNull(strategy);
		Preconditions.checkNotNull(keyManager);
		this.keySetName = keySetName;
		this.strategy = strategy;
		this.keyManager = keyManager;
	}

	/**
	 * Wraps the key with the context's AES key and strategy
	 * and returns the result in an envelope.
	 */
	@Override
	public byte[]  wrap(byte[] keyToWrap) {
		return wrapWithCredentials(keyToWrap, true, null, null);
	}

	/**
	 * Wraps the key with the context's AES key and strategy
	 * and returns the raw result without an envelope.
	 */
	@Override
	public byte[]  wrapRaw(byte[] keyToWrap) {
		return this.wrapWithCredentials(keyToWrap, false, null, null);
	}

	/**
	 * Validates and opens the envelope, then unwraps the key
	 * with the context's AES key and strategy.
	 */
	@Override
	public byte[]  unwrap(byte[] wrappedKey) {
		return this.unwrapWithCredentials(wrappedKey, true, null, null);
	}

	/**
	 * Unwraps a raw wrapped key (no envelope)
	 * with the context's AES key and strategy.
	 */
	@Override
	public byte[]  unwrapRaw(byte[] wrappedKey) {
		return this.unwrapWithCredentials(wrappedKey, false, null, null);
	}

	/**
	 * retrieves the key definition associated with this context
	 * from the provided key manager
	 * @return the KeyDefinition associated with this context
	 * @throws GeneralCryptexException if key cannot be retrieved
	 */
	protected KeyDefinition getKeyDefinition() {
		// The key definition is fetched from the key manager on every call and never cached in
		// this context.
		KeyDefinition keyDef = keyManager.getKeyInfo(KeyType.ENCRYPTION_KEY, keySetName);
		if (keyDef == null) {
			// A missing definition is logged, then thrown as GeneralCryptexException, so callers
			// never get a null key.
			logger.errorf("Could not find key defintion in provided manager: %s", new Object[]{keySetName});
			throw new GeneralCryptexException("Got null key definition for " + keySetName);
		}
		return keyDef;
	}

	public String getKeySetName() {
		return keySetName;
	}

	public KeyWrapStrategy getKeyWrapStrategy() {
		return this.strategy;
	}

	/**
	 * uses third party credentials to wrap.
	 * returns an envelope when useEnvelope is set, otherwise the raw result
	 * @param keyToWrap the input key to wrap
	 * @param user for Third party creds (HW)
	 * @param password for for Third party creds (HW)
	 * @return the wrapped key, optionally in an envelope
	 */
	public byte[] wrapWithCredentials(byte[] keyToWrap, boolean useEnvelope, String user, String password){
		//fetch a cipher configuration (HW or Local)
		ICryptoConfiguration config = null;
		try {
			// Null user and password come from wrap, wrapRaw, unwrap and unwrapRaw. A
			// ThirdPartyCryptoException is rethrown as GeneralCryptexException naming only the
			// user.
			config = CryptoConfigurations.getCipherConfiguration(getKeyDefinition(), user, password, null);
			logger.debugf("Config to string: %s", new Object[]{config.toString()});
		} catch (ThirdPartyCryptoException e) {
			logger.errorf("Error with hw credentials for user: %s", new Object[]{user});
			throw new GeneralCryptexException(String.format("Error with hw credentials for user: %s", user));
		}

		// A new wrapper is built for each call from this context's strategy and the configuration
		// just fetched.
		GenericKeyWrapper wrapper = new GenericKeyWrapper(strategy, config);
		byte[] rawResult = wrapper.wrap(getKeyDefinition().getSecretKeySpec(), keyToWrap);

		// The envelope records key ID, version and strategy ID, which validateEnvelope checks
		// again on unwrap.
		if (useEnvelope) {
			return makeEnvelope(rawResult);
		}else{
			return rawResult;
		}

	}


	/**
	 * Unwraps an AES Key using third party credentials 
	 * @param keyEnvelopeOrKey wrapped key (in an envelope when useEnvelope is set) to Unwrap
	 * @param user for Third party creds (HW)
	 * @param password for for Third party creds (HW)
	 * @return the unwrapped key
	 */
	public byte[] unwrapWithCredentials(byte[] keyEnvelopeOrKey, boolean useEnvelope, String user, String password){
		//fetch a cipher configuration (HW or Local)

		ICryptoConfiguration config = null;
		try {
			config = CryptoConfigurations.getCipherConfiguration(getKeyDefinition(), user, password, null);
			logger.debugf("Config to string: %s", new Object[]{config.toString()});
		} catch (ThirdPartyCryptoException e) {
			logger.errorf("Error with hw credentials for user: %s", new Object[]{user});
			throw new GeneralCryptexException(String.format("Error with hw credentials for user: %s", user));
		}

		GenericKeyWrapper unwrapper = new GenericKeyWrapper(strategy, config);
		// Validation runs before decoding. An envelope made by another key, version or strategy
		// fails with InvalidKeyWrapEnvelopeException before any unwrap is tried.
		if (useEnvelope) {
			this.validateEnvelope(keyEnvelopeOrKey);
			byte[] decodedData = processor.decode(keyEnvelopeOrKey);
			return unwrapper.unwrap(getKeyDefinition().getSecretKeySpec(), decodedData);
		}else{
			return unwrapper.unwrap(getKeyDefinition().getSecretKeySpec(), keyEnvelopeOrKey);
		}
	}

	/**
	 * Examines the provided keyWrap envelope and
	 * confirms that it was generated using this context.
	 * Confirms the keyID attribute and keyVersion attribute
	 * also confirms the strategy ID.
	 * If any of these issues are broken, will throw an exception.
	 * @param keyWrapEnvelopeBytes
	 */
	public void validateEnvelope(byte[] keyWrapEnvelopeBytes) {
		KeyWrapEnvelopeProperties envelope = processor.getEnvelope(keyWrapEnvelopeBytes);
		//confirm key ID of envelope matches context
		if (null != envelope.getStringProperty("keyID")) {
			short keyIDEnv = Short.parseShort(envelope.getStringProperty("keyID"));
			// Both sides are narrowed to short, matching how makeEnvelope writes the ID. For
			// example, key ID 70000 becomes 4464 on both sides, so they still compare equal.
			short keyID = getKeyDefinition().getKeyId().shortValue();
			if (keyID != keyIDEnv) {
				throw new InvalidKeyWrapEnvelopeException(String.format("KeyID in envelope [%d] does not match key ID of KeyWrap Context [%d]", keyIDEnv, keyID));
			}
		}

		//validate version of the envelope matches that of the context
		if (null != envelope.getStringProperty("keyVersion")) {
			short versionEnv = Short.parseShort(envelope.getStringProperty("keyVersion"));
			short version = getKeyDefinition().getVersion().shortValue();
			if (version != versionEnv) {
				throw new InvalidKeyWrapEnvelopeException(String.format("KeyVersion in envelope [%d] does not match key version of KeyWrap Context [%d]", versionEnv, version));
			}
		}
		
		//validate strategy matches that of the envelope
		if (null != envelope.getStringProperty("strategyID")) {
			// The ID is compared with this context's strategy. For example, an envelope carrying
			// "5" is rejected by an RFC3394 context, whose ID is 3.
			short strategyIDEnv = Short.valueOf(envelope.getStringProperty("strategyID"));
			if(strategy.getID() != strategyIDEnv){
				throw new InvalidKeyWrapEnvelopeException(String.format("Strategy in envelope [%d] does not match algorithm of Context [%d]", strategyIDEnv, strategy.getID()));
			}
		}
	}

	/**
	 * makes the envelope around provided key
	 * @param wrappedBytes already wrapped key bytes to place in envelope
	 * @return abstract wrapped key representation
	 */
	public byte[] makeEnvelope(byte[] wrappedBytes) {
		// Key ID and version are narrowed to short here, the same width validateEnvelope compares
		// against.
		return processor.encode(
				getKeyDefinition().getKeyId().shortValue(),
				getKeyDefinition().getVersion().shortValue(),
				this.getKeyWrapStrategy(),
				wrappedBytes
				);
	}


}
