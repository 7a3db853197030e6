/*
 * Unchecked exception thrown when encrypting or decrypting a key fails.
 */
package com.netflix.cryptexclient.keys;

public class KeyCipherException extends RuntimeException {

    public KeyCipherException(String msg) {
        super(msg);
    }

    public KeyCipherException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
