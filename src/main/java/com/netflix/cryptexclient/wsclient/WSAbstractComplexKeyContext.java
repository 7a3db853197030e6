/*
 * Base for crypto contexts that send each operation to the server as a POST. getAllParams asks the
 * subclass for the data-specific parameters, then adds either the hw user and password given at
 * construction or the external helper's credentials. requestCryptoOperationWithParams merges any
 * extra params, posts through the High-sensitivity adapter from the key storage manager, and
 * B64-decodes the string reply. Every failure on that path surfaces as a CryptexClientException
 * carrying the caller's error type. verify recomputes the MAC through getMac and compares it with
 * the given one.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.extension.ExternalCredentialHelpers;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;

import java.security.MessageDigest;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Base class that handles all web service operations with server.
 */
public abstract class WSAbstractComplexKeyContext implements IClientCryptoContext {

    /**
     * Used only when both user and password are non-null; if either is null the external
     * credential helper supplies credentials instead.
     */
    private String hwUser = null;
    private String hwPassword = null;
	private final IKeyStorageManager keyStorageManager;

    protected WSAbstractComplexKeyContext(String hwUser, String hwPassword, IKeyStorageManager keyStorageManager) {
        this.hwUser = hwUser;
        this.hwPassword = hwPassword;
        this.keyStorageManager = keyStorageManager;
    }

  
    // Compute the MAC for the message, and compare it
    // with the input MAC.
	@Override
	public boolean verify(byte[] message, byte[] mac) throws CryptexClientException {
		byte[] returnedMac = this.getMac(message);
		// A null from getMac or a null input MAC counts as a failed check rather than an error.
		if (returnedMac == null || mac == null) {
			return false;
		}
		return MessageDigest.isEqual(returnedMac, mac);
	}

    protected byte[] requestCryptoOperationWithParams(byte[] data, MultivaluedMap<String, String> addedParams, CryptexResourceURL requestURL, String operation, CryptexClientErrorType generalErrorType) throws CryptexClientException {
        MultivaluedMap<String, String> params = getAllParams(data);
        if (addedParams != null) {
            // putAll runs after getAllParams, so for a key present in both maps the added values
            // replace the computed list, credentials included.
            params.putAll(addedParams);
        }
        try {
            // Always the High-sensitivity adapter; its cryptexPost follows redirects and records
            // timing under the tracer name built from the operation.
            CryptexRestClientAdapter client = keyStorageManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
            String result = client.cryptexPost(String.class,
                    requestURL.getURL(), params, getTracerName(operation));
            return CryptexB64.decodeToByteArray(result);
        } catch (Exception e) {
            final String msg =
                    String.format("Server failed to process the %s request: %s, and message is: %s", operation,
                            requestURL.getURL(), e.getMessage());
            throw new CryptexClientException(generalErrorType, msg, e);
        }
    }


    protected byte[] requestCryptoOperation(byte[] data, CryptexResourceURL requestURL, String operation, CryptexClientErrorType generalErrorType) throws CryptexClientException {
        return requestCryptoOperationWithParams(data, null, requestURL, operation, generalErrorType);
    }

    abstract String getTracerName(String operation);
    
    /**
     * The returned map must accept adds, since getAllParams puts credentials into it.
     */
    abstract MultivaluedMap<String, String> getParams(byte[] data);

    abstract ILog getLogger();
    

    protected MultivaluedMap<String, String> getAllParams(byte[] data) throws CryptexClientException{
    	
    	MultivaluedMap<String, String> params = getParams(data);
    	try{
        // Use the given hw credentials if present, otherwise the external credentials.
        if (hwUser != null && hwPassword != null) {
            params.add("ingrianUser", hwUser);
            params.add("ingrianPassword", hwPassword);
        } else {
            ExternalCredentialHelpers.newExternalCredentialHelper().addCredentials(params);
        }
    	} catch (ThirdPartyCryptoException e) {
			// Any credential lookup failure is reported as CREDENTIAL_ERROR, separate from the
			// operation's own error type.
			throw new CryptexClientException(CryptexClientErrorType.CREDENTIAL_ERROR, 
					"Failed to get hw credentials: " + e.getMessage(), e);
		}
        return params;
    }
    
    public IKeyStorageManager getKeyStorageManager() {
    	return keyStorageManager;
    }

}
