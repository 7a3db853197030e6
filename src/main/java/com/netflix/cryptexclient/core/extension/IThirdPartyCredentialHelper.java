package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.niws.client.NFMultivaluedMap;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Supplies credentials for one third-party provider mode. Implementations may return null from the
 * getters, or throw ThirdPartyCryptoException from addCredentials when the mode has no credentials
 * to add.
 */
public interface IThirdPartyCredentialHelper {

    /**
     * Returns the credential username (if any)
     * @return username
     * @throws ThirdPartyCryptoException
     */
    public String getCredentialUserName();

    /**
     * Returns the credential password (if any)
     * @return password
     * @throws ThirdPartyCryptoException
     */
    public String getCredentialPassword();

    /**
     * Puts the credentials for this enforcement mode in the multivalue map
     * @param multivalueMap
     */
    public void addCredentials(MultivaluedMap<String, String> multivalueMap) throws ThirdPartyCryptoException;

    /**
     * Puts the credentials for this enforcement mode in the nf map
     * @param nfMap
     */
    public void addCredentials(NFMultivaluedMap<String, String> nfMap) throws ThirdPartyCryptoException;
}
