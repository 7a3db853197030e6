/*
 * A partner name and partner id bound to XML as a partnerinfo element. The class does not override
 * equals, so two instances are equal only when they are the same object.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The partner an account came through: its name and its id at the partner.
 */
@XmlRootElement(name = "partnerinfo")
public class PartnersInformation {

    @XmlElement(name = "partnerName")
    private String partnerName;

    @XmlElement(name = "partnerId")
    private String partnerId;

    /**
     * The getters are transient, so JAXB binds only through the annotated fields.
     */
    @XmlTransient
    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    @XmlTransient
    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
