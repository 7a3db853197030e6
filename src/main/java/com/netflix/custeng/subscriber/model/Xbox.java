/*
 * Holds an ordered list of string IDs that JAXB writes as xuids elements inside an xuidList
 * wrapper, with equality and hashing taken from that list.
 */
package com.netflix.custeng.subscriber.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "xbox")
public class Xbox {

	@XmlElement(name = "xuids")
	@XmlElementWrapper(name = "xuidList")
	private List<String> xuidList = new ArrayList<String>();

	/**
	 * Returns the live list, so changes made by callers show up in this object.
	 */
	@XmlTransient
	public final List<String> getXuidList() {
		return xuidList;
	}

	/**
	 * Stores the given list itself; after a null, addXuidTolList throws NullPointerException.
	 */
	public final void setXuidList(List<String> xuids) {
		this.xuidList = xuids;
	}

	public void addXuidTolList(String xuid) {
		xuidList.add(xuid);
	}

	/**
	 * Defers to List hashing, so order and duplicates change the result, as they do in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((xuidList == null) ? 0 : xuidList.hashCode());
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
		Xbox other = (Xbox) obj;
		if (xuidList == null) {
			if (other.xuidList != null)
				return false;
		} else if (!xuidList.equals(other.xuidList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Xbox [xuidList=" + xuidList + "]";
	}
}
