package com.netflix.akmsclient.session;

import com.amazonaws.auth.BasicSessionCredentials;

/**
 * A {@link BasicExpirableSessionCredentials} is an extension of {@link com.amazonaws.auth.BasicSessionCredentials} that
 * includes the expiration time to validate the credential.
 *
 */
public class BasicExpirableSessionCredentials extends BasicSessionCredentials {
    /**
     * Kept exactly as passed in. Nothing here compares it with the current time, so callers decide
     * when the credential has expired.
     */
    private long expirationEpoch;

    /**
     * Creates a new BasicExpirableSessionCredentials object with the specified AWS access key, AWS secret key,
     * AWS session token and expiration epoch.
     *
     * @param awsAccessKey
     *            The AWS access key for this credentials object.
     * @param awsSecretKey
     *            The AWS secret key for this credentials object.
     * @param sessionToken
     *            The AWS session token for this credentials object.
     * @param expirationEpoch
     *            The expiration epoch to validate the credential.
     */
    public BasicExpirableSessionCredentials(String awsAccessKey, String awsSecretKey, String sessionToken, long expirationEpoch) {
        // The access key, secret key and token are held by the SDK parent class; only the
        // expiration is added here.
        super(awsAccessKey, awsSecretKey, sessionToken);
        this.expirationEpoch = expirationEpoch;
    }

    /**
     * Get the expiration epoch for this credentials object.
     *
     * @return The expiration epoch for this credentials object.
     */
    public long getExpirationEpoch() {
        return expirationEpoch;
    }
}
