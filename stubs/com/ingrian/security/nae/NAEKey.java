/*
 * Stand-in for the hardware security module's key lookup: keys by name from the session's
 * software key store.
 */
package com.ingrian.security.nae;

import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

public class NAEKey {

    public static SecretKey getSecretKey(String name, NAESession session) {
        Key key = session.getKey(name);
        if (!(key instanceof SecretKey)) {
            throw new IllegalArgumentException("Key " + name + " is no secret key");
        }
        return (SecretKey) key;
    }

    public static PrivateKey getPrivateKey(String name, NAESession session) {
        Key key = session.getKey(name);
        if (!(key instanceof PrivateKey)) {
            throw new IllegalArgumentException("Key " + name + " is no private key");
        }
        return (PrivateKey) key;
    }

    public static Key getPublicKey(String name, NAESession session) {
        return new NAEPublicKey(session.getPublicKey(name));
    }
}
