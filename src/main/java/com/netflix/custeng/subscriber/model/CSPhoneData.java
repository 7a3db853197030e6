/*
 * One phone entry bound to XML: the key it is looked up by, the number and the hours. Equality and
 * hashing use all three fields, with null fields matching only null.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One customer service phone entry: the key it is looked up by, the number and its hours.
 */
@XmlRootElement(name = "csPhoneData")
public class CSPhoneData {

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "phoneNumber")
    private String phoneNumber;

    @XmlElement(name = "hours")
    private String hours;

    /**
     * The getters are transient, so JAXB binds only through the annotated fields and does not map
     * each property twice.
     */
    @XmlTransient
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlTransient
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @XmlTransient
    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    @Override
    public int hashCode() {
        // With all three fields null the hash goes 1, then 31, then 961, then 29791.
        int result = 1;
        result = 31 * result + ((key == null) ? 0 : key.hashCode());
        result = 31 * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = 31 * result + ((hours == null) ? 0 : hours.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test rejects null and also accepts subclasses.
        if (!(obj instanceof CSPhoneData)) {
            return false;
        }
        CSPhoneData other = (CSPhoneData) obj;
        // A field compares equal when both values are null or when equals holds, so an entry with
        // every field null equals another such entry.
        return (key == null ? other.key == null : key.equals(other.key))
                && (phoneNumber == null ? other.phoneNumber == null : phoneNumber.equals(other.phoneNumber))
                && (hours == null ? other.hours == null : hours.equals(other.hours));
    }

    @Override
    public String toString() {
        // Writes null fields as the text null.
        return "CSPhoneData [" + "key=" + key + ", phoneNumber=" + phoneNumber + ", hours=" + hours + "]";
    }
}
