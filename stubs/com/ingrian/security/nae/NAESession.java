/*
 * Stand-in for the hardware security module's session. A session is opened for a user with a
 * password: it opens the user's software key store, <dir>/<user>.p12 (PKCS12), where <dir> is the
 * system property com.ingrian.security.nae.keystoreDir (default: the working directory). A wrong
 * password or an unknown user fails, as the module refuses them.
 */
package com.ingrian.security.nae;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class NAESession {
    public static final String KEYSTORE_DIR_PROPERTY = "com.ingrian.security.nae.keystoreDir";

    private final String user;
    private final char[] password;
    private final KeyStore keyStore;
    private volatile boolean closed;

    private NAESession(String user, char[] password, KeyStore keyStore) {
        this.user = user;
        this.password = password.clone();
        this.keyStore = keyStore;
    }

    public static NAESession getSession(String user, char[] password) throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty(KEYSTORE_DIR_PROPERTY, "."), user + ".p12");
        if (!file.isFile()) {
            throw new GeneralSecurityException("Unknown user " + user);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        IngrianProvider.register();
        return new NAESession(user, password, ks);
    }

    public String getUser() {
        return user;
    }

    public boolean isClosed() {
        return closed;
    }

    public void closeSession() {
        closed = true;
    }

    java.security.Key getKey(String name) {
        if (closed) {
            throw new IllegalStateException("Session of " + user + " is closed");
        }
        try {
            java.security.Key key = keyStore.getKey(name, password);
            if (key == null) {
                throw new IllegalArgumentException("No key " + name + " for user " + user);
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Can't read key " + name + ": " + e.getMessage(), e);
        }
    }

    java.security.PublicKey getPublicKey(String name) {
        if (closed) {
            throw new IllegalStateException("Session of " + user + " is closed");
        }
        try {
            java.security.cert.Certificate cert = keyStore.getCertificate(name);
            if (cert == null) {
                throw new IllegalArgumentException("No public key " + name + " for user " + user);
            }
            return cert.getPublicKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Can't read key " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "NAESession[user=" + user + ", closed=" + closed + "]";
    }
}
