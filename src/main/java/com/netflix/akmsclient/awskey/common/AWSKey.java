/*
 * Holds an account's key pair as immutable values and gives a log-friendly description. The
 * description shows the account and a truncated SHA-256 hex digest of the access key in place of
 * either key, and toString returns it. Equality compares all three fields null-safely. The hash
 * uses only the account and the access key, which stays consistent with equals since equal keys
 * share both.
 */
package com.netflix.akmsclient.awskey.common;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

/**
 * An AWS access key id and secret key of an account. Logs show only a hash of the access key.
 */
public class AWSKey {
    private final String accountName;
    private final String accessKey;
    private final String secretKey;

    public AWSKey(String accountName, String accessKey, String secretKey) {
        this.accountName = accountName;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getHashedAccessKey() {
        // The hex digest is 64 characters, and keeping the first 16 keeps 64 bits of it, enough to
        // tell keys apart in logs; a null access key gives null.
        return accessKey == null ? null : Hashing.sha256().hashString(accessKey, Charsets.UTF_8).toString().substring(0, 16);
    }

    public String toHashedDescription() {
        return "AWSKey[account=" + accountName + ", hashedAccessKey=" + getHashedAccessKey() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AWSKey)) {
            return false;
        }
        AWSKey k = (AWSKey) o;
        return eq(accountName, k.accountName) && eq(accessKey, k.accessKey) && eq(secretKey, k.secretKey);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (accountName == null ? 0 : accountName.hashCode()) * 31 + (accessKey == null ? 0 : accessKey.hashCode());
    }

    @Override
    public String toString() {
        return toHashedDescription();
    }
}
