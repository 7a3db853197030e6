/*
 * Holds one Route53 record value mapped by XStream; equality and hash use only the value, so two
 * records with equal values, or both null, count as one in sets.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps a ResourceRecord element: one value of a record set.
 */
@XStreamAlias("ResourceRecord")
public class ResourceRecord {
    @XStreamAlias("Value")
    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ResourceRecord && (value == null ? ((ResourceRecord) obj).value == null : value.equals(((ResourceRecord) obj).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
