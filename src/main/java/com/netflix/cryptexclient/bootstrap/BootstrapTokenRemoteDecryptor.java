/*
 * Decrypts a bootstrap token by sending it to the bootstrap token decryption resource through the
 * given REST adapter, rather than decrypting it locally. The token bytes travel Base-64 encoded,
 * together with this instance's id from the application info manager.
 */
package com.netflix.cryptexclient.bootstrap;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.cryptexclient.bootstrap.data.BootstrapTokenPayload;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

public class BootstrapTokenRemoteDecryptor implements BootstrapTokenDecryptor {
	private CryptexRestClientAdapter bootstrapRestClient;

	/**
	 * Initializes this bootstrap token decryptor using the specified Cryptex rest client
	 * adapter
	 * 
	 * @param bootstrapRestClient
	 */
	public BootstrapTokenRemoteDecryptor(CryptexRestClientAdapter bootstrapRestClient) {
		this.bootstrapRestClient = bootstrapRestClient;
	}

	@Override
	public BootstrapTokenPayload decrypt(byte[] token) {
		String decryptURI = CryptexResourceURL.BOOTSTRAP_TOKEN_DECRYPTION.getURL();
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		// The instance id is read on each call, so the application info manager must already be
		// set up; the id is sent as iid.
		String instanceId = ApplicationInfoManager.getInstance().getInfo().getId();
		params.add("iid", instanceId);
		params.add("token", CryptexB64.encode(token));
		return bootstrapRestClient.cryptexPost(BootstrapTokenPayload.class, decryptURI, params,
				"Bootstrap.Token.Decryption");
	}
}
