/*
 * Holds a list of Samsung ID strings that JAXB writes as samsungId elements inside a samsungIdList
 * wrapper. Equality, hashing and toString depend only on that list, compared element by element in
 * order.
 */
package com.netflix.custeng.subscriber.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
<samsung>
    <samsungIdList>
        <samsungId>Samsung00001</samsungId>
        <samsungId>Samsung00002</samsungId>
    </samsungIdList>
</samsung>

 */
public class Samsung {
	
	@XmlElement(name = "samsungId")
	@XmlElementWrapper(name = "samsungIdList")
    private List<String> samsungIdList = new ArrayList<String>();

	@XmlTransient
	public List<String> getSamsungIdList() {
		// Returns the live list, so changes callers make to it show in this object.
		return samsungIdList;
	}

	public void setSamsungIdList(List<String> samsungIdList) {
		// Stores the given reference as is. After a null is set, addSamsungIdTolList throws
		// NullPointerException.
		this.samsungIdList = samsungIdList;
	}
	
	public void addSamsungIdTolList(String v) {
        samsungIdList.add(v);
    }
	
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        
        // Delegates to List.hashCode, which matches the List.equals check in equals.
        result = prime * result
                + ((samsungIdList == null) ? 0 : samsungIdList.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Samsung other = (Samsung) obj;
        
        // compare samsungIdList
        if (samsungIdList == null) {
            if (other.samsungIdList != null)
                return false;
        } else if (!samsungIdList.equals(other.samsungIdList))
            return false;

        return true;
    }

	@Override
	public String toString(){
		StringBuilder s = new StringBuilder();
		s.append("Samsung [samsungIdList=");
		s.append(samsungIdList);
		s.append("]");
		return s.toString();
	}
}
