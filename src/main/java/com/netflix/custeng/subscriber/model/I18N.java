/*
 * A customer's three language slots bound to XML. Equality and hashing use all three in order, so
 * the same languages in different slots are unequal.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Languages of a customer (the primary_lang, secondary_lang and tertiary_lang columns).
 */
@XmlRootElement(name = "i18n")
public class I18N {

    @XmlElement(name = "primaryLang")
    private String primaryLang;

    @XmlElement(name = "secondaryLang")
    private String secondaryLang;

    @XmlElement(name = "tertiaryLang")
    private String tertiaryLang;

    /**
     * The getters are transient, so JAXB binds only through the annotated fields and does not map
     * each property twice.
     */
    @XmlTransient
    public String getPrimaryLang() {
        return primaryLang;
    }

    public void setPrimaryLang(String primaryLang) {
        this.primaryLang = primaryLang;
    }

    @XmlTransient
    public String getSecondaryLang() {
        return secondaryLang;
    }

    public void setSecondaryLang(String secondaryLang) {
        this.secondaryLang = secondaryLang;
    }

    @XmlTransient
    public String getTertiaryLang() {
        return tertiaryLang;
    }

    public void setTertiaryLang(String tertiaryLang) {
        this.tertiaryLang = tertiaryLang;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The slot order matters: primary is multiplied by 31 twice more than tertiary, so
        // swapping two languages usually changes the hash.
        result = 31 * result + ((primaryLang == null) ? 0 : primaryLang.hashCode());
        result = 31 * result + ((secondaryLang == null) ? 0 : secondaryLang.hashCode());
        result = 31 * result + ((tertiaryLang == null) ? 0 : tertiaryLang.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test rejects null and also accepts subclasses.
        if (!(obj instanceof I18N)) {
            return false;
        }
        I18N other = (I18N) obj;
        // A null slot matches only another null slot, so a customer with only a primary language
        // equals another with the same primary language and no others.
        return (primaryLang == null ? other.primaryLang == null : primaryLang.equals(other.primaryLang))
                && (secondaryLang == null ? other.secondaryLang == null : secondaryLang.equals(other.secondaryLang))
                && (tertiaryLang == null ? other.tertiaryLang == null : tertiaryLang.equals(other.tertiaryLang));
    }

    @Override
    public String toString() {
        // Writes unset slots as the text null.
        return "I18N [" + "primaryLang=" + primaryLang + ", secondaryLang=" + secondaryLang + ", tertiaryLang=" + tertiaryLang + "]";
    }
}
