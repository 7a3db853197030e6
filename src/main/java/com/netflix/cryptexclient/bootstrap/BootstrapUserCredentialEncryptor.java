package com.netflix.cryptexclient.bootstrap;

import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Class responsible for encrypting credentials that will unlock access to the bootstrap service. This will be called to
 * encrypt credentials prior to place in configuration.
 * 
 */
public class BootstrapUserCredentialEncryptor {

    private final CryptexRestClientAdapter restClient;

    public BootstrapUserCredentialEncryptor(CryptexRestClientAdapter bootstrapRestClient) {
        this.restClient = bootstrapRestClient;
    }

    /**
     * Encrypt the provided plaintext user and password (credentials of the bootstrap user). Use this to encrypt, prior
     * to placing in configuration.
     * 
     * @param user
     * @param password
     * @return encrypted user/password credentials.
     */
    public String encrypt(String user, String password) {
        String encryptURI = CryptexResourceURL.BOOTSTRAP_USER_CREDENTIAL_ENCRYPTION.getURL();

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("user", user);
        params.add("pw", password);

        return this.restClient.cryptexPost(String.class, encryptURI, params, "Bootstrap.User.Credential.Encryption");
    }
}
