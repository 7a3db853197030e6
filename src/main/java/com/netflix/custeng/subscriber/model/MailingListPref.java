/*
 * Records one opt-in choice for one mailing list as a JAXB-bound value with field-based equality
 * and hashing. Both fields are boxed, so an object built by the no-argument constructor holds
 * nulls. The other constructor and the setters take primitives, so they can never store null.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "mailingListPrefs")
public final class MailingListPref {
    @XmlElement(name = "mailingListID")
    private Long mailingListID;
    @XmlElement(name = "optInFlag")
    private Boolean optInFlag;

    public MailingListPref() { }

    public MailingListPref(final long mailingListID, final boolean optInFlag) {
        this.mailingListID = mailingListID;
        this.optInFlag = optInFlag;
    }

    /**
     * Returns null only when the no-argument constructor was used and no setter has run since.
     */
    @XmlTransient
    public Long getMailingListID() {
        return this.mailingListID;
    }

    public void setMailingListID(final long mailingListID) {
        this.mailingListID = mailingListID;
    }

    @XmlTransient
    public Boolean getOptInFlag() {
        return this.optInFlag;
    }

    public void setOptInFlag(final boolean optInFlag) {
        this.optInFlag = optInFlag;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.mailingListID == null) ? 0 : this.mailingListID.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. A null
        // optInFlag hashes to 0.
        result = prime * result + ((this.optInFlag == null) ? 0
                : ((this.optInFlag.booleanValue()) ? 1231 : 1237));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        // instanceof is enough here instead of a class check, because the class is final and no
        // subclass can break symmetry.
        if (!(obj instanceof MailingListPref))
            return false;
        MailingListPref other = (MailingListPref) obj;
        if (this.mailingListID == null) {
            if (other.mailingListID != null)
                return false;
        } else if (!this.mailingListID.equals(other.mailingListID))
            return false;
        // A null optInFlag equals only another null one.
        if ((this.optInFlag == null) ? (other.optInFlag != null) : !this.optInFlag.equals(other.optInFlag))
            return false;
        return true;
    }
}
