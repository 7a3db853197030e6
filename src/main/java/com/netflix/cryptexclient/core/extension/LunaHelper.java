/*
 * Credential helper for Luna sessions. The getters return null, and both addCredentials overloads
 * throw the unchecked ThirdPartyCryptoException, so callers must not try to put Luna credentials
 * into request parameters.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.niws.client.NFMultivaluedMap;

import javax.ws.rs.core.MultivaluedMap;

public class LunaHelper implements IThirdPartyCredentialHelper {

    @Override
    public String getCredentialUserName() {
        return null;
    }

    @Override
    public String getCredentialPassword() {
        return null;
    }

    @Override
    public void addCredentials(MultivaluedMap<String, String> multivalueMap) throws ThirdPartyCryptoException {
        throw new ThirdPartyCryptoException("Cannot add Luna Credentials");
    }

    @Override
    public void addCredentials(NFMultivaluedMap<String, String> nfMap) throws ThirdPartyCryptoException {
        throw new ThirdPartyCryptoException("Cannot add Luna Credentials");
    }
}
