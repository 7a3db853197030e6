/*
 * Decrypts either locally with the private key or by posting the ciphertext to a web service. The
 * choice is made on each call by asking the key storage manager whether the key set can be
 * decrypted locally, while encryption is inherited unchanged. The constructor has the storage
 * manager retrieve the web-service local key for the key set up front. The remote path later reads
 * that key's sensitivity level to pick the REST adapter, sends the key set name, algorithm name
 * and Base64 ciphertext, and Base64-decodes the response into the plaintext.
 */
package com.netflix.cryptexclient.asymmetric.encryption.engine;

import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.platform.util.Base64Util;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A web service implementation of the abstract AbstractAsymmetricCipherContextImpl class.
 */
public class WSAsymmetricCipherContextImpl extends AbstractAsymmetricCipherContextImpl
{
    /**
     * Decides between local and remote decryption and supplies both the web-service local key and
     * the REST client handler.
     */
    private final IKeyStorageManager wsManager;
    
    /**
     * The constructor
     * 
     * @param keySetName the name of the key set, such as "HELLO_WORLD"
     * @param alg the asymmetric encryption algorithm such as RSA_PRIVATE_KEY_ENVELOPE
     * @param keyManager an implement of the IKeyManager interface
     * @param keyStorageManager the manager of the web service keys
     */
    public WSAsymmetricCipherContextImpl(String keySetName, AsymmetricEncryptionAlg alg, IKeyManager keyManager, IKeyStorageManager keyStorageManager) 
    {
        super(keySetName, alg, keyManager);
        this.wsManager = keyStorageManager;
        // Called eagerly with a null second argument, and its return value is not used.
        wsManager.retrieveWSLocalKey(AsymmetricKeySet.valueOf(keySetName), null);
    }

    @Override
    public byte[] decrypt(byte[] cipherEnvelope)
    {
        // The local path decodes and validates the envelope here. The remote path sends the whole
        // envelope as is, without local envelope validation.
        if(wsManager.canDecryptLocally(AsymmetricKeySet.valueOf(getKeySetName())))
        {
            return super.decrypt(cipherEnvelope, null, null);
        }
        return remoteDecrypt(cipherEnvelope, false);
    }

    @Override
    public byte[] decryptRaw(byte[] ciphertext)
    {  
        if(wsManager.canDecryptLocally(AsymmetricKeySet.valueOf(getKeySetName())))
        {
            return super.decryptRaw(ciphertext, null, null);
        }
        return remoteDecrypt(ciphertext, true);
    }
    
    private byte[] remoteDecrypt(byte[] ciphertext, boolean raw)
    {
        // The raw flag picks the endpoint: ASY_DECRYPT_RAW for bare ciphertext, ASY_DECRYPT for a
        // full envelope.
        String urlString = raw ? 
                CryptexResourceURL.ASY_DECRYPT_RAW.getURL() :
                CryptexResourceURL.ASY_DECRYPT.getURL();
        
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("keySetName", getKeySetName());
        params.add("algorithmName", getAlg().name());
        params.add("ciphertext", CryptexB64.encode(ciphertext));
        
        WSLocalKey key = wsManager.getWSLocalKey(AsymmetricKeySet.valueOf(getKeySetName()));
        // The key's sensitivity level string is mapped to a KeySensitivity value, which selects
        // the REST adapter used for the request.
        CryptexRestClientAdapter restClient = wsManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
        
        String message = restClient.cryptexPost(String.class, urlString, params, "DecryptAsy.");
        
        // The service's reply is a Base64 string, which is decoded here into the plaintext bytes.
        return Base64Util.decodeToByteArray(message);
    }
}
