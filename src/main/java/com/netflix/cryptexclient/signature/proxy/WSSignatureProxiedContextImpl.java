/*
 * Delegates signing and public key retrieval for a named key to a remote service, and checks
 * signatures locally against the public key that service returns. Each call builds its own form
 * parameters and asks the key storage manager for a REST adapter at High sensitivity. No state is
 * kept between calls beyond the three constructor fields. verifyRaw calls getEncodedPublicKey, so
 * every verification costs one service round trip before any local work.
 */
package com.netflix.cryptexclient.signature.proxy;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.core.CryptexCipherConfiguration;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NFMultivaluedMap;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class WSSignatureProxiedContextImpl implements ISignatureProxiedContext {

	private static final ILog logger = LogManager.getLogger(WSSignatureProxiedContextImpl.class);
	/**
	 * Name of the key on the remote side; it is sent with each sign and public key request.
	 */
	private final String keyName;
	private final PKSignatureAlg alg;
	private final IKeyStorageManager keyStorageManager;

	public WSSignatureProxiedContextImpl(String keyName, PKSignatureAlg alg, IKeyStorageManager mgr) {
		this.keyName = keyName;
		this.alg = alg;
		this.keyStorageManager = mgr;
		
	}
	
	/**
	 * Sends the message Base64-encoded together with the key name and the algorithm's enum name,
	 * and returns the Base64-decoded response body as the raw signature bytes.
	 */
	@Override
	public byte[] signRaw(byte[] toSign) {
		URI signServiceURL = null;
		StringBuilder uriBuf = new StringBuilder(CryptexResourceURL.ASY_SIGN_PROXIED.getURL());
		
		try {
			// The URI is only used for debug logging; the request itself is posted to the resource
			// URL string, so a malformed URL fails here before any network call.
			signServiceURL = new URI(uriBuf.toString());
		} catch (URISyntaxException ue) {
			throw new GeneralCryptexException("Encountered problem when creating URI: " + ue.getMessage(), ue);
		}
		
		logger.debugf("Asy Proxy Sign service URL: %s", signServiceURL);
		
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("keyName", keyName);
		// The enum constant name is sent, not the provider algorithm string that
		// alg.getAlgorithm() returns.
		params.add("algorithmName", this.alg.name());
		params.add("message", CryptexB64.encode(toSign));
			
		// High sensitivity is always used here, whatever the key's own level.
		CryptexRestClientAdapter restClient = keyStorageManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
		String signature = restClient.cryptexPost(String.class, CryptexResourceURL.ASY_SIGN_PROXIED.getURL(), params, "SignProxy.");
		 
		return CryptexB64.decodeToByteArray(signature);
		
	}

	/**
	 * Posts only the key name and decodes the Base64 response, which verifyRaw then treats as an
	 * X.509-encoded public key.
	 */
	@Override
	public byte[] getEncodedPublicKey() {
		URI publicKeyServiceURL = null;
		StringBuilder uriBuf = new StringBuilder(CryptexResourceURL.ASY_GET_PROXIED.getURL());
		
		try {
			publicKeyServiceURL = new URI(uriBuf.toString());
		} catch (URISyntaxException ue) {
			throw new GeneralCryptexException("Encountered problem when creating URI: " + ue.getMessage(), ue);
		}
		
		logger.debugf("Asy Proxy Get service URL: %s", publicKeyServiceURL);
		
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("keyName", keyName);
			
		CryptexRestClientAdapter restClient = keyStorageManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
		String b64PublicKey = restClient.cryptexPost(String.class, CryptexResourceURL.ASY_GET_PROXIED.getURL(), params, "AsyGetProxy.");
		 
		return CryptexB64.decodeToByteArray(b64PublicKey);
	}
	
	/**
	 * Verification runs in this JVM: the public key is fetched remotely, then the configured
	 * Signature instance for the algorithm checks the bytes.
	 */
	@Override
	public boolean verifyRaw(byte[] signed, byte[] signature){

		CryptexCipherConfiguration config = CryptoConfigurations.getCryptexCipherConfiguration();
		Signature sigVerifier = config.getSignature(alg.getAlgorithm());
		PublicKey publicKey = null;
		
		try {

			// The key factory is fixed to RSA, so the remote key must be an RSA key in X.509
			// SubjectPublicKeyInfo encoding or an InvalidKeySpecException is raised.
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(getEncodedPublicKey()));

			sigVerifier.initVerify(publicKey);
			sigVerifier.update(signed);
			// A signature that does not match returns false; only provider or key errors are
			// turned into GeneralCryptexException.
			return sigVerifier.verify(signature);
			
		} catch (SignatureException e) {
			
			logger.errorf("Error validating signature [%s]", CryptexB64.encode(signature));
			throw new GeneralCryptexException("Signature verification failed within Java provider and signature", e);

		} 
		catch (InvalidKeyException e){
			logger.errorf("Error handing public key [%s]", CryptexB64.encode(publicKey.getEncoded()));
			throw new GeneralCryptexException("Signature verification failed within Java provider handling public key: " + CryptexB64.encode(publicKey.getEncoded()));
		}
		catch (InvalidKeySpecException e){
			logger.error(e);
			throw new GeneralCryptexException("Signature verification failed", e);
		}
		catch(NoSuchAlgorithmException e){
			logger.error(e);
			throw new GeneralCryptexException("Signature verification failed", e);
		}
	}

	@Override
	public List<String> getAvailableKeyListing() {
		
		// Fetches the key names with a GET that carries no parameters.
		CryptexRestClientAdapter restClient = keyStorageManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
		String jsonList = restClient.cryptexGet(String.class, CryptexResourceURL.ASY_GET_LIST_PROXIED.getURL(), new NFMultivaluedMap(), "AsyGetProxyListName.");
		List<String> list = new ArrayList<String>();
		try{
			JSONObject jsonObj = new JSONObject(jsonList);
			
			// The response must be a JSON object whose keyList member is an array of strings.
			JSONArray keyArray = jsonObj.getJSONArray("keyList");
			
			for(int i = 0; i < keyArray.length(); i ++){
				list.add(keyArray.getString(i));
			}
		}
		catch (Exception e){
			// Any parse or JSON error is logged and swallowed, so the caller gets the names added
			// before the failure, or an empty list if none were.
			logger.error(e);
		}
		return list;
	}
	
	
}
