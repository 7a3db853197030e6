/*
 * Models one DNS record set: name, type, TTL, optional set identifier and weight, and a list of
 * resource records. The aliases map it to the XML layout shown in the class comment. Weight is
 * held as a string so that zero becomes null and no Weight element is written, while getWeight and
 * setWeight expose it as an int. equals and hashCode cover all six fields, so record sets can be
 * compared and kept in hash-based sets.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * {code}
 * <ResourceRecordSet>
 *    <Name>A fully-qualified domain name</Name>
 *    <Type>DNS record type</Type>
 *    <TTL> The cache time to live for the Resource Record Set</TTL>
 *    <SetIdentifier>User Defined Name</SetIdentifier>
 *    <Weight> value between 0 and 255</Weight>
 *    <ResourceRecords>
 *       List of Resource Records (DNS Records).
 *    </ResourceRecords>
 * </ResourceRecordSet>
 * }
 * </pre>
 */

@XStreamAlias("ResourceRecordSet")
public class ResourceRecordSet {

    // The DNS record type
    public static enum Type {

        A, CNAME, NS, SOA, TXT, AAAA, MX, PTR, SPF, SRV

    }

    // The name of the domain
    @XStreamAlias("Name")
    private String name;

    // The DNS record type.
    @XStreamAlias("Type")
    private Type type;

    // The Resource Record Set Identifier
    @XStreamAlias("SetIdentifier")
    private String setIdentifier;

    // The weight among the Resource Records Sets in the same Resource Record
    // Group
    @XStreamAlias("Weight")
    private String weight;

    // The cache time to live for the Resource Records
    @XStreamAlias("TTL")
    private int ttl;

    // The DNS Response Records
    @XStreamAlias("ResourceRecords")
    private List<ResourceRecord> resourceRecords;

    /**
     * Leaves name, type, identifier, weight and records null, with ttl at 0.
     */
    public ResourceRecordSet() {
    }

    /**
     * Wraps the single value, for example an IP address for an A record, in one ResourceRecord
     * inside a new mutable list. Weight and set identifier stay unset.
     */
    public ResourceRecordSet(String name, Type type, int ttl, String recordValue) {
        this.name = name;
        this.type = type;
        this.ttl = ttl;
        ResourceRecord rr = new ResourceRecord();
        rr.setValue(recordValue);
        List<ResourceRecord> list = new ArrayList<ResourceRecord>();
        list.add(rr);
        this.setResourceRecords(list);
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Type getType() {
        return type;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    public final int getTtl() {
        return ttl;
    }

    public final void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public final String getSetIdentifier() {
        return setIdentifier;
    }

    public final void setSetIdentifier(String setIdentifier) {
        this.setIdentifier = setIdentifier;
    }

    /**
     * A missing weight reads as 0. Otherwise the stored text is parsed, so a non-numeric Weight
     * read from XML throws NumberFormatException.
     */
    public final int getWeight() {
        if (weight == null) {
            return 0;
        }
        return Integer.parseInt(weight);
    }

    /**
     * Zero is stored as null. So setWeight(0) removes the weight and getWeight then returns 0,
     * while setWeight(2) stores "2".
     */
    public final void setWeight(int weight) {
        if (weight == 0) {
            this.weight = null;
        }
        else {
            this.weight = String.valueOf(weight);
        }
    }

    public final List<ResourceRecord> getResourceRecords() {
        return resourceRecords;
    }

    public final void setResourceRecords(List<ResourceRecord> resourceRecords) {
        this.resourceRecords = resourceRecords;
    }

    /**
     * Returns null when there are no records instead of throwing; only the first record is read.
     */
    public final String getFirstResourceRecordValue() {
        if (this.resourceRecords == null || this.resourceRecords.size() == 0) {
            return null;
        }
        return this.resourceRecords.get(0).getValue();
    }
    
    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, using the usual multiply-by-31
        // pattern, so equal sets produce equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // The record list is hashed with List.hashCode, which depends on element order and on each
        // ResourceRecord's own hashCode.
        result = prime * result + ((resourceRecords == null) ? 0 : resourceRecords.hashCode());
        result = prime * result + ((setIdentifier == null) ? 0 : setIdentifier.hashCode());
        result = prime * result + ttl;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((weight == null) ? 0 : weight.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses.
        if (!(obj instanceof ResourceRecordSet))
            return false;
        ResourceRecordSet other = (ResourceRecordSet ) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        // Lists count as equal only if they hold the same records in the same order.
        if (resourceRecords == null) {
            if (other.resourceRecords != null)
                return false;
        }
        else if (!resourceRecords.equals(other.resourceRecords))
            return false;
        if (setIdentifier == null) {
            if (other.setIdentifier != null)
                return false;
        }
        else if (!setIdentifier.equals(other.setIdentifier))
            return false;
        if (ttl != other.ttl)
            return false;
        // Enum constants are compared by identity.
        if (type != other.type)
            return false;
        // Weight is compared as text. Because setWeight never stores "0", a zero weight and an
        // unset weight compare equal.
        if (weight == null) {
            if (other.weight != null)
                return false;
        }
        else if (!weight.equals(other.weight))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ResourceRecordSet [name=" + name + ", type=" + type + ", ttl=" + ttl 
                + ", setIdentifier=" + setIdentifier + ", weight=" + weight 
                + ", resourceRecords=" + resourceRecords + "]";
    }

    /**
     * Demo: prints the XML for a weighted A record. processAnnotations registers this class's
     * aliases before serializing.
     */
    public static void main(String args[]) {
        ResourceRecordSet s = new ResourceRecordSet("www.test.com", Type.A, 600, "192.0.2.3");
        s.setSetIdentifier("platformservice");
        s.setWeight(2);
        XStream xstream = new XStream();
        xstream.processAnnotations(ResourceRecordSet.class);
        System.out.println(xstream.toXML(s));
    }
}
