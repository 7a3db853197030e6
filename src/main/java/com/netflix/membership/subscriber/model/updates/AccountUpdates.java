package com.netflix.membership.subscriber.model.updates;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents updates that can be applied to an account,
 * grouped per customer.
 */
@XmlRootElement(name = "acctupdates")
public class AccountUpdates {

	/**
	 * If this update represents one for a new account
	 */
	@XmlElement(name = "newaccount")
	private boolean newaccount = false;
	
	/**
	 * The account id for this update
	 */
	@XmlElement(name = "accountid")
	private String  accountID = null;
	
	/**
	 * The list of customer updates for this account
	 */
	@XmlElementWrapper(name = "custupdates")
	@XmlElement(name = "custupdate")
	private List<CustomerUpdates> cus = new ArrayList<CustomerUpdates>();
	
	/**
	 * No-arg constructor for JAXB; accountID stays null and newaccount false.
	 */
	public AccountUpdates() {
		
	}
	
	public AccountUpdates(String acid) {
		accountID = acid;
	}
	
	public AccountUpdates(String acid, boolean na) {
		accountID = acid;
		newaccount = na;
	}
	
	@XmlTransient
	public String getAccountID() {
		return accountID;
	}
	
	/**
	 * Call this method to determine if this is a new account
	 * 
	 * @return - boolean
	 */
	@XmlTransient
	public boolean isNewAccount() {
		return newaccount;
	}

	/**
	 * True once any CustomerUpdates was added, even one that holds no updates itself.
	 */
	public boolean hasUpdates() {
		return !cus.isEmpty();
	}
	
	/**
	 * Returns the live list; changes made through it change this object.
	 */
	public List<CustomerUpdates> getUpdates() {
		return cus;
	}
	
	/**
	 * Stops at the first customer with a duplicate and returns that variant; null means none. Each
	 * checked list is left sorted by name.
	 */
	public VisitableVariant checkForDuplicates() {
		VisitableVariant err = null;
		for (CustomerUpdates cu : cus) {
			err = cu.checkForDuplicates();
			if (null != err)
				break;
		}		
		return err;
	}
	
	/**
	 * custid must not be null. The linear search keeps one entry per id among entries added here.
	 */
	public CustomerUpdates getOrCreateCustomerUpdates(String custid) {
		for (CustomerUpdates cu : cus) {
			if (custid.equals(cu.getCustid()))
				return cu;
		}
		CustomerUpdates cu = new CustomerUpdates(custid);
		cus.add(cu);
		return cu;
	}
}
