package com.netflix.akmsclient.awskey.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Simple structure holding an AWS key pair as sent by AKMS. AKMS sends both keys of the
 * <code>aws key pair</code> in a single field "<code>b64SecretKey</code>", made from concatenating them
 * in a simple form 'almost' like JSON: "accessKey:....,secretKey:...."
 * {@link AkmsKeyPair} serves as a utility class to parse the concatenated key pair into its two keys.
 */
public class AkmsKeyPair {
    // static helper constants
    private static final String ACCESS_KEY_NAME = "accessKey";
    private static final String SECRET_KEY_NAME = "secretKey";

    /**
     * The whole string must match, with optional whitespace around the names, colons and comma.
     * Both groups are greedy, so the access key runs up to the last ",secretKey:" in the string.
     * Whitespace before the comma or at the end stays inside the captured keys. '.' does not match
     * line terminators, so a key that spans lines fails to match.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile(String
        .format("\\s*%s\\s*:\\s*(.+)\\s*,\\s*%s\\s*:\\s*(.+)\\s*", ACCESS_KEY_NAME, SECRET_KEY_NAME));

    // instance variables
    private final String accessKey;
    private final String secretKey;

    /**
     * Constructor
     *
     * @param accessKey
     * @param secretKey
     */
    public AkmsKeyPair (final String accessKey, final String secretKey) {
        // No null or empty checks here; only buildFrom requires non-empty keys.
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Externalize the instance into the form located on the wire: accessKey:....,secretKey:...
     *
     * @return a non-null string form of the key pair
     */
    public String externalize() {
        // For example, ("AK", "SK") gives "accessKey:AK,secretKey:SK", which buildFrom parses back
        // as long as neither key holds a line terminator or the text ",secretKey:". A null key is
        // written as "null".
        return String.format("accessKey:%s,secretKey:%s", accessKey, secretKey);
    }

    /**
     * Build an AkmsKeyPair from the base64 decoded string <code>aws key pair</code>. Differently from JSON,
     * The string here implements a naive parsing of the form: accessKey:...,secretKey:.... Where
     * tokens are just separated by simple <code>,</code> and <code>:</code>.
     *
     * @param keyPairString
     *            a non-null String giving the concatenated string as defined above
     * @return a non-null {@link AkmsKeyPair} instance assuming the parsing logic is correct and parsed key
     *         pair values valid
     * @throws IllegalStateException
     *             if something is wrong with the provided string or reg-ex based parsing
     */
    public static AkmsKeyPair buildFrom(String keyPairString) {
        // keyPairString must be non-null. It is the decoded b64SecretKey field.
        Matcher matcher = STRING_PATTERN.matcher(keyPairString);
        // matches() requires the entire string to fit the pattern, not just a substring. The
        // groups are read only after this succeeds.
        if (!matcher.matches()) {
            throw new IllegalStateException(String.format("Failed to match the key pair pattern %s",
                    STRING_PATTERN.toString()));
        }
        String matchedAccessKey = null;
        try {
            matchedAccessKey = matcher.group(1);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format("Failed to find a valid accesskey from %s. Valid format: %s",
                    keyPairString, STRING_PATTERN.toString()), e);
        }
        if (StringUtils.isEmpty(matchedAccessKey)) {
            throw new IllegalStateException(String.format("The key pair string %s does not contain a valid access key. "
                    + "A valid key string is of form %s", keyPairString, STRING_PATTERN.toString()));
        }
        String matchedSecretKey = null;
        try {
            matchedSecretKey = matcher.group(2);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format("Failed to find a valid secret key from %s. Valid format: %s",
                    keyPairString, STRING_PATTERN.toString()), e);
        }
        if (StringUtils.isEmpty(matchedSecretKey)) {
            throw new IllegalStateException(String.format("The key pair string %s does not contains a valid secret key. "
                    + "A vlaid key strin gis of form %s", keyPairString, STRING_PATTERN.toString()));
        }
        return new AkmsKeyPair(matchedAccessKey, matchedSecretKey);
    }

    @Override
    public int hashCode() {
        // Null-safe and built from the same two fields as equals. With both keys null the result
        // is 31 * (31 * 1 + 0) + 0 = 961.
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
        // Exact class comparison, so an instance of a subclass never equals an AkmsKeyPair.
        if (getClass() != obj.getClass())
            return false;
        AkmsKeyPair other = (AkmsKeyPair) obj;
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

    /**
     * getter method
     *
     * @return the access key of AWS
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * getter method
     *
     * @return the secret key of AWS
     */
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AkmsKeyPair [accessKey=").append(accessKey).append(", secretKey=").append("****")
                .append("]");
        return builder.toString();
    }
}
