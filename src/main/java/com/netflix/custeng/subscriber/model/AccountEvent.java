/*
 * Carries one billing-partner account event as an XML-bound object: JAXB fills the handle, index,
 * GUID and signature fields directly, and fills the two timestamps through their annotated
 * setters, which parse each string into a matching Date. Code working with Date values can instead
 * call the Date setters, which format back into the string, so either side of each pair can be the
 * entry point. equals and hashCode cover all eight fields, including both forms of each timestamp.
 * assertAccountEventInput checks, after population, that the signature and both dates are present.
 */
package com.netflix.custeng.subscriber.model;

import com.google.common.base.Strings;
import com.netflix.membership.subscriber.model.updates.UpdatesException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Pojo for AccountEvent information
 *
 */
@XmlRootElement(name = "accountEvent")
public class AccountEvent {
    
    /**
     * Used by all four timestamp setters: the date, a literal T, 24-hour time to the second, then
     * Z, which SimpleDateFormat writes as an RFC 822 offset such as -0800.
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Represents the handle of the billing partner
     */
    @XmlElement(name = "billingPartnerHandle")
    private String billingPartnerHandle;

    /**
     * Represents the billing partner index
     */
    @XmlElement(name = "billingPartnerIndex")
    private String billingPartnerIndex;

    /**
     * Represents the unique id of this account event
     */
    @XmlElement(name = "accountEventGUID")
    private String accountEventGUID;
    
    /**
     * Represents the account event signature
     */
    @XmlElement(name = "accountEventSignature")
    private String accountEventSignature;

    /**
     * Represents the date of next account status check triggered by Account event.
     */
    @XmlTransient
    private Date nextBillingStatusCheckDate;

    /**
     * Represents the date String of next account status check triggered by Account event.
     * Setting nextBillingStatusCheckTs sets nextBillingStatusCheckDate.
     * Setting nextBillingStatusCheckDate sets nextBillingStatusCheckTs.
     */
    @XmlTransient
    private String nextBillingStatusCheckTs;
    
    /**
     * Represents the date of account event when event happened.
     */
    @XmlTransient
    private Date lastAccountEventDate;
    
    /**
     * Represents the date String of account event when event happened.
     * Setting lastAccountEventTs sets lastAccountEventDate.
     * Setting lastAccountEventDate sets lastAccountEventTs.
     */
    @XmlTransient
    private String lastAccountEventTs;

    /**
     * JAXB creates instances through this no-arg constructor, so every field starts out null.
     */
    public AccountEvent() {
    }

    @XmlTransient
    public String getBillingPartnerHandle() {
        return billingPartnerHandle;
    }

    public void setBillingPartnerHandle(String billingPartnerHandle) {
        this.billingPartnerHandle = billingPartnerHandle;
    }

    @XmlTransient
    public String getBillingPartnerIndex() {
        return billingPartnerIndex;
    }

    public void setBillingPartnerIndex(String billingPartnerIndex) {
        this.billingPartnerIndex = billingPartnerIndex;
    }

    @XmlTransient
    public String getAccountEventGUID() {
        return accountEventGUID;
    }

    public void setAccountEventGUID(String accountEventGUID) {
        this.accountEventGUID = accountEventGUID;
    }

    @XmlTransient
    public String getAccountEventSignature() {
        return accountEventSignature;
    }

    public void setAccountEventSignature(String accountEventSignature) {
        this.accountEventSignature = accountEventSignature;
    }
    
    @XmlTransient
    public Date getNextBillingStatusCheckDate() {
        return nextBillingStatusCheckDate;
    }

    /**
     * Keeps the string form in step by formatting with a fresh SimpleDateFormat, so no formatter
     * instance is shared between threads. A null date clears only this field and leaves the
     * previous string, so the two forms can then differ, and equals will see that difference.
     */
    public void setNextBillingStatusCheckDate(Date checkDate) {
        this.nextBillingStatusCheckDate = checkDate;
        if (this.nextBillingStatusCheckDate != null) {
            this.nextBillingStatusCheckTs = new SimpleDateFormat(API_DATE_FORMAT).format(this.nextBillingStatusCheckDate);
        }
    }

    /**
     * JAXB binds nextBillingStatusCheckTs through this setter, paired with the unannotated getter
     * below, so unmarshalling runs the parse and sets the Date whenever the XML holds parseable
     * text.
     */
    @XmlElement(name = "nextBillingStatusCheckTs")
    public void setNextBillingStatusCheckTs(String checkTs) {
        this.nextBillingStatusCheckTs = checkTs;
        // Null or empty input is stored as the string but leaves the Date untouched.
        if (!Strings.isNullOrEmpty(this.nextBillingStatusCheckTs)) {
            try {
                // On a ParseException the Date keeps whatever it held before; on a newly
                // unmarshalled object that is null, so assertAccountEventInput then reports it
                // missing.
                this.nextBillingStatusCheckDate = new SimpleDateFormat(API_DATE_FORMAT).parse(this.nextBillingStatusCheckTs);
            } catch (ParseException ex) {
                // do nothing
            }
        }
    }
    
