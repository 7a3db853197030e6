package com.netflix.akmsclient.session;

import com.netflix.akmsclient.AkmsException;

/**
 * Interface to retrieve aws session credentials from akms server.
 *
 */
public interface IAWSSessionCredentialRetriever {

    // Gets a credential from the AWS key fetch service.
    public BasicExpirableSessionCredentials getAwsSessionCredentialKey()  throws AkmsException;

    // Gets a credential from the AWS key fetch service by name.
    public BasicExpirableSessionCredentials getAwsSessionCredentialKey(String accessKeyName)  throws AkmsException;

    // Reports a session credential failure
    public void reportSessionCredentialFailure (String message);

}
