/*
 * A name and value pair bound to XML as a mediaPref element. Equality and hashing use both fields,
 * with null treated as a value.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One media preference of a customer (an entry of the multi-valued media_pref column).
 */
@XmlRootElement(name = "mediaPref")
public class MediaPref {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "value")
    private String value;

    /**
     * XmlTransient on each getter keeps JAXB from mapping the property a second time next to its
     * annotated field.
     */
    @XmlTransient
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlTransient
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Uses the 31-based hash with null counted as 0; for example, both fields null give 961.
        int result = 1;
        result = 31 * result + ((name == null) ? 0 : name.hashCode());
        result = 31 * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test rejects null and also accepts subclasses.
        if (!(obj instanceof MediaPref)) {
            return false;
        }
        MediaPref other = (MediaPref) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public String toString() {
        return "MediaPref [" + "name=" + name + ", value=" + value + "]";
    }
}
