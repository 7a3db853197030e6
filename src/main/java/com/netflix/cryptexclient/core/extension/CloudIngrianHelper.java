/*
 * Credential helper that supplies nothing: both addCredentials overloads leave the given map
 * unchanged, and both credential getters return null without throwing. ExternalCredentialHelpers
 * returns it when Luna is off and the client is outside a data center.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.niws.client.NFMultivaluedMap;

import javax.ws.rs.core.MultivaluedMap;

public class CloudIngrianHelper implements IThirdPartyCredentialHelper {
    @Override
    public void addCredentials(MultivaluedMap<String, String> params) throws ThirdPartyCryptoException {
    }

    @Override
    public void addCredentials(NFMultivaluedMap<String, String> params) throws ThirdPartyCryptoException {
    }

    @Override
    public String getCredentialUserName() throws ThirdPartyCryptoException {
        return null;
    }

    @Override
    public String getCredentialPassword() throws ThirdPartyCryptoException {
        return null;
    }
}
