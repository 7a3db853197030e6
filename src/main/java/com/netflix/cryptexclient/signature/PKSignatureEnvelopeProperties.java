/*
 * Holds the decoded fields of an envelope as named properties. The constructor copies the supplied
 * map and checks that the version and signature entries are present. Each envelope format stores
 * numeric fields as decimal strings and the signature as a byte array, so getProperty, which casts
 * to String, cannot return the signature entry.
 */
package com.netflix.cryptexclient.signature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PKSignatureEnvelopeProperties {
    public static final String VERSION_PROP_NAME = "version";
    public static final String ENVIRONMENT_ID_NAME = "env";
    public static final String KEY_ID_PROP_NAME = "keyId";
    public static final String KEY_VERSION_PROP_NAME = "keyVersion";
    public static final String ALGORIMTH_ID_PROP_NAME = "algId";
    public static final String ALGORIMTH_NAME_PROP_NAME = "algName";
    public static final String SIGNATURE_PROP_NAME = "signature";

    private int version;
    private byte[] signature;
    private Map<String, Object> props;

    public PKSignatureEnvelopeProperties(Map<String, Object> props) {
        if (props == null) {
            throw new NullPointerException("Argument props can't be null");
        }
        this.props = new HashMap<String, Object>();
        this.props.putAll(props);
        // The version entry must be a String of digits; the 0x10 format stores "16" and the 0x11
        // format "17". Any other type fails the cast, and a non-numeric string fails in parseInt.
        String versionStr = (String) this.props.get(VERSION_PROP_NAME);
        if (StringUtils.isEmpty(versionStr)) {
            throw new IllegalArgumentException("Provided props argument doesn't have 'version' property");
        }
        version = Integer.parseInt(versionStr);
        // Stored under the signature key as a byte array; any other type fails this cast.
        signature = (byte[]) this.props.get(SIGNATURE_PROP_NAME);
        if (signature == null) {
            throw new IllegalArgumentException("'signature' property was not found in the provided props");
        }
    }

    public String getProperty(String propName) {
        // Returns null for absent names, such as env on a 0x10 envelope.
        return (String) props.get(propName);
    }

    public int getVersion() {
        return version;
    }

    public byte[] getSignature() {
        return signature;
    }

    public Set<String> getPropertyNames() {
        // A HashMap key set is a live view, so removing from it removes the property from this
        // object.
        return props.keySet();
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
