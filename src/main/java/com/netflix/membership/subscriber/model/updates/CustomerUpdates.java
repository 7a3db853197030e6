package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents the updates that can be applied
 * to customers associated with the current account
 * 
 */
public class CustomerUpdates  extends UpdatesContainer {

	/*
	 * The customer id
	 */
	@XmlTransient
	private String custid = null;
	
	/*
	 * The updates to the appletv
	 */
	@XmlElement(name = "appletvupdates")
	private AppleTvUpdates applupds = null; 
	
	/**
	 * The updates to the partner
	 */
	@XmlElement(name = "partnerupdates")
	private PartnerUpdates pupds = null;
	
	/**
	 * The customer's i18n updates
	 */
	@XmlElement(name = "i18nupdates")
	private I18NUpdates i18ns = null;
	
	/**
	 * Facebook updates for the customer
	 */
	@XmlElement(name = "fbupdates") 
	private FacebookUpdates fbs = null;
	
	/**
	 * Membership updates for the customer
	 */
	@XmlElement(name = "meminfoupdates") 
	private MembershipInfoUpdate meminfo = null;
	
	/**
	 * Customer field names used as update keys
	 */
	public final static String MATURITY_LEVEL   = "ml";
	public final static String BIRTH_YEAR    	= "by";
	/**
	 * Keys need be unique only within this container; FacebookUpdates reuses "fn" and "ln" without
	 * clashing.
	 */
	public final static String FIRST_NAME   	= "fn";
	public final static String LAST_NAME    	= "ln";
	public final static String COMMUNITY_NICKNAME = "cnn";
	public final static String GENDER        	= "gnd";
	public final static String EMAIL        	= "eml";
	public final static String PWD         		= "pwd";
	public final static String STRQUALITY       = "strq";
	public final static String TESTER_TYPE      = "tsttype";
	public final static String IN_FREE_TRIAL    = "intrial";
	public final static String CREATOR_PROPERTY = "creator";
	public final static String EMAIL_STATUS     = "eml_status";
	public final static String IS_ACCT_PROTECTED = "isprtd";
	
	/**
	 * Constructor for JAXB; custid is filled through setCustid from the custid element.
	 */
	public CustomerUpdates() {
		super();
	}
	
	/**
	 * The implicit super() gives an empty update list.
	 */
	public CustomerUpdates(String custid) {
		this.custid = custid;
	}
	
	@Override
	/**
	 * Returns the first variant that has a duplicate key
	 * 
	 * @return VisitableVariant.  The first duplicate
	 */
	public  VisitableVariant checkForDuplicates() {
		// Order is own fields, then FB, partner, i18n, Apple TV and membership; the first duplicate found is
		// returned. Each checked list is left sorted by name.
		VisitableVariant err = super.checkForDuplicates();
		if (null != err)
			return err;
		
		if (hasFBUpdates()) {
			err = fbs.checkForDuplicates();
			if (null != err)
				return err;
		}
		if (hasPartnerUpdates()) {
			err = pupds.checkForDuplicates();
			if (null != err)
				return err;
		}
		if (hasI18NUpdates()) {
			err = i18ns.checkForDuplicates();
		}
		
		if (null != err)
			return err;
		
		if (hasAppleTvUpdates()) {
			err = applupds.checkForDuplicates();
			if (null != err)
				return err;
		}
		
		if (hasMeminfoUpdates())
			err = meminfo.checkForDuplicates();
		
		return err;
	}
	
	/**
	 * Created lazily; an empty container alone does not make hasI18NUpdates true.
	 */
	public I18NUpdates getOrCreateI18N() {
		if (null == i18ns)
			i18ns = new I18NUpdates();
		
		return i18ns;
	}

	public boolean hasI18NUpdates() {
		return (i18ns != null && i18ns.hasUpdates());
	}
	
	public PartnerUpdates getOrCreatePartnerUpdates() {
		if (null == pupds)
			pupds = new PartnerUpdates();
		
		return pupds;
	}
	
	public boolean hasPartnerUpdates() {
		return (pupds != null && pupds.hasUpdates());
	}
	
	public AppleTvUpdates getOrCreateAppleTvUpdates() {
		if (null == applupds)
			applupds = new AppleTvUpdates();
		
		return applupds;
	}

	public boolean hasAppleTvUpdates() {
		return (applupds != null && applupds.hasUpdates());
	}
	
	public FacebookUpdates getOrCreateFB() {
		if (null == fbs)
			fbs = new FacebookUpdates();
		
		return fbs;
	}
	
	public boolean hasFBUpdates() {
		return (fbs != null && fbs.hasUpdates());
	}
	
	/**
	 * Creates the container on first call, like the getOrCreate methods.
	 */
	public MembershipInfoUpdate  getMeminfoUpdates() {
		if (null == meminfo)
			meminfo = new MembershipInfoUpdate();
		return meminfo;
	}
	
	public boolean hasMeminfoUpdates() {
		return (meminfo != null && meminfo.hasUpdates());
	}
	
	/**
	 * The field is XmlTransient, so the id is written once, through this getter.
	 */
	@XmlElement(name = "custid")
	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}
	
}
