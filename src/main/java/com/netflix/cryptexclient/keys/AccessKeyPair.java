/*
 * Holds an access key and a secret key, and converts them to and from the text form
 * accessKey:X,secretKey:Y. buildFrom parses that form with a regex and externalize produces it, so
 * for ordinary values a pair survives the round trip and compares equal. toString masks the
 * secret, but externalize does not.
 */
package com.netflix.cryptexclient.keys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Represents an access key pair. The key has a canonical string representation:
 * 
 * <code> accessKey:{your access key},secretKey:{your secret key} </code>
 *
 */
public class AccessKeyPair {

    private final static String ACCESS_KEY_NAME = "accessKey";
    private final static String SECRET_KEY_NAME = "secretKey";
    /**
     * Spaces are allowed around names, colons and the comma. The greedy groups keep a value's
     * trailing spaces: "accessKey: AK1 , secretKey: SK1 " yields "AK1 " and "SK1 ", because the
     * \s* after each colon has already taken the leading spaces.
     */
    private final static Pattern STRING_PATTERN = Pattern.compile(String.format("\\s*%s\\s*:\\s*(.+)\\s*,\\s*%s\\s*:\\s*(.+)\\s*", ACCESS_KEY_NAME, SECRET_KEY_NAME));

    private final String accessKey;
    private final String secretKey;

    public AccessKeyPair(String accessKey, String secretKey) {
        super();
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * The secret key appears in plain text here. For example, AK1 and SK1 give
     * accessKey:AK1,secretKey:SK1, which buildFrom reads back as an equal pair.
     */
    public String externalize() {
        return String.format("%s:%s,%s:%s", ACCESS_KEY_NAME, accessKey, SECRET_KEY_NAME, secretKey);
    }

    /**
     * Builds an AccessKeyPair from a key pair string representation
     * 
     * @param keyPairString a string representation of a keypair conforming to {@link AccessKeyPair} definitions.
     * 
     * @return a valid {@link AccessKeyPair} instance.
     * 
     * @throws IllegalStateException if the keyPairString does not represent a valid key.
     */
    public static AccessKeyPair buildFrom(String keyPairString) {
        // A null input throws NullPointerException at this call, before any of the checks below.
        Matcher matcher = STRING_PATTERN.matcher(keyPairString);

        // matches() requires the whole string to fit the pattern, so any extra text before or
        // after the pair rejects it.
        if (!matcher.matches()) {
            throw new IllegalStateException(String.format("Failed to match the key pair pattern %s", STRING_PATTERN.toString()));
        }

        String matchedAccessKey = null;
        try {
            matchedAccessKey = matcher.group(1);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format("Failed to find a valid accesskey from %s. Valid format: %s", keyPairString, STRING_PATTERN.toString()), e);
        }

        if (StringUtils.isEmpty(matchedAccessKey)) {
            throw new IllegalStateException(String.format("The key pair string %s does not contain a valid access key. A valid key string is of form %s", keyPairString, STRING_PATTERN.toString()));
        }

        String matchedSecretKey = null;
        try {
            matchedSecretKey = matcher.group(2);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format("Failed to find a valid secret key from %s. Valid format: %s", keyPairString, STRING_PATTERN.toString()), e);
        }

        if (StringUtils.isEmpty(matchedSecretKey)) {
            throw new IllegalStateException(String.format("The key pair string %s does not contains a valid secret key. A vlaid key strin gis of form %s", keyPairString, STRING_PATTERN.toString()));
        }

        return new AccessKeyPair(matchedAccessKey, matchedSecretKey);
    }

    /**
     * Combines both fields and treats a null field as 0, which is consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessKey == null) ? 0 : accessKey.hashCode());
        result = prime * result + ((secretKey == null) ? 0 : secretKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes, not using instanceof, means a subclass instance never equals an
        // AccessKeyPair.
        if (getClass() != obj.getClass())
            return false;
        AccessKeyPair other = (AccessKeyPair) obj;
        if (accessKey == null) {
            if (other.accessKey != null)
                return false;
        } else if (!accessKey.equals(other.accessKey))
            return false;
        if (secretKey == null) {
            if (other.secretKey != null)
                return false;
        } else if (!secretKey.equals(other.secretKey))
            return false;
        return true;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AccessKeyPair [accessKey=");
        builder.append(accessKey);
        builder.append(", secretKey=");
        // A present secret always prints as ****, and an absent one prints as "null", so a reader
        // can tell whether the secret is set without seeing its value.
        builder.append(secretKey == null ? null : "****");
        builder.append("]");
        return builder.toString();
    }

}
