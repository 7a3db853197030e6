/*
 * Pairs a hold type with an optional date, which JAXB binds through the fields. It defines a sort
 * order and value equality over both fields. Dated holds sort first, earliest date first, and date
 * ties are broken by hold type.
 */
package com.netflix.custeng.subscriber.model;

import com.netflix.membership.HoldType;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "dateHold")
public class DatedHold implements Comparable<DatedHold>{

    @XmlElement(name = "holdType")
    private HoldType holdType;
    
    @XmlElement(name = "holdDate")
    private Date holdDate;
    
    public DatedHold() {
        
    }
    
    /**
     * A null type is rejected, but a null date is accepted and makes the hold sort after any dated
     * one.
     */
    public DatedHold(HoldType holdType, Date holdDate) {
        if (holdType == null) {
            throw new IllegalArgumentException("Can't create DatedHold with an in-valid HoldType/HoldDate");
        }
        this.holdDate = holdDate;
        this.holdType = holdType;
    }
    

    /**
     * The getters are transient, so JAXB binds through the annotated fields instead of these
     * properties.
     */
    @XmlTransient
    public HoldType getHoldType() {
        return holdType;
    }

    @XmlTransient
    public Date getHoldDate() {
        return holdDate;
    }
    
    public void setHoldDate(Date holdDate) {
    	this.holdDate = holdDate;
    }

    @Override
    public int compareTo(DatedHold datedHold) {
        if (this == datedHold) {
            return 0;
        }

        // A null argument sorts after this hold, so nulls end up last.
        if (datedHold == null) {
            return -1;
        }

        // Example: a hold dated d1 against one dated d2, where d1 is before d2, returns negative.
        // A dated hold against an undated one returns -1, and the reverse returns 1.
        if (getHoldDate() != null) {
            if (datedHold.getHoldDate() == null) {
                return -1;
            }
            int dateOrder = getHoldDate().compareTo(datedHold.getHoldDate());
            if (dateOrder != 0) {
                return dateOrder;
            }
        } else if (datedHold.getHoldDate() != null) {
            return 1;
        }

        // Reached only when both dates are equal or both are null; order then follows HoldType's
        // own compareTo.
        return getHoldType().compareTo(datedHold.getHoldType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DatedHold datedHold = (DatedHold) o;

        if (holdDate != null ? !holdDate.equals(datedHold.holdDate) : datedHold.holdDate != null) {
            return false;
        }
        if (holdType != datedHold.holdType) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same two fields as equals, so equal holds hash alike.
     */
    @Override
    public int hashCode() {
        int result = (holdType != null ? holdType.hashCode() : 0);
        result = 31 * result + (holdDate != null ? holdDate.hashCode() : 0);
        return result;
    }
}
