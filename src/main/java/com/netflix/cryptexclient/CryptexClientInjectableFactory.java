package com.netflix.cryptexclient;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.dependency.AsymmetricCipherCommandFamily;
import com.netflix.cryptexclient.dependency.CipherContextCommandFamily;
import com.netflix.cryptexclient.dependency.CryptexDependencyEnvelopeCommand;
import com.netflix.cryptexclient.dependency.CryptexDependencyRandomCommand;
import com.netflix.cryptexclient.dependency.CryptexTruststoreContextCommandFamily;
import com.netflix.cryptexclient.dependency.CryptoCipherSupportCommand;
import com.netflix.cryptexclient.dependency.KeyWrapContextCommandFamily;
import com.netflix.cryptexclient.dependency.MacSimpleContextCommandFamily;
import com.netflix.cryptexclient.dependency.SignatureContextCommandFamily;
import com.netflix.cryptexclient.dependency.SignaturePGPContextCommandFamily;
import com.netflix.cryptexclient.dependency.SignatureProxiedContextCommandFamily;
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

/**
 * This class exposes a public API that clients can utilize.
 */

@Singleton
public class CryptexClientInjectableFactory {
    
    public static final CipherSpec DEFAULT_CIPHER_SPEC = CipherSpec.AES_256_CBC_PKCS5;
    /**
     * All getters forward to the manager's delegate, read again on every call rather than cached.
     * The manager assigns it only in initLibrary, so a call made before that fails with
     * NullPointerException.
     */
    private final CryptexClientManager manager;
    
    @Inject
    protected CryptexClientInjectableFactory(CryptexClientManager managerLibrary) {
        this.manager = managerLibrary;
    }
    
    /**
     * This method returns an instance of IKeyWrapContext useful for wrapping keys.
     * @param strategy
     * @param keySet
     * @return IKeyWrapContext
     */
    public IKeyWrapContext getKeyWrapContext(KeyWrapStrategy strategy, KeySet keySet) {
        // No argument checks happen here. Null strategy or key set values reach the delegate
        // unchanged.
        return manager.getDelegate().getKeyWrapContext(strategy, keySet);
    }
    
    /**
     * This method returns an instance of IAsymmetricCipherContext useful for
     * asymmetric encryption and key exchange.
     * @param alg
     * @param keySet
     * @return IAsymmetricCipherContext
     */
    public IAsymmetricCipherContext getAsymmetricCipherContext(AsymmetricEncryptionAlg alg, AsymmetricKeySet keySet) {
        // Arguments are passed through unchecked, as with the key wrap getter.
        return manager.getDelegate().getAsymmetricCipherContext(alg, keySet);
    }
    
    /**
     * This method returns an instance of IPKSignatureContext.
     * @param alg
     * @param keySet
     * @return IPKSignatureContext
     */
    public IPKSignatureContext getPKSignatureContext(PKSignatureAlg alg, AsymmetricKeySet keySet) {
        // Arguments are passed through unchecked.
        return manager.getDelegate().getPKSignatureContext(alg, keySet);
    }

    /**
     * This methods returns an instance of ISignatureProxiedContext.
     * @param alg
     * @param keyName
     * @return ISignatureProxiedContext
     */
    public ISignatureProxiedContext getSignatureProxiedContext(PKSignatureAlg alg, String keyName) {
        // keyName is forwarded as given. It is not checked for null or empty here, unlike the key
        // names in the pre-shared and model group methods.
        return manager.getDelegate().getProxiedSignatureContext(alg, keyName);
    }
    
    /**
     * This method returns ans instance of IPGPSignatureContext.
     * @param keySet keySet that has a privateKey set. 
     * @return IPGPSignatureContext
     */
    public IPGPSignatureContext getPGPSignatureContext(AsymmetricKeySet keySet) {
        // Each call builds a new no-argument time keeper. The overload below is the one that takes
        // an explicit signing timestamp.
        return manager.getDelegate().getPGPSignatureContext(keySet, new CryptexTimeKeeper());
    }
    
    /**
     * This method returns ans instance of IPGPSignatureContext.
     * @param keySet keySet that has a privateKey set.
     * @param signingTimestamp Timestamp to associate with the signature.
     * @return IPGPSignatureContext
     */
    public IPGPSignatureContext getPGPSignatureContext(AsymmetricKeySet keySet, long signingTimestamp) {
        // signingTimestamp is handed to CryptexTimeKeeper without any range check.
        return manager.getDelegate().getPGPSignatureContext(keySet, new CryptexTimeKeeper(signingTimestamp));
    }
    
    /**
     * This is a keyless context. This class also uses it for envelope inspection, where no key is
     * supplied.
     */
    public ICipherContext getCipherContext() {
        return manager.getDelegate().getCipherContextInstance();
    }

