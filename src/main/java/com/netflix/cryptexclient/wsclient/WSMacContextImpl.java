/*
 * Computes and verifies MACs for one key set, either locally or by posting to the remote service.
 * There are two calling styles: streaming, where update fills a shared buffer that doFinal and
 * verifyFinal read, and one-shot, where digest and verify take the data directly. Before each
 * operation the key storage manager is asked whether local work is allowed for the key set. If it
 * is, localMacClient does the work; otherwise form parameters are built and posted through a REST
 * adapter chosen by the key's sensitivity level. Remote paths reset the shared buffer in a finally
 * block, while local paths return without resetting it.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.LocalMacSimpleContextImpl;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.ws.rs.core.MultivaluedMap;

public class WSMacContextImpl implements IMacContext, IMacSimpleContext {

	private static final ILog logger = LogManager.getLogger(WSMacContextImpl.class);
	private static final boolean debug = logger.isDebugEnabled();
	private static final boolean info = logger.isLevelEnabled(LogManager.Level.INFO);

	private final MacKeySet macKeySet;
	private final MacSpec macSpec;
	private final IMacSimpleContext localMacClient;
	
	private final IKeyStorageManager keyStorageManager;

	/**
	 * Holds the bytes from update calls until a final call; reset replaces it with a fresh stream.
	 */
	private ByteArrayOutputStream message;
	
	/**
	 * The null checks run before any logging. keyStorageManager is not checked, and a null value
	 * fails with a NullPointerException when it is first used below.
	 */
	public WSMacContextImpl(MacSpec macSpec, MacKeySet macKeySet, IKeyStorageManager keyStorageManager) throws MacException {
        if (macKeySet == null) {
            throw new NullPointerException("The argument macKeySet can't be null");
        }
        if (macSpec == null) {
            throw new NullPointerException("The argument macSpec argument can't be null");
        }
        
        this.macKeySet = macKeySet;
        this.macSpec = macSpec;
        
        if (info) {
        	logger.info(String.format("Web Services client for MAC context is created for MAC spec %s and MAC key %s", macSpec, macKeySet));
        }
        
        InMemoryKeyManagerImpl manager = InMemoryKeyManagerImpl.getInstance();
        // The returned WSLocalKey is not kept; getRestClient retrieves it again on every remote
        // call.
        keyStorageManager.retrieveWSLocalKey(macKeySet);
        // The local context is bound to the key set's name and the process-wide
        // InMemoryKeyManagerImpl instance.
        this.localMacClient = new LocalMacSimpleContextImpl(macSpec, macKeySet.name(), manager);
        this.keyStorageManager = keyStorageManager;
        
        message = new ByteArrayOutputStream();
	}

	public IKeyStorageManager getKeyStorageManager(){
		return this.keyStorageManager;
	}

	@Override
	public byte[] doFinal() throws InsufficientPrivilegeException, MacException {
		if (debug) {
			logger.debug("message to generate MAC for: " + message);
		}
		return getMac(message.toByteArray());
	}

	/**
	 * A null from createMacLocally means local creation is not allowed, so the remote service is
	 * used and its Base64 reply is decoded to bytes. The finally reset runs only on the remote
	 * path, whether the call succeeds or throws.
	 */
	private byte[] getMac(byte[] message) throws MacException {
		byte[] mac = createMacLocally(message);
		if (mac != null) {
			if (debug) {
				logger.debug("Got mac from local context: " + Arrays.toString(mac));
			}
			return mac;
		}
		try {
			String macB64 = getMacB64Remotely(message);
			return CryptexB64.decodeToByteArray(macB64);
		} finally {
			reset();
		}
	}
	
	/**
	 * Looks the key up on every call and picks the adapter for its sensitivity level.
	 * KeySensitivity.valueOf throws IllegalArgumentException if the stored level names no
	 * constant.
	 */
	private CryptexRestClientAdapter getRestClient(){
		WSLocalKey key = keyStorageManager.retrieveWSLocalKey(macKeySet);
		return getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
	}

	private String getMacB64Remotely(byte[] message) throws MacException {
		MultivaluedMap<String, String> postParams = getMacPostParams(message);
		// The last argument is the tracer prefix for this remote MAC creation call.
		return getRestClient().cryptexPost(String.class, CryptexResourceURL.MAC.getURL(), postParams, "CryptexClient.MAC.Creation.");
	}
	
	private boolean verifyMacRemotely(byte[] msg, String b64mac) throws MacException {
		MultivaluedMap<String, String> params = getMacVerificationParams(msg, b64mac);
		String result = getRestClient().cryptexPost(String.class, CryptexResourceURL.MAC_VERIFICATION.getURL(), params, "CryptexClient.MAC.Verification.");
		// parseBoolean gives true only for "true" in any letter case; any other reply, including
		// null, counts as a failed verification.
		return Boolean.parseBoolean(result);
	}

	private MultivaluedMap<String, String> getMacPostParams(byte[] message) throws MacException {
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("macKeySetName", macKeySet.name());
		// The constructor rejects a null macSpec, so this condition holds for every constructed
		// instance.
		if (this.macSpec != null) {
			params.add("macSpecName", this.macSpec.name());
		}
		params.add("message", CryptexB64.encode(message));
        if(debug){
        	logger.debug("params for creating mac: " + params);
        }
		return params;
	}
    
	private MultivaluedMap<String, String> getMacVerificationParams(byte[] msg, String macB64) {
		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		postParams.add("macKeySetName", macKeySet.name());
		if (this.macSpec != null) {
			postParams.add("macSpecName", this.macSpec.name());
		}
		postParams.add("message", CryptexB64.encode(msg));
		// The MAC arrives already Base64-encoded and is sent unchanged, next to the encoded
		// message.
		postParams.add("mac", macB64);
		if (debug) {
			logger.debug("params for verifying mac: " + postParams);
		}
		return postParams;
	}
	
	private boolean isMacCreationAllowedLocally() {
		return getKeyStorageManager().canCreateMacLocally(this.getMacKeySet());
	}
	
	private byte[] createMacLocally(byte[] message) throws InsufficientPrivilegeException, MacException {
    	if (!isMacCreationAllowedLocally()) {
    		return null;
    	}
    	return localMacClient.digest(message);
    }

	/**
	 * Makes the same permission check as createMacLocally but returns the Base64 form, or null
	 * when local creation is not allowed.
	 */
	private String createMacB64Locally(byte[] message) throws InsufficientPrivilegeException, MacException {
    	if (this.getKeyStorageManager().canCreateMacLocally(this.getMacKeySet())) {
        	return localMacClient.digestB64(message);
    	}
    	return null;
	}
    
	public MacSpec getMacSpec() {
		return macSpec;
	}

	public MacKeySet getMacKeySet(){
		return this.macKeySet;
	}
	
	@Override
	public String doFinalB64() throws InsufficientPrivilegeException, MacException {
		return getMacB64(message.toByteArray());
	}

    /**
     * Generates the MAC value of the given message.
     */
	private String getMacB64(byte[] msg) throws MacException {
		String macB64 = createMacB64Locally(msg);
    	if (macB64 != null) {
    		return macB64;
    	}
    	
    	try {
    		return getMacB64Remotely(msg);
    	} catch (MacException e) {
    		throw e;
    	} finally {
    		reset();
    	}
	}
	
	/**
	 * Reset local buffer storage to ensure no old state data remains. 
	 */
	@Override
	public void reset() {
		// Closing a ByteArrayOutputStream has no effect on its contents, so the buffer is replaced
		// outright to drop the old bytes.
		try {
			this.message.close();
		} catch (IOException e) {
			logger.debug("Exception was thrown when internal buffer was being closed: " + e.getMessage(), e);
		}
		
		this.message = new ByteArrayOutputStream();
	}
	
    @Override
    public IMacContext update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullPointerException("The data buffer can't be null. ");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("The data buffer can't be empty. ");
        }

        message.write(data, offset, length);

        return this;
    }

    @Override
    public IMacContext update(byte[] data) {
        if (data == null) {
            throw new NullPointerException("The data buffer can't be null. ");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("The data buffer can't be empty. ");
        }

        message.write(data, 0, data.length);

        return this;        
    }

    private boolean isLocalMacVerificationAllowed() {
    	return getKeyStorageManager().canVerifyMacLocally(this.getMacKeySet());
    }

    @Override
	public boolean verifyFinal(byte[] mac) throws InsufficientPrivilegeException, MacException {
		// Verifies the MAC against every byte gathered by update since the last reset.
		return  doVerification(message.toByteArray(), mac);
	}

    /**
     * The local branch compares the MAC itself. The remote branch Base64-encodes the byte MAC so
     * that both verification forms share verifyMacRemotely.
     */
    private boolean doVerification(byte[] msg, byte[] mac) throws MacException {
    	if (isLocalMacVerificationAllowed()) {
			return localMacClient.verify(msg, mac);
		}
		
    	try {
    		String macB64 = CryptexB64.encode(mac);
    		return verifyMacRemotely(msg, macB64);
    	} finally {
    		reset();
    	}
	}    
    
    @Override
    public boolean verifyFinalB64(String b64mac) throws InsufficientPrivilegeException, MacException {
    	return doVerificationB64(message.toByteArray(), b64mac);
    }

	private boolean doVerificationB64(byte[] msg, String b64mac) throws MacException {
		if (isLocalMacVerificationAllowed()) {
			return localMacClient.verifyB64(msg, b64mac);
		}

		try {
			return verifyMacRemotely(msg, b64mac);
		} finally {
			reset();
		}
	}
    
	/************************************************************************
	 * The methods listed below are IMacSimpleContext APIs. <br/>
	 * 
	 * 
	 ************************************************************************/
    
	@Override
	public byte[] digest(byte[] data) throws InsufficientPrivilegeException, MacException {
    	// The data comes in directly, but on the remote path getMac still resets the shared
    	// buffer, which discards any bytes gathered by update.
    	return getMac(data);
	}

	@Override
	public byte[] digest(InputStream data) throws InsufficientPrivilegeException, MacException {
		try {
			byte[] msg = drainInput(data);
			return getMac(msg);
		} catch (IOException e) {
			throw new MacException("Failed to read data from the given input stream. ", e);
		}
	}

    private byte[] drainInput(InputStream data) throws IOException {
        // Reads in 128-byte chunks until read returns -1 or 0, so a stream that returns 0 ends the
        // drain early. The stream is not closed here.
        final byte[] buffer = new byte[128];
        ByteArrayOutputStream message = new ByteArrayOutputStream();
    	int read = 0;
        while ((read = data.read(buffer, 0, buffer.length)) > 0) {
        	message.write(buffer, 0, read);
        }
        
        byte[] msg = message.toByteArray();
        
        if (debug) {
        	logger.debug(String.format("drainInput: total %d bytes drained from the given input stream. ", msg.length));
        }
        
        return msg;
    }

	@Override
	public String digestB64(byte[] data) throws InsufficientPrivilegeException, MacException {
    	return getMacB64(data);
	}

	@Override
	public boolean verify(byte[] data, byte[] mac) throws InsufficientPrivilegeException, MacException {
		return doVerification(data, mac);
	}

	@Override
	public boolean verify(InputStream data, byte[] mac) throws InsufficientPrivilegeException, MacException {
		try {
			byte[] msg = drainInput(data);
			return doVerification(msg, mac);
		} catch (IOException e) {
			throw new MacException("failed to drain data out of given input stream. ", e);
		}
	}

	@Override
	public boolean verifyB64(byte[] data, String b64mac) throws InsufficientPrivilegeException, MacException {
		return doVerificationB64(data, b64mac);
	}

}
