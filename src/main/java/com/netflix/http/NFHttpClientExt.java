/*
 * Static helper that returns the Apache HttpClient held by an NFHttpClient by calling its
 * getApacheHttpClient.
 */
package com.netflix.http;

import org.apache.commons.httpclient.HttpClient;

public class NFHttpClientExt {

    /*
     * get the associated http client
     */
    public static HttpClient getApacheHttpClient(NFHttpClient nfHttpClient) {
        return nfHttpClient.getApacheHttpClient();
    }
}
