/*
 * Supplies the Ingrian user and password for data center hosts from PGO through SRWrapper. Each
 * interface method works only when CryptexClientManager reports PGO_SRWRAPPER_PROTECTION and
 * throws ThirdPartyCryptoException otherwise. The MultivaluedMap overload writes the pair under
 * ingrianUser and ingrianPassword. The NFMultivaluedMap overload reuses it through a temporary
 * map.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.srwrapper.SRWrapper;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

public class NdcIngrianHelper implements IThirdPartyCredentialHelper {
    @Override
    public void addCredentials(MultivaluedMap<String, String> params) throws ThirdPartyCryptoException {
        if(PasswordProtectorEnum.PGO_SRWRAPPER_PROTECTION == CryptexClientManager.getPasswordProtectionType()) {
            addIngrianCredentialsFromPGO(params);
        } else {
            throw new ThirdPartyCryptoException("NDC Ingrian Helper only supports PGO");
        }
    }

    @Override
    public void addCredentials(NFMultivaluedMap<String, String> params) throws ThirdPartyCryptoException {
        // Fills a temporary Jersey map through the other overload, so the PGO check and errors are
        // the same. It then copies only the first value of each key; nothing reaches params if the
        // fill throws.
        MultivaluedMap<String, String> creds = new MultivaluedMapImpl();
        addCredentials(creds);
        for (String key : creds.keySet()) {
            params.add(key, creds.getFirst(key));
        }
    }

    @Override
    public String getCredentialUserName() throws ThirdPartyCryptoException {
        if(PasswordProtectorEnum.PGO_SRWRAPPER_PROTECTION == CryptexClientManager.getPasswordProtectionType()) {
            return getPgoUser();
        } else {
            throw new ThirdPartyCryptoException("NDC Ingrian Helper only supports PGO");
        }
    }

    @Override
    public String getCredentialPassword() throws ThirdPartyCryptoException {
        if(PasswordProtectorEnum.PGO_SRWRAPPER_PROTECTION == CryptexClientManager.getPasswordProtectionType()) {
            return getPgoPassword();
        } else {
            throw new ThirdPartyCryptoException("NDC Ingrian Helper only supports PGO");
        }
    }

    private void addIngrianCredentialsFromPGO(MultivaluedMap<String, String> params) throws ThirdPartyCryptoException {
        String caller = getPgoUser();
        // The user is added before the password is fetched, so a password failure leaves
        // ingrianUser already in params; the error message below reads it back from there.
        params.add("ingrianUser", caller);
        try {
            String passwd  = getPgoPassword();
            params.add("ingrianPassword", passwd);
        } catch(ThirdPartyCryptoException up) {
            throw up;
        } catch (Throwable t) {
            throw new ThirdPartyCryptoException(String.format("failed to retrieve encrypted PGO password for user %s: %s ", params.getFirst("ingrianUser"), t.getMessage()), t);
        }
    }

    public String getPgoUser() throws ThirdPartyCryptoException {
        try {
            return SRWrapper.getCaller();
        } catch (Exception e) {
            throw new ThirdPartyCryptoException("failed to retrieve caller (PGO user) from SRWrapper: " + e.getMessage(), e);
        }
    }

    public String getPgoPassword() throws ThirdPartyCryptoException {
        String passwd  = SRWrapper.getPgoPassword();
        // A null password is an error; building the message asks SRWrapper for the caller again,
        // and that call can itself throw.
        if ( null == passwd ) {
            throw new ThirdPartyCryptoException(String.format("No password is found from PGO for user %s", getPgoUser()), null);
        }
        return passwd;
    }
}
