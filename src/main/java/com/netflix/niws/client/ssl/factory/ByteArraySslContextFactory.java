/*
 * Wraps each byte array in an in-memory stream, loads both stores with their char passwords and
 * hands them, with the passwords as Strings, to the base context factory in one constructor call.
 */
package com.netflix.niws.client.ssl.factory;

import java.io.ByteArrayInputStream;

/**
 * An SSL context from JKS stores held as bytes (either may be null).
 */
public class ByteArraySslContextFactory extends AbstractSslContextFactory {

    public ByteArraySslContextFactory(byte[] trustStore, char[] trustStorePassword, byte[] keyStore, char[] keyStorePassword)
            throws ClientSslSocketFactoryException {
        // A null array gives a null stream and a null password stays null instead of becoming a
        // String.
        super(loadKeyStore(trustStore == null ? null : new ByteArrayInputStream(trustStore), trustStorePassword),
                trustStorePassword == null ? null : new String(trustStorePassword),
                loadKeyStore(keyStore == null ? null : new ByteArrayInputStream(keyStore), keyStorePassword),
                keyStorePassword == null ? null : new String(keyStorePassword));
    }
}
