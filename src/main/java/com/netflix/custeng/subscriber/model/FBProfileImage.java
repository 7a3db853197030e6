/*
 * One profile image bound to XML: a type tag and the image value. Equality and hashing use both
 * fields, null included.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One image of a Facebook profile: its type tag ("pr" for the profile picture) and URL.
 */
@XmlRootElement(name = "FBProfileImage")
public class FBProfileImage {

    @XmlElement(name = "imgType")
    private String imgType;

    @XmlElement(name = "imgValue")
    private String imgValue;

    /**
     * The getters are transient, so JAXB binds only through the annotated fields.
     */
    @XmlTransient
    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    @XmlTransient
    public String getImgValue() {
        return imgValue;
    }

    public void setImgValue(String imgValue) {
        this.imgValue = imgValue;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // A null type counts as 0; for example, both fields null give a hash of 961.
        result = 31 * result + ((imgType == null) ? 0 : imgType.hashCode());
        result = 31 * result + ((imgValue == null) ? 0 : imgValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test rejects null and also accepts subclasses.
        if (!(obj instanceof FBProfileImage)) {
            return false;
        }
        FBProfileImage other = (FBProfileImage) obj;
        // Both the type and the value must match, so one image value under two type tags gives two
        // unequal entries.
        return (imgType == null ? other.imgType == null : imgType.equals(other.imgType))
                && (imgValue == null ? other.imgValue == null : imgValue.equals(other.imgValue));
    }

    @Override
    public String toString() {
        return "FBProfileImage [" + "imgType=" + imgType + ", imgValue=" + imgValue + "]";
    }
}
