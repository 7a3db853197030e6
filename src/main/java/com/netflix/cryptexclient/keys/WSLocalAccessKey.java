/*
 * Turns a WSLocalKey from the web service into a local key record: the constructor decodes the
 * Base64 secret into an AccessKeyPair and copies id, key set name, version and expiration,
 * stamping its own construction time as the retrieval time. Callers then read these values and
 * call isExpired, which compares the stored expiration with the current clock.
 */
package com.netflix.cryptexclient.keys;

import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;

public class WSLocalAccessKey {

    private final AccessKeyPair accessKeyPair;

    private final long expirationTime;

    private final Integer keyId;

    private final String keyName;

    private Integer keyVersion;

    private final long retrievedTime;

    public WSLocalAccessKey(WSLocalKey key) {

        // Only the secret is null-checked here; a null expiration timestamp fails at getTime with
        // a NullPointerException instead.
        if (key.getB64SecretKey() == null) {
            throw new IllegalArgumentException("The given key must have a Base64 encoded key string ");
        }

        String keyString = CryptexB64.decode(key.getB64SecretKey());

        this.accessKeyPair = AccessKeyPair.buildFrom(keyString);
        // Kept as a raw long and compared directly with System.currentTimeMillis in isExpired, so
        // it must be on the same millisecond scale.
        this.expirationTime = key.getExpirationTimestamp().getTime();
        this.keyId = key.getKeyId();
        this.keyName = key.getKeySetName();
        this.keyVersion = key.getKeyVersion();
        // Taken from the local clock when the object is built, not from the server.
        this.retrievedTime = System.currentTimeMillis();
    }

    public AccessKeyPair getAccessKeyPair() {
        return accessKeyPair;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public Integer getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public Integer getKeyVersion() {
        return keyVersion;
    }

    public long getRetrievedTime() {
        return retrievedTime;
    }

    /**
     * Strict comparison: at exactly the expiration millisecond the key is not yet expired; one
     * millisecond later it is.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > getExpirationTime();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WSLocalAccessKey [accessKeyPair=").append(accessKeyPair).append(", expirationTime=")
          .append(expirationTime).append(", keyId=").append(keyId).append(", keyName=").append(keyName)
          .append(", keyVersion=").append(keyVersion).append(", retrievedTime=").append(retrievedTime).append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessKeyPair == null ) ? 0 : accessKeyPair.hashCode());
        // Folds the 64-bit value into an int by XORing its high and low halves; e.g. 2^32 + 5 has
        // high half 1 and low half 5, giving 4.
        result = prime * result + (int) (expirationTime ^ (expirationTime >>> 32));
        result = prime * result + ((keyId == null ) ? 0 : keyId.hashCode());
        result = prime * result + ((keyName == null ) ? 0 : keyName.hashCode());
        result = prime * result + ((keyVersion == null ) ? 0 : keyVersion.hashCode());
        result = prime * result + (int) (retrievedTime ^ (retrievedTime >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) 
            return true;
        if (obj == null) 
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        // All six fields take part, with two nulls counted as equal; since retrievedTime is
        // included, two objects built from the same WSLocalKey a millisecond apart are unequal.
        WSLocalAccessKey other = (WSLocalAccessKey) obj;
        if (accessKeyPair == null) {
            if (other.accessKeyPair != null)
                return false;
        } else if (!accessKeyPair.equals(other.accessKeyPair))
            return false;
        if (expirationTime != other.expirationTime)
            return false;
        if (keyId == null) {
            if (other.keyId != null)
                return false;
        } else if (!keyId.equals(other.keyId))
            return false;
        if (keyName == null) {
            if (other.keyName != null)
                return false;
        } else if (!keyName.equals(other.keyName))
            return false;
        if (keyVersion == null) {
            if (other.keyVersion != null)
                return false;
        } else if (!keyVersion.equals(other.keyVersion))
            return false;
        if (retrievedTime != other.retrievedTime)
            return false;
        return true;
    }

}
