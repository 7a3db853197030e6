package com.netflix.cryptexclient;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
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
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * See {@link CryptexClientInjectableFactory} for all documentations of the API.
 * <h1>DO NOT USE this factory with DI</h1>
 * This factory is kept for backwards compatibility (NFLibrary only)
 */
@Deprecated
public class CryptexClientFactory {
    
    /** logger */
    private static final ILog logger = LogManager.getLogger(CryptexClientFactory.class);
    
    /** This factory is created as a bridge, the bridge will be used by this factory */
    private static CryptexClientInjectableFactory bridge = null;
    
    /**
     * Sole existing private constructor to prevent Utility class instantiation.
     */
    private CryptexClientFactory() {
    }
    
    /**
     * Initializes the singleton instance if it is not yet instantiated.
     */
    private synchronized static void init() throws RuntimeException {
        Preconditions.checkArgument(LifecycleMode.get() == LifecycleMode.NFLIBRARY,
                "Do not use this class with DependencyInjection, use CryptexClientInjectableFactory instead.");
        if (bridge == null ) {
            logger.info("NFLIBRARY initialization of CryptexClient");
            CryptexClientManager.getInstance().initNFLibrary();
            bridge = new CryptexClientInjectableFactory(CryptexClientManager.getInstance());
        }

    }

    /** delegate to bridge object of the interface API */
    public static IAsymmetricCipherContext getAsymmetricCipherContext(AsymmetricEncryptionAlg alg, AsymmetricKeySet keySet) {
        init();
        return bridge.getAsymmetricCipherContext(alg, keySet);
    }

    /** delegate to bridge object of the interface API */
    public static IPKSignatureContext getPKSignatureContext(PKSignatureAlg alg, AsymmetricKeySet keySet) {
        init();
        return bridge.getPKSignatureContext(alg, keySet);
    }
    
    /** delegate to bridge object of the interface API */
    public static IPGPSignatureContext getPGPSignatureContext(AsymmetricKeySet keySet) {
        init();
        return bridge.getPGPSignatureContext(keySet);
    }

    /** delegate to bridge object of the interface API */
    public static IPGPSignatureContext getPGPSignatureContext(AsymmetricKeySet keySet, long signingTimestamp) {
        init();
        return bridge.getPGPSignatureContext(keySet, signingTimestamp);
    }
    
    /** delegate to bridge object of the interface API */
    public static ICipherContext getCipherContext() {
        init();
        return bridge.getCipherContext();
    }

    /** delegate to bridge object of the interface API */
    public static ICipherContext getCipherContext(KeySet keySet) throws UnsupportedKeySetException {
        init();
        return bridge.getCipherContext(keySet);
    }
    
    /** delegate to bridge object of the interface API */
    public static ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet) {
        init();
        return bridge.getCipherContext(cipherSpec, keySet);
    }
    
    /** delegate to bridge object of the interface API */
    public static ICipherContext getCipherContext(CipherSpec cipherSpec, KeySet keySet, Integer version) throws UnsupportedKeySetException {
        init();
        return bridge.getCipherContext(cipherSpec, keySet, version);
    }

    /** delegate to bridge object of the interface API */
    public static IMacContext getMacContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
        init();
        return bridge.getMacContext(macSpec, macKey);
    }
    
    /** delegate to bridge object of the interface API */
    public static IMacSimpleContext getMacSimpleContext(MacSpec macSpec, MacKeySet macKey) throws MacException {
        init();
        return bridge.getMacSimpleContext(macSpec, macKey);
    }

    /** delegate to bridge object of the interface API */
    public static ICryptexClientManager getCryptexClientManager() {
        init();
        return bridge.getCryptexClientManager();
    }
    
    /** delegate to bridge object of the interface API */
    public static IClientCryptoContext getPreSharedKeyContext(String hwKeyName, 
    		CipherSpec cipherSpec, String b64Pke,
            MacSpec macSpec, String b64Pkh, int envelopeVersion
            )
            throws CryptexClientException {
    	return getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, null, null);
    }

    /** delegate to bridge object of the interface API */
    public static IClientCryptoContext getPreSharedKeyContext(String hwKeyName, 
    		CipherSpec cipherSpec, String b64Pke,
            MacSpec macSpec, String b64Pkh, int envelopeVersion,
            String hwUser, String hwPassword
            )
            throws CryptexClientException {
        init();
        return bridge.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPassword);
    }

    /** delegate to bridge object of the interface API */
    public static IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, 
    		CipherSpec cipherSpec, 
            MacSpec macSpec, String esn, int envelopeVersion
             )
             throws CryptexClientException {
    	return getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, null, null);
    }

    /** delegate to bridge object of the interface API */
    public static IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName, 
    		CipherSpec cipherSpec, 
            MacSpec macSpec, String esn, int envelopeVersion,
            String hwUser, String hwPassword
             )
             throws CryptexClientException {
        init();
        return bridge.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, hwUser, hwPassword);
    }

    /** delegate to bridge object of the interface API */
    public static IRandomContext getRandomContext() {
        init();
        return bridge.getRandomContext();
    }

    /** delegate to bridge object of the interface API */
    public static IKeyWrapContext getKeyWrapContext(KeyWrapStrategy strategy, KeySet keySet){
        init();
        return bridge.getKeyWrapContext(strategy, keySet);
    }

	/**
	 * delegate to bridge object of the interface API
	 * @param alg the signature algorithm
	 * @param keyName the name of the key used by the proxied context
	 * @return the proxied signature context
	 */
	public static ISignatureProxiedContext getSignatureProxiedContext(PKSignatureAlg alg, String keyName) {
		init();
		return bridge.getSignatureProxiedContext(alg, keyName);
	}

}
