/*
 * Builds a TLS context once, at construction, from an optional key store and an optional trust
 * store. loadKeyStore is a helper for subclasses: it reads a JKS store from a stream and closes
 * the stream in every case. When either store is null, the context leaves that side to the JSSE
 * defaults.
 */
package com.netflix.niws.client.ssl.factory;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the SSL context of a secure client: its key store (the client's identity, may be null)
 * and its trust store (the servers it trusts; null for the JVM's default).
 */
public abstract class AbstractSslContextFactory {

    private final KeyStore trustStore;
    private final KeyStore keyStore;
    private final String keyStorePassword;
    private final SSLContext sslContext;

    protected AbstractSslContextFactory(KeyStore trustStore, String trustStorePassword, KeyStore keyStore, String keyStorePassword)
            throws ClientSslSocketFactoryException {
        this.trustStore = trustStore;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        // Must come after the fields are set, because createSSLContext reads the key store, its
        // password and the trust store.
        this.sslContext = createSSLContext();
    }

    /** Loads a JKS store; null stream, null store. */
    protected static KeyStore loadKeyStore(InputStream in, char[] password) throws ClientSslSocketFactoryException {
        // A null stream gives a null store, which createSSLContext reads as "use the default" for
        // that side.
        if (in == null) {
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, password);
            return ks;
        } catch (Exception e) {
            throw new ClientSslSocketFactoryException("Unable to load the key store", e);
        } finally {
            try {
                // Closed whether loading worked or failed; an error while closing is ignored.
                in.close();
            } catch (Exception e) {
                // nothing more to read
            }
        }
    }

    private SSLContext createSSLContext() throws ClientSslSocketFactoryException {
        try {
            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // A null password reaches the key manager factory as null, not as an empty array.
                kmf.init(keyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (trustStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, null trust managers mean
            // the default trust store is used, and a null random source means the default one.
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (Exception e) {
            throw new ClientSslSocketFactoryException("Unable to create the SSL context", e);
        }
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }
}
