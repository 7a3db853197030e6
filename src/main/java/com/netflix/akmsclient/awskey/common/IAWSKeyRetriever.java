/*
 * Contract for fetching an account's AWS key and reporting a failed key.
 */
package com.netflix.akmsclient.awskey.common;

import com.netflix.akmsclient.AkmsException;

public interface IAWSKeyRetriever {
    AWSKey getAwsKey(String accountName) throws AkmsException;

    void reportKeyFailure(final String accountName, final String message);

}