    public String getNextBillingStatusCheckTs() {
        return nextBillingStatusCheckTs;
    }

    @XmlTransient
    public Date getLastAccountEventDate() {
        return lastAccountEventDate;
    }

    /**
     * Formats like setNextBillingStatusCheckDate: a non-null date rewrites lastAccountEventTs,
     * while a null one leaves it as it was.
     */
    public void setLastAccountEventDate(Date lastAccountEventDate) {
        this.lastAccountEventDate = lastAccountEventDate;
        if (this.lastAccountEventDate != null) {
            this.lastAccountEventTs = new SimpleDateFormat(API_DATE_FORMAT).format(this.lastAccountEventDate);
        }
    }

    /**
     * Parsed on unmarshal like nextBillingStatusCheckTs; null, empty or unparseable text leaves
     * lastAccountEventDate unchanged.
     */
    @XmlElement(name = "lastAccountEventTs")
    public void setLastAccountEventTs(String eventTs) {
        this.lastAccountEventTs = eventTs;
        if (!Strings.isNullOrEmpty(this.lastAccountEventTs)) {
            try {
                this.lastAccountEventDate = new SimpleDateFormat(API_DATE_FORMAT).parse(this.lastAccountEventTs);
            } catch (ParseException ex) {
                // do nothing
            }
        }
    }
    
    public String getLastAccountEventTs() {
        return lastAccountEventTs;
    }

    /**
     * Null-safe comparison of all eight fields. Because each timestamp is held twice, two events
     * whose Dates match but whose strings differ, such as the same instant written with another
     * zone offset, are unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountEvent that = (AccountEvent) o;

        if (accountEventGUID != null ? !accountEventGUID.equals(that.accountEventGUID) : that.accountEventGUID != null)
            return false;
        if (accountEventSignature != null ? !accountEventSignature.equals(that.accountEventSignature) : that.accountEventSignature != null)
            return false;
        if (billingPartnerHandle != null ? !billingPartnerHandle.equals(that.billingPartnerHandle) : that.billingPartnerHandle != null)
            return false;
        if (billingPartnerIndex != null ? !billingPartnerIndex.equals(that.billingPartnerIndex) : that.billingPartnerIndex != null)
            return false;
        if (lastAccountEventDate != null ? !lastAccountEventDate.equals(that.lastAccountEventDate) : that.lastAccountEventDate != null)
            return false;
        if (lastAccountEventTs != null ? !lastAccountEventTs.equals(that.lastAccountEventTs) : that.lastAccountEventTs != null)
            return false;
        if (nextBillingStatusCheckDate != null ? !nextBillingStatusCheckDate.equals(that.nextBillingStatusCheckDate) : that.nextBillingStatusCheckDate != null)
            return false;
        if (nextBillingStatusCheckTs != null ? !nextBillingStatusCheckTs.equals(that.nextBillingStatusCheckTs) : that.nextBillingStatusCheckTs != null)
            return false;

        return true;
    }

    /**
     * Folds the same eight fields as equals with multiplier 31 and 0 for null, so equal objects
     * hash alike; the field order need not match equals.
     */
    @Override
    public int hashCode() {
        int result = billingPartnerHandle != null ? billingPartnerHandle.hashCode() : 0;
        result = 31 * result + (billingPartnerIndex != null ? billingPartnerIndex.hashCode() : 0);
        result = 31 * result + (accountEventGUID != null ? accountEventGUID.hashCode() : 0);
        result = 31 * result + (accountEventSignature != null ? accountEventSignature.hashCode() : 0);
        result = 31 * result + (nextBillingStatusCheckDate != null ? nextBillingStatusCheckDate.hashCode() : 0);
        result = 31 * result + (nextBillingStatusCheckTs != null ? nextBillingStatusCheckTs.hashCode() : 0);
        result = 31 * result + (lastAccountEventDate != null ? lastAccountEventDate.hashCode() : 0);
        result = 31 * result + (lastAccountEventTs != null ? lastAccountEventTs.hashCode() : 0);
        return result;
    }

    /**
     * Collects one message per missing value instead of stopping at the first, then throws a
     * single UpdatesException; the GUID, handle and index are not checked, and only the signature
     * treats empty as missing. Example: an empty signature and a null next check date give
     * "Missing Account Event Signature. Missing Next Billing StatusCheck Date. " with its trailing
     * space.
     */
    public void assertAccountEventInput() throws UpdatesException {
        StringBuilder exceptionMessage = new StringBuilder();
        if (Strings.isNullOrEmpty(accountEventSignature)) {
            exceptionMessage.append("Missing Account Event Signature. ");
        }
        if (lastAccountEventDate == null) {
            exceptionMessage.append("Missing Last AccountEvent Date. ");
        }
        if (nextBillingStatusCheckDate == null) {
            exceptionMessage.append("Missing Next Billing StatusCheck Date. ");
        }
        
        if(!Strings.isNullOrEmpty(exceptionMessage.toString())) {
            throw new UpdatesException(exceptionMessage.toString());
        }
    }    
}
