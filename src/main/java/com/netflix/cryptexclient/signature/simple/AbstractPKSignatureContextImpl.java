/*
 * Base for signature contexts that sign and verify with an asymmetric key pair found by key set
 * name in a key manager. The key definition is fetched again on each use, so envelopes and checks
 * follow the manager's current key id and version. Enveloped and raw variants of verification go
 * through one private helper, and subclasses implement sign and signRaw by calling the
 * four-argument sign. Envelopes written by makeEnvelope carry the key id, key version and
 * algorithm, which validateEnvelope compares with this context.
 */
package com.netflix.cryptexclient.signature.simple;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;
import com.netflix.cryptexclient.core.CryptexCipherConfiguration;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.signature.IPKSignatureEnvelopeProcessor;
import com.netflix.cryptexclient.signature.InvalidPKSignatureException;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.PKSignatureEnvelopeProcessorFactory;
import com.netflix.cryptexclient.signature.PKSignatureEnvelopeProperties;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public abstract class AbstractPKSignatureContextImpl implements IPKSignatureContext
{
	private static final ILog logger = LogManager.getLogger(AbstractPKSignatureContextImpl.class);
	private final IPKSignatureEnvelopeProcessor processor;
	private final PKSignatureAlg alg;
	private final String keySetName;
	private final IKeyManager keyManager;
	
	public AbstractPKSignatureContextImpl(String keySetName, PKSignatureAlg alg, IKeyManager keyManager) {
		// The envelope processor is obtained before the null checks, so it is set up even when the
		// constructor then throws.
		this.processor = PKSignatureEnvelopeProcessorFactory.getInstance().getPKSignatureEnvelopeProcessor();
		if(keySetName == null){
			throw new IllegalArgumentException("Cannot use null key set");
		}
		if(alg == null){
			throw new IllegalArgumentException("Cannot use null algorithm");
		}
		if(keyManager == null){
			throw new IllegalArgumentException("Cannot use null Key Manager");
		}
		this.alg = alg;
		this.keyManager = keyManager;
		this.keySetName = keySetName;
	}
	
	/**
	 * Each of the three envelope properties is checked only when present; a missing property is
	 * accepted. For example, an envelope with keyId "7" and no version passes when the key
	 * definition's id is 7.
	 */
	public void validateEnvelope(byte[] signatureEnvelopeBytes){
		//Try to check with the key ID stored in the envelope if it exists.
		PKSignatureEnvelopeProperties envelope = this.processor.getEnvelope(signatureEnvelopeBytes);
		if(null != envelope.getProperty("keyId")){		
			// The property text must parse as a short, otherwise a NumberFormatException escapes
			// instead of an InvalidPKSignatureException.
			short keyIDEnv = Short.parseShort(envelope.getProperty("keyId"));
			short keyID = getKeyDefinition().getKeyId().shortValue();
			if(keyID != keyIDEnv)
				throw new InvalidPKSignatureException(String.format(
						"KeyID in envelope [%d] does not match key ID of SignatureContext [%d]",keyIDEnv,keyID));
		}
		//Try to check with the key version stored in the envelope if it exists.
		if(null != envelope.getProperty("keyVersion")){		
			short versionEnv = Short.parseShort(envelope.getProperty("keyVersion"));
			short version = getKeyDefinition().getVersion().shortValue();
			if(version != versionEnv)
				throw new InvalidPKSignatureException(String.format(
						"KeyVersion in envelope [%d] does not match key version of SignatureContext [%d]",versionEnv,version));
		}
		//Try to check vs the algorithm ID in the envelope.
		if(null != envelope.getProperty("algId")){
			// The algorithm id is stored as a number and mapped back to the enum before comparing.
			PKSignatureAlg algEnv = PKSignatureAlg.getPKSignatureAlg(Short.valueOf(envelope.getProperty("algId")));
			if(!algEnv.equals(this.alg))
				throw new InvalidPKSignatureException(String.format("Algorithm in envelope [%s] does not match algorithm of Signature Context [%s]",algEnv.toString(), alg.toString()));
			}
	}
	
	/**
	 * The key id and version are narrowed to short, matching the short parse done in
	 * validateEnvelope.
	 */
	public byte[] makeEnvelope(byte[] signatureBytes){
		return this.processor.encode(getKeyDefinition().getKeyId().shortValue(), getKeyDefinition().getVersion().shortValue(), this.alg, signatureBytes);
	}
	
	/**
	 * Looked up fresh on each call; a null result is treated as a configuration error and raised
	 * as GeneralCryptexException.
	 */
	protected KeyDefinition getKeyDefinition(){
    	KeyDefinition keyDef = this.keyManager.getKeyInfo(KeyType.ASYMMETRIC_KEY_PAIR, this.keySetName);
    	if(keyDef == null){
    		logger.errorf("Could not find key defintion in provided manager: %s", this.keySetName);
    		throw new GeneralCryptexException("Got null key definition for " + this.keySetName);
    	}
    	return keyDef;
	}
	
    protected KeySensitivity getContextSensitivity(){
    	return getKeyDefinition().getSensitivity();
    }

	@Override
	public byte[] getEncodedPublicKey() {
		// Builds a key pair from the key definition and returns the public key's standard
		// encoding.
		return CryptexKeyPair.fromKeyDefinition(getKeyDefinition()).getPublicKey().getEncoded();
	}


	/**
	 * Verifies a signature that carries no envelope.
	 * 
	 * @param toSign
	 * @param signature
	 */
	@Override
	public boolean verifyRaw(byte[] toSign, byte[] signature) {
		return verify(toSign,signature,false);
	}

	/**
	 * Verifies an enveloped signature; the envelope is checked against this context's key and algorithm.
	 * 
	 * @param toSign
	 * @param signature
	 */
	@Override
	public boolean verify(byte[] toSign, byte[] signature) {
		return verify(toSign, signature, true);
	}
	
	/**
	 * For enveloped input the signature bytes are unwrapped first, then the envelope is checked
	 * against this context before any cryptographic work; raw input is verified as given.
	 */
	private boolean verify(byte[] toSign, byte[] signature, boolean enveloped){

		byte[] decodedSignature = enveloped ? this.processor.decode(signature): signature;
		
		if(enveloped)
			validateEnvelope(signature);
		
		CryptexCipherConfiguration config = CryptoConfigurations.getCryptexCipherConfiguration();
		Signature sigVerifier = config.getSignature(this.alg.getAlgorithm());
		
		try {
			// The public key comes from the shared cipher configuration, not from
			// getEncodedPublicKey, so subclasses that override that method do not affect
			// verification.
			sigVerifier.initVerify(config.getPublicKey(getKeyDefinition()));
			sigVerifier.update(toSign);
			return sigVerifier.verify(decodedSignature);
		} catch (SignatureException e) {
			logger.errorf("Error validating signature [%s]", CryptexB64.encode(signature));
			throw new GeneralCryptexException("Signature verification failed within Java provider and signature");
		} 
		catch (InvalidKeyException e){
			logger.errorf("Error handing public key [%s]", CryptexB64.encode(config.getPublicKey(getKeyDefinition()).getEncoded()));
			throw new GeneralCryptexException("Signature verification failed within Java provider handling public key: " + CryptexB64.encode(config.getPublicKey(getKeyDefinition()).getEncoded()));
		}

	}
	
	/**
	 * Signs with the private key from a configuration chosen per key definition, and hardware
	 * credentials are passed through unchanged. When enveloped, the raw signature is wrapped by
	 * makeEnvelope; otherwise it is returned as produced.
	 */
	public byte[] sign(byte[] toSign, boolean enveloped,String hwUser,String hwPassword){
		    
    	boolean completed = false;
    	ICryptoConfiguration config = null;

		try {
			// A credential failure is reported with the user name only; the
			// ThirdPartyCryptoException cause is not attached.
			config = CryptoConfigurations.getCipherConfiguration(this.getKeyDefinition(),hwUser,hwPassword,null);			
			logger.debugf("Config to string: %s", config.toString());
		} catch (ThirdPartyCryptoException e1) {
			logger.errorf("Error with hw credentials for user: %s", hwUser);
			throw new GeneralCryptexException(String.format("Error with hw credentials for user: %s",hwUser));
		}

        Signature signer = config.getSignature(this.getAlgorithm().getAlgorithm());
        
    	PrivateKey privateKey = config.getPrivateKey(this.getKeyDefinition());

        try {
    		// A failure here throws before the next try block, so the finally that clears the key
    		// stub cache does not run for it.
    		signer.initSign(privateKey);
		} catch (InvalidKeyException e) {
			logger.errorf("Error handing private key [%s]", this.getKeySetName());
			throw new GeneralCryptexException("Signature generation failed within Java provider handling private key: " + this.getKeySetName());
		}
    	        
        try{
	        signer.update(toSign);
	        
	        byte[] signature = enveloped? makeEnvelope(signer.sign()) : signer.sign();
	        // Set only after the signature, and the envelope when requested, are built; an
	        // exception from update, sign or makeEnvelope leaves it false.
	        completed = true;
        	return signature;
        }
        catch(SignatureException se){
			logger.errorf("Error generating signature [%s]", this.getKeySetName());
			throw new GeneralCryptexException("Signature verification failed within Java provider and signature");
        }
        finally{
        	//if we don't complete, that means an exception was thrown and we need to clear the key log cache.
        	if(!completed){
    			logger.warnf("Clearing key log due to signing error");
    			// Clears the configuration's cached key stubs so that the next signing attempt
    			// loads the key again.
    			config.clearKeyStubCache();			
        	}
        }
        
        
        
    }
	
	public PKSignatureAlg getAlgorithm(){
		return this.alg;
	}
	
	public String getKeySetName() {
		return keySetName;
	}
	
}