    /**
     * A null keySet throws NullPointerException from Preconditions before the delegate is touched.
     */
    public ICipherContext getCipherContext(KeySet keySet) throws UnsupportedKeySetException {
        Preconditions.checkNotNull(keySet, "Argument keyName can't be null");
        return manager.getDelegate().getCipherContextInstance(keySet);
    }
    
    /**
     * The version is left null and forwarded as is. This overload declares no checked exception
     * while calling one that names UnsupportedKeySetException, so that exception must be
     * unchecked.
     */
    public ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet) {
        return getCipherContext(cipherSpec, keySet, null);
    }
    
    /**
     * Only cipherSpec and keySet are null-checked. A null version is accepted and passed to the
     * delegate.
     */
    public ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet, Integer version) throws UnsupportedKeySetException {
        Preconditions.checkNotNull(cipherSpec, "Argument cipherSpec can't be null");
        Preconditions.checkNotNull(keySet, "Argument keyName can't be null");
        return manager.getDelegate().getCipherContextInstance(keySet, cipherSpec, version);
    }
    
    /**
     * Returns the EncryptionEnvelopeProperty of the passed-in envelope
     * @param envelope
     * @return EncryptionEnvelopeProperty
     */
    public EncryptionEnvelopeProperty getEncryptionEnvelopeProperty(byte[] envelope) {
        // Builds a new keyless cipher context on every call just to read the envelope.
        return getCipherContext().getEncryptionEnvelope(envelope);
    }
    
    /**
     * This method returns the IMacContext which can be used to create and verify macs.
     * @return IMacContext
     * @throws MacException
     */
    public IMacContext getMacContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
        // Null arguments throw NullPointerException here. A MacException from the delegate
        // propagates unchanged.
        Preconditions.checkNotNull(macSpec, "Argument macSpec can't be null");
        Preconditions.checkNotNull(macKey, "Argument macKey can't be null");
        return manager.getDelegate().getMacContextInstance(macSpec, macKey);
    }
    
    /**
     * This method returns an IMacSimpleContext which can be used to create and verify macs.
     * @param macSpec
     * @param macKey
     * @return IMacSimpleContext
     * @throws MacException
     */
    public IMacSimpleContext getMacSimpleContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
        // Same checks as getMacContext. The delegate builds the simple variant.
        Preconditions.checkNotNull(macSpec, "Argument macSpec can't be null");
        Preconditions.checkNotNull(macKey, "Argument macKey can't be null");
        return manager.getDelegate().getMacSimpleContextInstance(macSpec, macKey);
    }
    
    /**
     * Returns the ICryptexClientManager delegate that can be used for other CryptexClient commands.
     * @return
     */
    public ICryptexClientManager getCryptexClientManager() {
        // Returns null until the manager's initLibrary has run.
        return manager.getDelegate();
    }
    
    /**
     * Passes null for hwUser and hwPassword. The full overload does not check those two, so null
     * reaches the delegate.
     */
    public IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, 
            MacSpec macSpec, String b64Pkh, int envelopeVersion) throws CryptexClientException {
        return getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, null, null);
    }
    
    public IClientCryptoContext getPreSharedKeyContext(String hwKeyName, CipherSpec cipherSpec, String b64Pke, 
            MacSpec macSpec, String b64Pkh, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
        
        // The string checks run first and throw IllegalArgumentException; the spec checks throw
        // NullPointerException. With an empty hwKeyName and a null cipherSpec, the caller gets
        // IllegalArgumentException. envelopeVersion is not validated.
        checkNullOrEmpty(hwKeyName, "Argument hwKeyName cannot be null or empty");
        checkNullOrEmpty(b64Pke, "Argument b64Pke cann't be null or empty");
        checkNullOrEmpty(b64Pkh, "Argument b64Pkh can't be null or empty");
        Preconditions.checkNotNull(cipherSpec, "Argument cipherSpec cannot be null");
        Preconditions.checkNotNull(macSpec, "Argument macSpec cannot be null");
        
        return manager.getDelegate().getPresharedKeyContext(hwKeyName, 
                cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPassword);
    }
    
    public IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, 
            MacSpec macSpec, String esn, int envelopeVersion) throws CryptexClientException {
        // Passes null credentials, as in the pre-shared key overload.
        return getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, null, null);
    }
    
    public IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, CipherSpec cipherSpec, 
            MacSpec macSpec, String esn, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
        
        // The same check order applies: empty names or esn throw IllegalArgumentException before a
        // null spec throws NullPointerException. The credentials and envelopeVersion are passed
        // through unchecked.
        checkNullOrEmpty(modelGroupKeyName, "Argument modelGroupKeyName cannot be null or empty");
        checkNullOrEmpty(esn, "Argument esn cann't be null or empty");
        Preconditions.checkNotNull(cipherSpec, "Argument cipherSpec cannot be null");
        Preconditions.checkNotNull(macSpec, "Argument macSpec cannot be null");
        
        return manager.getDelegate().getModelGroupKeyContext(modelGroupKeyName, cipherSpec, 
                macSpec, esn, envelopeVersion, hwUser, hwPassword);
    }
    
    /**
     * This method returns an IRandomContext instance used for generating random numbers
     * @return
     */
    public IRandomContext getRandomContext() {
        return manager.getDelegate().getRandomContextInstance();
    }

    /**
     * Rejects null and "". A whitespace-only value such as " " passes, because
     * Strings.isNullOrEmpty only tests length.
     */
    private static void checkNullOrEmpty(String toCheck, String msg) {
        if (Strings.isNullOrEmpty(toCheck)) {
            throw new IllegalArgumentException(msg);
        }
    }
    
    
    /*******************************************
     * 
     * Command Family Factories.
     * 
     *******************************************/
    
    public AsymmetricCipherCommandFamily getAsymmetricCipherCommandFamily(AsymmetricEncryptionAlg alg, AsymmetricKeySet keySet) {
        // Each command factory below builds its context through the matching getter first. That
        // getter's argument checks and exceptions therefore fire before any command object exists.
        return new AsymmetricCipherCommandFamily(this.getAsymmetricCipherContext(alg, keySet));
    }
    
    public CipherContextCommandFamily getCipherContextCommandFamily() {
        return new CipherContextCommandFamily(this.getCipherContext());
    }
    
    /**
     * A null keySet fails inside getCipherContext(keySet), before the family is constructed.
     */
    public CipherContextCommandFamily getCipherContextCommandFamily(KeySet keySet) {
        return new CipherContextCommandFamily(this.getCipherContext(keySet));
    }
    
    public CipherContextCommandFamily getCipherContextCommandFamily(CipherSpec cipherSpec, KeySet keySet) {
        return new CipherContextCommandFamily(this.getCipherContext(cipherSpec, keySet));
    }
    
    public CipherContextCommandFamily getCipherContextCommandFamily(CipherSpec cipherSpec, KeySet keySet, Integer version) {
	// A null version is accepted, as in getCipherContext with a version.
	return new CipherContextCommandFamily(this.getCipherContext(cipherSpec, keySet, version));
    }

    public CryptexDependencyRandomCommand getCryptexDependencyRandomCommand(byte[] fill) {
        // fill is handed to the command as given. A new random context is fetched from the
        // delegate on each call.
        return new CryptexDependencyRandomCommand(fill, this.getRandomContext());
    }
    
    /**
     * Get the CryptexTruststoreContextCommandFamily by creating a ModelGroupKey context and passing it as their parameter
     * @param modelGroupKeyName
     * @param cipherSpec
     * @param macSpec
     * @param esn
     * @param envelopeVersion
     * @return
     * @throws CryptexClientException
     */
    public CryptexTruststoreContextCommandFamily getCryptexTruststoreContextCommandFamilyForMGK(String modelGroupKeyName, CipherSpec cipherSpec, 
			  MacSpec macSpec, String esn, int envelopeVersion) throws CryptexClientException {
    	// CryptexClientException from building the model group context propagates, and no family
    	// is created.
    	return new CryptexTruststoreContextCommandFamily(this.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion));
    }
    
    /**
     * Get the CryptexTruststoreContextCommandFamily by creating a ModelGroupKey context and passing it as their parameter
     * @param modelGroupKeyName
     * @param cipherSpec
     * @param macSpec
     * @param esn
     * @param envelopeVersion
     * @param hwUser
     * @param hwPassword
     * @return
     * @throws CryptexClientException
     */
    public CryptexTruststoreContextCommandFamily getCryptexTruststoreContextCommandFamilyForMGK(String modelGroupKeyName, CipherSpec cipherSpec, 
			  MacSpec macSpec, String esn, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
		// The credentials are passed through unchecked to getModelGroupKeyContext.
		return new CryptexTruststoreContextCommandFamily(this.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, hwUser, hwPassword));
	}
    
    /**
     * Get the CryptexTruststoreContextCommandFamily by creating a PreSharedKeyContext context and passing it as their parameter
     * @param hwKeyName
     * @param cipherSpec
     * @param b64Pke
     * @param macSpec
     * @param b64Pkh
     * @param envelopeVersion
     * @return
     * @throws CryptexClientException
     */
    public CryptexTruststoreContextCommandFamily getCryptexTruststoreContextCommandFamilyForPSK(String hwKeyName, CipherSpec cipherSpec, 
			  			String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion) throws CryptexClientException {
    	// The pre-shared key argument checks apply, so an empty hwKeyName, b64Pke or b64Pkh throws
    	// IllegalArgumentException.
    	return new CryptexTruststoreContextCommandFamily(this.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion));
    }
    
    /**
     * Get the CryptexTruststoreContextCommandFamily by creating a PreSharedKeyContext context and passing it as their parameter
     * @param hwKeyName
     * @param cipherSpec
     * @param b64Pke
     * @param macSpec
     * @param b64Pkh
     * @param envelopeVersion
     * @param hwUser
     * @param hwPassword
     * @return
     * @throws CryptexClientException
     */
    public CryptexTruststoreContextCommandFamily getCryptexTruststoreContextCommandFamilyForPSK(String hwKeyName, CipherSpec cipherSpec, 
			  			String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion, String hwUser, String hwPassword) throws CryptexClientException {
    	// Same as the overload above, plus credentials that are passed through unchecked.
    	return new CryptexTruststoreContextCommandFamily(this.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPassword));
    }
    
    /**
     * Builds a CryptoCipherSupportCommand
     * @param toDecrypt
     * @param cipherSpec
     * @param keySet
     * @return
     */
    public CryptoCipherSupportCommand getCryptoCipherSupportCommand(String toDecrypt, CipherSpec cipherSpec, KeySet keySet) {
        // cipherSpec and keySet are null-checked by getCipherContext. toDecrypt is not checked
        // here.
        return new CryptoCipherSupportCommand(toDecrypt, this.getCipherContext(cipherSpec, keySet).getCryptoSupport());
    }
    
    /**
     * Get the the CryptexDependencyEnvelopeCommand builder
     * @param cipher
     * @return
     */
    public CryptexDependencyEnvelopeCommand getEncryptionEnvelopeDepCommand(byte[] cipher) {
        // Uses the keyless cipher context, as getEncryptionEnvelopeProperty does.
        return new CryptexDependencyEnvelopeCommand(cipher, this.getCipherContext());
    }
    
    public MacSimpleContextCommandFamily getMacSimpleContextCommandFamily(MacSpec macSpec, MacKeySet macKeySet) throws MacException {
        // A MacException from building the simple MAC context propagates before the family is
        // created.
        return new MacSimpleContextCommandFamily(this.getMacSimpleContext(macSpec, macKeySet));
    }

    /* Signature Command Family getters */
    
    /**
     * Get the SignatureContextCommandFamily by creating the SignatureContext using
     * getPKSignatureContext and using it as the parameter
     * @param alg
     * @param keySet
     * @return
     */
    public SignatureContextCommandFamily getSignatureContextCommandFamily(PKSignatureAlg alg, AsymmetricKeySet keySet) {
        return new SignatureContextCommandFamily(this.getPKSignatureContext(alg, keySet));
    }
    
    /**
     * Get the SignaturePGPContextCommandFamily by creating the PGPSignatureContext using
     * getPGPSignatureContext and using it as the parameter
     * @param keySet
     * @return
     */
    public SignaturePGPContextCommandFamily getSignaturePGPContextCommandFamily(AsymmetricKeySet keySet) {
        // The signature time comes from a no-argument CryptexTimeKeeper.
        return new SignaturePGPContextCommandFamily(getPGPSignatureContext(keySet));
    }
    
    /**
     * Get the SignaturePGPContextCommandFamily by creating the PGPSignatureContext using
     * getPGPSignatureContext and using it as the parameter
     * @param keySet
     * @param time Timestamp to associate with the signature.
     * @return
     */
    public SignaturePGPContextCommandFamily getSignaturePGPContextCommandFamily(AsymmetricKeySet keySet,
                                                                                long time) {
        // time is forwarded to the timestamped getPGPSignatureContext overload.
        return new SignaturePGPContextCommandFamily(getPGPSignatureContext(keySet, time));
    }
    
    /**
     * Get the SignatureProxiedContextCommandFamily by creating the SignatureProxiedContext
     * for the given PKSignatureAlg and keyName and using it as the parameter
     * @param alg
     * @param keyName
     * @return
     */
    public SignatureProxiedContextCommandFamily getSignatureProxiedContextCommandFamily(PKSignatureAlg alg,
                                                                                        String keyName) {
        // keyName is not checked, matching getSignatureProxiedContext.
        return new SignatureProxiedContextCommandFamily(getSignatureProxiedContext(alg, keyName));
    }
    
    /* Key Wrap Command Family getters */
    
    /**
     * Get the KeyWrapContextCommandFamily by creating the KeyWrapContext using
     * getKeyWrapContext and using it as the parameter
     * @param strategy
     * @param keySet
     * @return
     */
    public KeyWrapContextCommandFamily getKeyWrapContextCommandFamily(KeyWrapStrategy strategy, KeySet keySet) {
        // Strategy and key set reach the delegate unchecked.
        return new KeyWrapContextCommandFamily(this.getKeyWrapContext(strategy, keySet));
    }
}
