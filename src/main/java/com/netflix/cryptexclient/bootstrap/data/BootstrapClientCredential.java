/*
 * Holds a named keystore and its password, set only through the static factory because there is no
 * public setter. Two credentials are equal when the name, the keystore bytes and the password all
 * match, with the keystore compared by content rather than by reference.
 */
package com.netflix.cryptexclient.bootstrap.data;

import java.util.Arrays;

/**
 * A named client keystore and its password, carried in a bootstrap token.
 */
public class BootstrapClientCredential {
    private String name;
    private byte[] keystore;
    private String keystorePw;

    /**
     * Stores the given references as they are. Null values are accepted, and in equals a null
     * matches only another null.
     */
    public static BootstrapClientCredential newBootstrapClientCredential(String name, byte[] keystore, String keystorePw) {
        BootstrapClientCredential cred = new BootstrapClientCredential();
        cred.name = name;
        cred.keystore = keystore;
        cred.keystorePw = keystorePw;
        return cred;
    }

    public String getName() {
        return name;
    }

    public byte[] getKeystore() {
        return keystore;
    }

    public String getKeystorePw() {
        return keystorePw;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BootstrapClientCredential)) {
            return false;
        }
        BootstrapClientCredential c = (BootstrapClientCredential) o;
        return (name == null ? c.name == null : name.equals(c.name)) && Arrays.equals(keystore, c.keystore)
                && (keystorePw == null ? c.keystorePw == null : keystorePw.equals(c.keystorePw));
    }

    @Override
    public int hashCode() {
        // Leaves the password out of the hash. Equal credentials still get equal hashes, because
        // equals also requires the same name and keystore.
        return 31 * (name == null ? 0 : name.hashCode()) + Arrays.hashCode(keystore);
    }
}
