/*
 * Holds a cipher text and its HMAC as byte arrays, with equality, hash and string form based on
 * array contents rather than identity. The factory and getters copy arrays, while the setters
 * store the caller's array as given.
 */
package com.netflix.cryptexclient.bootstrap.data;

import com.netflix.niws.IPayload;

import java.util.Arrays;

/**
 * Pairs a cipher text with its HMAC.
 * 
 */

public class BootstrapToken implements IPayload {

    private byte[] cipherText;
    private byte[] hmac;

    public static BootstrapToken newBootstrapToken(byte[] cipherText, byte[] hmac) {
        BootstrapToken token = new BootstrapToken();
        // Clones so later changes to the caller's arrays don't alter the token; a null argument
        // throws NullPointerException.
        token.setCipherText(cipherText.clone());
        token.setHmac(hmac.clone());
        return token;
    }

    public byte[] getCipherText() {
        // Returns a copy, and throws NullPointerException if no cipher text was set.
        return cipherText.clone();
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public byte[] getHmac() {
        return hmac.clone();
    }

    public void setHmac(byte[] hmac) {
        this.hmac = hmac;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes both arrays' content hashes with 31, matching equals, which compares the same two
        // arrays by content.
        result = prime * result + Arrays.hashCode(this.cipherText);
        result = prime * result + Arrays.hashCode(this.hmac);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BootstrapToken other = (BootstrapToken) obj;
        if (!Arrays.equals(this.cipherText, other.cipherText)) {
            return false;
        }
        if (!Arrays.equals(this.hmac, other.hmac)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BootstrapToken [cipherText=");
        builder.append(Arrays.toString(cipherText));
        builder.append(", hmac=");
        builder.append(Arrays.toString(hmac));
        builder.append("]");
        return builder.toString();
    }
}
