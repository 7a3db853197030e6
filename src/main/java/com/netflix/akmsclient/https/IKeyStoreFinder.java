package com.netflix.akmsclient.https;

import java.net.URL;

/**
 * Interface to find the keystore and truststore used by HTTPS for mutual authentication
 * between AKMS client and server.
 */
public interface IKeyStoreFinder {
    /**
     * Get the URL of the keystore
     */
    URL getKeyStore();

    /**
     * Get the password of the keystore
     */
    String getKeyStorePassword();

    /**
     * Get the URL of the truststore
     */
    URL getTrustStore();

    /**
     * Get the password of the truststore
     */
    String getTrustStorePassword();
}
