/*
 * Opens each store URL as a stream and loads it with the password as chars, then passes the stores
 * and the String passwords to the base context factory.
 */
package com.netflix.niws.client.ssl.factory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An SSL context from JKS stores read from URLs (either may be null).
 */
public class URLSslContextFactory extends AbstractSslContextFactory {

    public URLSslContextFactory(URL trustStoreUrl, String trustStorePassword, URL keyStoreUrl, String keyStorePassword)
            throws ClientSslSocketFactoryException {
        super(loadKeyStore(open(trustStoreUrl), chars(trustStorePassword)), trustStorePassword,
                loadKeyStore(open(keyStoreUrl), chars(keyStorePassword)), keyStorePassword);
    }

    private static InputStream open(URL url) throws ClientSslSocketFactoryException {
        try {
            // A null URL gives a null stream.
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            // A read failure becomes ClientSslSocketFactoryException whose message names the URL.
            throw new ClientSslSocketFactoryException("Unable to read " + url, e);
        }
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
