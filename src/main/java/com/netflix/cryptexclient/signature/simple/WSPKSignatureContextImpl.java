/*
 * Signing context that, on each call, asks the key storage manager whether the key set may be
 * signed in this JVM and otherwise posts the message to the remote sign service. Verification and
 * envelope handling come from the base class and always run locally. The constructor asks the
 * storage manager to fetch the local key for the set up front; remoteSign later reads that key to
 * pick the REST adapter's sensitivity.
 */
package com.netflix.cryptexclient.signature.simple;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Signs locally when the key storage manager allows it, otherwise via the webservice.
 * Validates signatures using the local JVM. 
 * 
 */
public class WSPKSignatureContextImpl extends AbstractPKSignatureContextImpl
{
	private static final ILog logger = LogManager.getLogger(WSPKSignatureContextImpl.class);
	private final IKeyStorageManager wsSignerKeyManager;
	
	public WSPKSignatureContextImpl(final String keySetName, final PKSignatureAlg alg, final IKeyManager keyManager, final IKeyStorageManager keyStorageManager) {
		super(keySetName, alg, keyManager);
		wsSignerKeyManager = keyStorageManager;
		// The key set name must resolve through AsymmetricKeySet.valueOf, the same lookup used by
		// the signing paths.
		wsSignerKeyManager.retrieveWSLocalKey(AsymmetricKeySet.valueOf(keySetName), null);
	}

	@Override
	public byte[] sign(byte[] toSign) {
		return genericSign(toSign, true);
	}

	@Override
	public byte[] signRaw(byte[] toSign) {
		return genericSign(toSign, false);
	}

	/**
	 * The local or remote choice is made again on every call, so a change in the storage manager's
	 * answer takes effect without building a new context.
	 */
	private byte[] genericSign(byte[] toSign, boolean enveloped){
		if(wsSignerKeyManager.canSignLocally(AsymmetricKeySet.valueOf(getKeySetName()))){
			// Local path
			return sign(toSign, enveloped,null,null);
		} else {
			return remoteSign(toSign, enveloped);
		}
	}
	
	/**
	 * The useEnvelope flag lets the service build the envelope, so the returned bytes are already
	 * in the requested form and are only Base64-decoded here.
	 */
	private byte[] remoteSign(byte[] toSign, boolean enveloped){
		URI signServiceURL = null;
		StringBuilder uriBuf = new StringBuilder(CryptexResourceURL.ASY_SIGN.getURL());
		
		logger.debugf("Asy Sign service URL: %s", uriBuf);
		
		try {
			signServiceURL = new URI(uriBuf.toString());
		} catch (URISyntaxException ue) {
			throw new GeneralCryptexException("Encountered problem when creating URI: " + ue.getMessage(), ue);
		}
		
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("keySetName", getKeySetName());
		params.add("algorithmName", this.getAlgorithm().name());
		params.add("message", CryptexB64.encode(toSign));
		params.add("useEnvelope", Boolean.toString(enveloped));
			
		WSLocalKey key = wsSignerKeyManager.getWSLocalKey(AsymmetricKeySet.valueOf(getKeySetName()));
		// Unlike the proxied context, the adapter's sensitivity follows the stored key's level
		// rather than being fixed at High.
		CryptexRestClientAdapter restClient = wsSignerKeyManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
		String signature = restClient.cryptexPost(String.class, CryptexResourceURL.ASY_SIGN.getURL(), params, "Sign.");
		 
		return CryptexB64.decodeToByteArray(signature);
	}

}
