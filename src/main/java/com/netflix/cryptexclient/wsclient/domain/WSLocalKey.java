package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.niws.IPayload;

import java.sql.Timestamp;

import javax.crypto.spec.SecretKeySpec;

/**
 * Represents key material, including secrets, in a form suitable for use locally.
 *
 */
public class WSLocalKey implements IPayload {

    /** The key set name from which the key came. */
    private String keySetName;

    /**
     * Base64 form of the secret key. It is set separately from secretKeySpec, and nothing in this
     * class keeps the two in step.
     */
    private String b64SecretKey;
    
    /** The optional secret key as a {@link SecretKeySpec} */
    private SecretKeySpec secretKeySpec;

    /** If applicable, the time at which the key expires */
    private Timestamp expirationTimestamp;
    
    /** The time at which the key was fetched */
    private Timestamp retrievedTimestamp;

    /** The key id */
    private Integer keyId;

    /** The key version */
    private Integer keyVersion;

    /** The sensitivity level, as a {@link KeySensitivity} value */
    private int sensitivityLevel;

    /** indicates if the key is allowed to use locally or return to client directly */ 
    private boolean localUsageAllowed; 

    /**
     * Set the key set name
     */

    public void setKeySetName(final String keySetName) {
        this.keySetName = keySetName;
    }

    /**
     * Set the time the key expires
     */

    public void setExpirationTimestamp(final Timestamp expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    /**
     * Set the time the key was retrieved
     */

    public void setRetrievedTimestamp(final Timestamp retrievedTimestamp) {
        this.retrievedTimestamp = retrievedTimestamp;
    }

    /**
     * Set the key id
     */

    public void setKeyId(final Integer keyId) {
        this.keyId = keyId;
    }
    
    /**
     * Set the localUsageAllowed flag
     */
    public void setLocalUsageAllowed(final boolean localUsageAllowed) {
        this.localUsageAllowed = localUsageAllowed;
    }
    
    /**
     * get retrieved timestamp
     */
    public Timestamp getRetrievedTimestamp() {
        return this.retrievedTimestamp;
    }
    
    /**
     * check whether the key can be used locally
     */
    public boolean isLocalUsageAllowed() {
        return this.localUsageAllowed;
    }

    /**
     * Get the key set name for this key
     */
    public String getKeySetName() {
        return keySetName;
    }
    
    /**
     * Get the secret key
     * 
     * @return the secret key as a {@link SecretKeySpec}.
     */
    public SecretKeySpec getSecretKey() {
        return secretKeySpec;
    }

    /**
     * Sets the secretKey field of this object to the
     * given {@link SecretKeySpec}.
     * @param secretKeySpec a key to be used for this object
     */
    public void setSecretKey(final SecretKeySpec secretKeySpec) {
        this.secretKeySpec = secretKeySpec;
    }

    /**
     * Get the expiration timestamp of this key
     */
    public Timestamp getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /**
     * Get the key id of this key
     */
    public Integer getKeyId() {
        return keyId;
    }
    
    /**
     * Get base 64 encoded of this key
     */
    public String getB64SecretKey() {
        return b64SecretKey;
    }

    public void setB64SecretKey(final String secretKey) {
        this.b64SecretKey = secretKey;
    }
    
    
    /**
     * Only keys allowed for local use can expire; any other key reports false whatever its
     * timestamps. For a local key, expirationTimestamp must be non-null, since it is passed to
     * after().
     */
    public boolean isEncryptionKeyExpired() {
      //keys used by client directly should not expired.
        if (!this.isLocalUsageAllowed()) {
            return false;
        }
        
        //keys used by client locally should check expiration
        final Timestamp currentTS = new java.sql.Timestamp(System.currentTimeMillis());
        // Strictly after the current wall-clock time. An expiry equal to now is not expired; one
        // millisecond later it is.
        if (currentTS.after(this.getExpirationTimestamp())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the key version of this key
     */
    public Integer getKeyVersion() {
        // Boxed value, so this is null until set.
        return keyVersion;
    }

    /**
     * Set the key version for this key
     */
    public void setKeyVersion(final Integer keyVersion) {
        this.keyVersion = keyVersion;
    }

    /**
     * Get the sensitivity level for this key
     */
    public int getSensitivityLevel() {
        return sensitivityLevel;
    }

    /**
     * Is this a highly sensitive key?
     */
    public boolean isHighlySensitive() {
        // True only when the level equals KeySensitivity.High's value. An unset level stays 0.
        return sensitivityLevel == (KeySensitivity.High).getValue();
    }

    /**
     * Set the sensitivity level for this key
     */
    public void setSensitivityLevel(final int sensitivityLevel) {
        this.sensitivityLevel = sensitivityLevel;
    }

    
    /**
     * The secret key, its Base64 form and the key version are not included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("key id: ").append(this.getKeyId())
                .append(" keySetName: ").append(this.getKeySetName())
                .append(" expirationTime: ").append(this.getExpirationTimestamp())
                .append(" retrievedTimestamp: ").append(this.getRetrievedTimestamp())
                .append(" localUsageAllowed: ").append(this.isLocalUsageAllowed())
        		.append(" sensitivityLevel: ").append(this.sensitivityLevel);

        return sb.toString();
    }
    
    /**
     * Standalone check that a timestamp taken 100 ms later compares as after() an earlier one, the
     * same test isEncryptionKeyExpired uses.
     */
    public static void main(final String[] args) throws Exception{
        final Timestamp currentTS1 = new java.sql.Timestamp(System.currentTimeMillis());
        
        Thread.sleep(100);
        
        final Timestamp currentTS2 = new java.sql.Timestamp(System.currentTimeMillis());
    
        if (currentTS2.after(currentTS1)) {
            System.out.println("EXPIRED!!! " + currentTS2 + " is after: " + currentTS1);
        } else {
            System.out.println(currentTS2 + " is NOT after: " + currentTS1);
        }
    }


}
