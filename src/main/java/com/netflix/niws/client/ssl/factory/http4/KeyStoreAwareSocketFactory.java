/*
 * Builds an HttpClient 4 SSL socket factory from the context factory's SSL context, or from the
 * JVM default context when there is no context factory. It keeps the context factory's key store
 * so callers can reach it after the socket factory is built.
 */
package com.netflix.niws.client.ssl.factory.http4;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

import com.netflix.niws.client.ssl.factory.AbstractSslContextFactory;

/**
 * The HttpClient 4 socket factory of a secure client, which remembers the key store of its
 * context factory.
 */
@SuppressWarnings("deprecation")
public class KeyStoreAwareSocketFactory extends SSLSocketFactory {

    private final KeyStore keyStore;

    public KeyStoreAwareSocketFactory(AbstractSslContextFactory contextFactory) throws NoSuchAlgorithmException {
        // Without an explicit verifier, strict hostname verification is used.
        this(contextFactory, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    }

    public KeyStoreAwareSocketFactory(AbstractSslContextFactory contextFactory, X509HostnameVerifier hostnameVerifier)
            throws NoSuchAlgorithmException {
        super(contextFactory == null ? SSLContext.getDefault() : contextFactory.getSSLContext(), hostnameVerifier);
        // Null when no context factory was given.
        this.keyStore = contextFactory == null ? null : contextFactory.getKeyStore();
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
