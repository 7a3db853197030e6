/*
 * Holds one subscriber account as read from or written to XML through JAXB, with each element
 * bound on its field and the matching getter marked @XmlTransient. Most accessors first bump a
 * counter keyed by accessor name and calling application. A group of deprecated getters also runs
 * a tracer and, when a flag on Customer is on, logs a warning and dumps the caller's stack. Some
 * getters turn stored integers or text into membership-status enums, billing-partner enums or
 * dates. calculateAndSetCustomerFlags reads the membership status and customer list, so it gives
 * its intended result only after both are set, and it writes per-customer watch flags, possibly
 * the status, and hasService.
 */
package com.netflix.custeng.subscriber.model;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.membership.BillingPartner;
import com.netflix.membership.HoldType;
import com.netflix.membership.MembershipStatus;
import com.netflix.membership.TesterType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Binds as the "account" root element; equals and hashCode compare field values, so two records
 * parsed from the same XML compare equal.
 */
@XmlRootElement(name = "account")
public class Account {

    @XmlTransient
    private static final ILog logger = LogManager.getLogger(Account.class);
    /**
     * Pattern for accountHoldRestartDate text: a literal T between date and time, and Z expects a
     * numeric zone offset such as +0000 or -0800.
     */
    @XmlTransient
    private static final String DATE_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";

    @XmlTransient
    public static String source = null;

    /**
     * The key is built with no separator between accessor name and app id: for apiName "getHasDVD"
     * and app id "web" the key is "SUB_API_CALL_BY_APP:getHasDVDweb". A null name skips counting.
     */
    private void incrementApiCallCounter(String apiName) {
        if (apiName != null) {
            Counter.increment("SUB_API_CALL_BY_APP:" + apiName
                              + NetflixConfiguration.getAppId());
        } 
    }


    /**
     * The {@code membershipStatus} section
     */
    @Deprecated
    @XmlElement(name = "membershipStatus")
    public Integer membershipStatus;
    
    /**
     * Maps the stored integer to the enum through MembershipStatus.getMembershipStatus; a missing
     * element stays null rather than becoming a default status.
     */
    public MembershipStatus getMembershipStatus() {
        incrementApiCallCounter("getMembershipStatus");
        if (this.membershipStatus != null)
        {
           return MembershipStatus.getMembershipStatus(this.membershipStatus);
        }
        return null;                
    }        
    
    /**
     * Stores the raw integer unchecked; calculateAndSetCustomerFlags uses this setter with an
     * enum's getValue() to write a status back.
     */
    public void setMembershipStatus(Integer membershipStatus) {
        incrementApiCallCounter("setMembershipStatus");
        this.membershipStatus = membershipStatus;
    }

    /**
     * The {@code timeForTou} section
     */
    @XmlElement(name = "timeForTou")
    private boolean timeForTou =false;
    
    /**
     * Deprecated-getter path, repeated by several getters below: count the call, start a tracer
     * named "SUB_DEP:" plus accessor name plus app id, warn if the flag is on, stop the tracer,
     * then return the field unchanged.
     */
    @XmlTransient
    public boolean isTimeForTou() {
        String funcName = "isTimeForTou";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        // The flag is read on every call, so the warning follows its current value rather than the
        // value at class load.
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	// Prints the current thread's stack to standard error, which shows which caller
        	// reached the deprecated getter.
        	Thread.dumpStack();
        }
        // The tracer is stopped before the return, so it times only the flag check and any
        // warning, not the caller's use of the value.
        trace.stopAndLogTracer();
    	return this.timeForTou;
    }
 
    public void setTimeForTou(boolean flag) {
        incrementApiCallCounter("setTimeForTou");
        this.timeForTou =flag; 
    }

    /**
     * The {@code creatorIdentity} section. Used to return the identity of a user.
     */
    @XmlElement(name = "creatorIdentity")
    private String creatorIdentity = null;
    
    @XmlTransient
    public String getCreatorIdentity() {
        incrementApiCallCounter("getCreatorIdentity");
        return creatorIdentity;
    }

    public void setCreatorIdentity(String creatorIdentity)
    {
        incrementApiCallCounter("setCreatorIdentity");
        this.creatorIdentity = creatorIdentity;
    }

    
    /**
     * The {@code viewablePermission} section
     */
    @XmlElement(name = "viewablePermission")
    private String viewablePermission = null;

    @XmlTransient
    public String getViewablePermission() {
        return viewablePermission;
    }

    public void setViewablePermission(String viewablePermission) {
        this.viewablePermission = viewablePermission;
    }

    /**
     * The {@code partnerinfo} section
     */
    @XmlElement(name = "partnerinfo")
    private PartnersInformation partinfo;

    /**
     * The getter and setter names differ from the element name "partnerinfo"; only the field name
     * decides the XML.
     */
    @XmlTransient
    public PartnersInformation getPartnersInfo() {
        incrementApiCallCounter("getPartnersInfo");
    	return partinfo;
    }
    
    public void setPartnersInfo(PartnersInformation pi) {
        incrementApiCallCounter("setPartnersInfo");
        this.partinfo = pi;
    }
    
    
    /**
     * The {@code accountHoldRestartDate} section
     */
    @Deprecated
    @XmlElement(name = "accountHoldRestartDate")
    public String accountHoldRestartDate;
    
    /**
     * Returns a date only when the status resolves to ACCOUNT_HOLD_MEMBER and the text is present;
     * for any other status the stored text is ignored and null comes back.
     */
    @XmlTransient
    public Date getAccountHoldRestartDate() {
        incrementApiCallCounter("getAccountHoldRestartDate");
        // getMembershipStatus counts its own call, so one call here bumps two counters.
        if (getMembershipStatus() == MembershipStatus.ACCOUNT_HOLD_MEMBER
           && this.accountHoldRestartDate != null) {
              // A new formatter per call, since SimpleDateFormat keeps parse state and is not
              // thread-safe to share.
              SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);
              try {
                 return sdf.parse(this.accountHoldRestartDate);
              } catch (ParseException ex) {
                // A parse failure is logged and falls through to null, so callers see the same
                // result for bad text as for no text.
                logger.warn("Error parsing timestamp '" + this.accountHoldRestartDate + "': ", ex);
              }
        }
        return null;
    }        
    
    public void setAccountHoldRestartDate(String accountHoldRestartDate) {
        incrementApiCallCounter("setAccountHoldRestartDate");
        this.accountHoldRestartDate = accountHoldRestartDate;
    }

    /**
     * The {@code haveCreditCard} section
     */
    @Deprecated
    @XmlElement(name = "haveCreditCard")
    public Boolean haveCreditCard;

    /**
     * Same deprecation path as isTimeForTou; returns the boxed value, so null means the element
     * was absent.
     */
    @XmlTransient
    public Boolean getHaveCreditCard() {
        String funcName = "getHaveCreditCard";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.haveCreditCard;
    }
    
    public void setHaveCreditCard(Boolean haveCreditCard) {
        incrementApiCallCounter("setHaveCreditCard");
        this.haveCreditCard = haveCreditCard;
    }

    /**
     * The {@code inFreeTrial} section
     */
    @Deprecated
    @XmlElement(name = "inFreeTrial")
    public Boolean inFreeTrial;
    
    /**
     * The field is deprecated, but this getter only counts the call and runs no tracer or warning.
     */
    @XmlTransient
    public Boolean getInFreeTrial() {
        incrementApiCallCounter("getInFreeTrial");
        return this.inFreeTrial;
    }
    
    public void setInFreeTrial(Boolean inFreeTrial) {
        incrementApiCallCounter("setInFreeTrial");
        this.inFreeTrial = inFreeTrial;
    }


    /**
     * The {@code isProtected} section
     */
    @XmlElement(name = "isProtected")
    public Boolean isProtected;
    
    /**
     * Neither isProtected accessor touches the API counter.
     */
    public void setIsProtected(Boolean isProtected) {
        this.isProtected = isProtected;
    }

    @XmlTransient
    public Boolean isProtected() {
        return this.isProtected;
    }

    /**
     * The {@code postalCode} section
     */
    @Deprecated
    @XmlElement(name = "postalCode")
    public String postalCode;

    /**
     * Deprecation path as in isTimeForTou; the postal code is returned as stored.
     */
    @XmlTransient
    public String getPostalCode() {
        String funcName = "getPostalCode";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.postalCode;
    }
    
    public void setPostalCode(String postalCode) {
        incrementApiCallCounter("setPostalCode");
        this.postalCode = postalCode;
    }

    /**
     * The {@code hubID} section
     */
    @Deprecated
    @XmlElement(name = "hubID")
    public Integer hubID;
    
    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public Integer getHubID() {
        String funcName = "getHubID";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.hubID;
    }
    
    public void setHubID(Integer hubID) {
        incrementApiCallCounter("setHubID");
        this.hubID = hubID;
    }

    /**
     * The {@code metroID} section
     */
    @Deprecated
    @XmlElement(name = "metroID")
    public Integer metroID;

    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public Integer getMetroID() {
        String funcName = "getMetroID";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.metroID;
    }
    
    public void setMetroID(Integer metroID) {
        incrementApiCallCounter("setMetroID");
        this.metroID = metroID;
    }

    /**
     * The {@code metroName} section
     */
    @Deprecated
    @XmlElement(name = "metroName")
    public String metroName;

    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public String getMetroName() {
        String funcName = "getMetroName";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.metroName;
    }

    public void setMetroName(String metroName) {
        incrementApiCallCounter("setMetroName");
        this.metroName = metroName;
    }

    /**
     * The {@code metroState} section
     */
    @Deprecated
    @XmlElement(name = "metroState")
    public String metroState;

    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public String getMetroState() {
        String funcName = "getMetroState";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.metroState;
    }
    
    public void setMetroState(String metroState) {
        incrementApiCallCounter("setMetroState");
        this.metroState = metroState;
    }

    /**
     * The {@code countryID} section
     */
    @Deprecated
    @XmlElement(name = "countryID")
    private Integer countryID;
    
    /**
     * There is no getter for countryID; within this class the value is read only by toString,
     * hashCode and equals.
     */
    @Deprecated
    public void setCountryID(Integer countryID) {
        incrementApiCallCounter("setCountryID");
        this.countryID = countryID;
    }

    /**
     * The {@code customers} section
     */
    @Deprecated
    @XmlElement(name = "customer")
    @XmlElementWrapper(name = "customers")
    public List<Customer> customers;

    /**
     * Returns the field itself, so changes the caller makes to the list are seen by
     * getAccountOwner, getCustomerById and calculateAndSetCustomerFlags.
     */
    @XmlTransient
    public List<Customer> getCustomers() {
        incrementApiCallCounter("getCustomers");
    	return customers;
    }
    
    public void setCustomers(List<Customer> customers) {
        incrementApiCallCounter("setCustomers");
        this.customers = customers;
    }

    /**
     * The {@code hasRejoined} element
     */
    @Deprecated
    @XmlElement(name = "hasRejoined")
    public Boolean hasRejoined;

    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public Boolean getHasRejoined() {
        String funcName = "getHasRejoined";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.hasRejoined;
    }
    
    public void setHasRejoined(Boolean hasRejoined) {
        incrementApiCallCounter("setHasRejoined");
        this.hasRejoined = hasRejoined;
    }

    /**
     * The {@code subscription} section
     */
    @Deprecated
    @XmlElement(name = "subscription")
    public Subscription subscription;

    /**
     * Deprecation path as in isTimeForTou.
     */
    @XmlTransient
    public Subscription getSubscription() {
        String funcName = "getSubscription";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();
    	return this.subscription;
    }
    
    /**
     * The {@code hasDVD} section
     */
    @XmlElement(name = "hasDVD")
    private Boolean hasDVD;

    @XmlTransient
    public Boolean getHasDVD() {
        incrementApiCallCounter("getHasDVD");
    	return this.hasDVD;
    }
    
    public void setHasDVD(Boolean hasDVD) {
        incrementApiCallCounter("setHasDVD");
        this.hasDVD = hasDVD;
    }
    
    public void setSubscription(Subscription subscription) {
        incrementApiCallCounter("setSubscription");
        this.subscription = subscription;
    }

    /**
     * The {@code resourceLastModified} section
     */
    @Deprecated
    @XmlElement(name = "resourceLastModified")
    public String resourceLastModified;
    
    /**
     * Kept as raw text; nothing here parses it as a date.
     */
    @XmlTransient
    public String getResourceLastModified() {
        incrementApiCallCounter("getResourceLastModified");
        return this.resourceLastModified;
    }
    
    public void setResourceLastModified(String resourceLastModified) {
        incrementApiCallCounter("setResourceLastModified");
        this.resourceLastModified = resourceLastModified;
    }

    /**
     * The {@code resourceCacheTTL} section
     */
    @Deprecated
    @XmlElement(name = "resourceCacheTTL")
    public Integer resourceCacheTTL;
    
    @XmlTransient
    public Integer getResourceCacheTTL() {
        incrementApiCallCounter("getResourceCacheTTL");
        return this.resourceCacheTTL;
    }
    
    public void setResourceCacheTTL(Integer resourceCacheTTL) {
        incrementApiCallCounter("setResourceCacheTTL");
        this.resourceCacheTTL = resourceCacheTTL;
    }


    /**
     * The {@code state} section
     */
    @XmlElement(name = "state")
    private String state;

    /**
     * Named "resident state" in the API, but bound to the "state" element.
     */
    @XmlTransient
    public String getResidentState() {
        incrementApiCallCounter("getResidentState");
    	return state;
    }

    public void setResidentState(String state) {
        incrementApiCallCounter("setResidentState");
        this.state = state;
    }

    /**
     * Runs the deprecation path, then picks the owner from the customer list.
     */
    @XmlTransient
    public Customer getAccountOwner() {
        String funcName = "getAccountOwner";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer("SUB_DEP:" + funcName + NetflixConfiguration.getAppId());
        if (Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
        	logger.warn("Split 2.0 deprecated: Please email DLAccountDataOwners  you are using " + funcName);
        	Thread.dumpStack();
        }
        trace.stopAndLogTracer();

        // No list gives null; a list of exactly one returns that customer whether or not it is
        // flagged as owner.
        if (this.customers == null) return null;
        if (this.customers.size() == 1) return this.customers.get(0);
        
        Customer accountOwner = null;
        // With several customers the first one flagged as owner wins; an empty list, or one with
        // no flagged customer, leaves null.
        for (Customer cust : customers) {
            if (cust.getIsAccountOwner()) {
                accountOwner = cust;
                break;
            } 
        }

        return accountOwner;
    }

    @XmlElement(name = "hasAutoPlayback")
    private Boolean hasAutoPlayback;

    @XmlTransient
    public Boolean getHasAutoPlayback() {
        incrementApiCallCounter("getHasAutoPlayback");
    	return this.hasAutoPlayback;
    }
    
    public void setHasAutoPlayback(Boolean hasAutoPlayback) {
        incrementApiCallCounter("setHasAutoPlayback");
        this.hasAutoPlayback = hasAutoPlayback;
    }

    /**
     * The {@code hasService} section
     */
    @XmlElement(name = "hasService")
    private Boolean hasService;

    @XmlTransient
    public Boolean getHasService() {
    	incrementApiCallCounter("getHasService");
    	return this.hasService;
    }
    
    public void setHasService(Boolean hasService) {
    	incrementApiCallCounter("setHasService");
    	this.hasService = hasService;
    }

    /**
     * The {@code billingPartner} section
     */
    @XmlElement(name = "billingPartner")
    private Integer billingPartner;

    /**
     * Same mapping scheme as getMembershipStatus, applied to the billing-partner code.
     */
    public BillingPartner getBillingPartner() {
        incrementApiCallCounter("getBillingPartner");
        if (this.billingPartner != null)
        {
           return BillingPartner.getBillingPartner(this.billingPartner);
        }
        return null;                
    }        

    public void setBillingPartner(Integer billingPartner) {
        incrementApiCallCounter("setBillingPartner");
        this.billingPartner = billingPartner;
    }

    /**
     * Goes through getCustomers, so one lookup bumps two counters.
     */
    public Customer getCustomerById(Long custId) {
        incrementApiCallCounter("getCustomerById");
        List<Customer> custs = getCustomers();
        if (custs == null) {
        	return null;
        }
        for (int i=0; i<custs.size(); i++) {
        	// custId is the receiver of equals, so it must not be null; the first customer with an
        	// equal id is returned and later duplicates are never seen.
        	if (custId.equals(custs.get(i).getCustomerID())) {
        		return custs.get(i);
        	}
        }
        return null;
    }

    /**
     * Builds a one-line summary: some fields are printed only when non-null, others always, and
     * fields such as hasRejoined or hasDVD are not printed at all.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ ");
        // Printed even when null, as "membershipStatus=null".
        sb.append("membershipStatus=").append(membershipStatus).append(", ");
        
        if (this.accountHoldRestartDate != null) {
            sb.append("accountHoldRestartDate=").append(this.accountHoldRestartDate).append(", ");
        }
        if (this.haveCreditCard != null) {
	    sb.append("haveCreditCard=").append(this.haveCreditCard).append(", ");
	}
	if (this.inFreeTrial != null) {
	    sb.append("inFreeTrial=").append(this.inFreeTrial).append(", ");
	}
        if (this.postalCode != null) {
	    sb.append("postalCode=").append(this.postalCode).append(", ");
	}
        if (this.hubID != null) {
	    sb.append("hubID=").append(this.hubID).append(", ");
	}
        if (this.countryID != null) {
	    sb.append("countryID=").append(this.countryID).append(", ");
	}
        if (this.metroID != null) {
	    sb.append("metroID=").append(this.metroID).append(", ");
	}
        if (this.metroName != null) {
	    sb.append("metroName=").append(this.metroName).append(", ");
	}
	// Always printed, using the list's own toString, which calls each customer's toString.
	sb.append("customers=").append(this.customers).append(", ");
	if (this.subscription != null) {
	    sb.append("subscription=").append(this.subscription.toString()).append(", ");
	}
	if (this.hasAutoPlayback != null) {
	    sb.append("hasAutoPlayback=").append(this.hasAutoPlayback.toString()).append(", ");
	}
	if (this.hasService != null) {
            sb.append("hasService=").append(this.hasService.toString()).append(", ");
        }
	if (this.billingPartner != null) {
            sb.append("billingPartner=").append(this.billingPartner).append(", ");
        }
	// These three always print, so a null shows as the word null.
	sb.append("resourceLastModified=").append(this.resourceLastModified).append(", ");
	sb.append("resourceCacheTTL=").append(this.resourceCacheTTL).append(", ");
        sb.append("state=").append(this.state).append(", ");
        // The last entry has no trailing comma; with all boxed fields null the output is "{
        // membershipStatus=null, customers=null, resourceLastModified=null, resourceCacheTTL=null,
        // state=null, timeForTou=false }".
        sb.append("timeForTou=").append(this.timeForTou);
        sb.append(" }");

        return sb.toString();
    }
    
    /**
     * Defaults to false and is read at call time by calculateAndSetCustomerFlags, which rewrites
     * membership status only while it is true.
     */
    private static FastProperty.BooleanProperty SUBSCRIBER_SPLIT_2_5_DATA_FIX_ENABLED =  
    		new FastProperty.BooleanProperty("SUBSCRIBER_SPLIT_2_5_DATA_FIX_ENABLED", false);  
    
    /**
     * Sets each customer's canWatchNow from its stream limit, the account status, its tester type
     * and its holds, adds up the limits, then may rewrite the status and fill hasService.
     */
    public void calculateAndSetCustomerFlags() {
        incrementApiCallCounter("calculateAndSetCustomerFlags");
        MembershipStatus membershipStatus = getMembershipStatus();
    	List<Customer> customers = getCustomers();
    	
    	// Sums maxConcurrentStreams only over customers whose limit is above zero, whatever the
    	// membership status.
    	int totalConcurrentStreams = 0;
    	
    	if (customers != null)
    	{
    		for (Customer cust : customers)
	    	{
	    		ServiceLimits serviceLimits = cust.getServiceLimits();
	    		// A customer with no service limits cannot watch and adds nothing to the total.
	    		if (serviceLimits == null)
	    		{
	    			cust.setCanWatchNow(false);
	    		}
	    		else
	    		{
	    			Integer maxConcurrentStreams = serviceLimits.getMaxConcurrentStreams();
	    			// A missing, zero or negative limit also blocks watching and is left out of
	    			// the sum.
	    			if (maxConcurrentStreams == null || maxConcurrentStreams.intValue() <= 0)
	    			{
	    				cust.setCanWatchNow(false);
	    			}
	    			else
	    			{
	    				// The limit counts toward the total before the status check, so a
	    				// non-current member's streams still count.
	    				totalConcurrentStreams += maxConcurrentStreams.intValue();
	    				
	    				// Only a current member can get a true flag; any other status, including
	    				// null, sets false.
	    				if (membershipStatus != MembershipStatus.CURRENT_MEMBER)
	    				{
	    					cust.setCanWatchNow(false);
	    				}
	    				else
	    				{
		    				TesterType testerType = cust.getTesterType();
		    				// A tester is blocked only when its tester type is both a tester and
		    				// restricted from instant watching.
		    				if (testerType.isTester() && testerType.isInstantWatchingRestricted())
		    				{
		    					cust.setCanWatchNow(false);
		    				}
		    				else
		    				{
		    				EnumSet<HoldType> holds = cust.getHoldTypesAsSet();
		    				// A null hold set counts as no holds; otherwise HoldType decides
		    				// whether the set blocks instant watching.
		    				if (holds != null && HoldType.isBlockingInstantWatch(holds))
	    	    				{
	    	    					cust.setCanWatchNow(false);
	    	    				}
			    				else
			    				{
			    					// Reached only by a current member with a positive limit, no
			    					// watch restriction from tester type and no blocking hold.
			    					cust.setCanWatchNow(true);
			    				}
		    				}
	    				}
	    			}
	    		}
	    	}
        
	        // Example: a current member whose two customers have limits 0 and null totals 0; with
	        // the property on, the status becomes NEVER_MEMBER. Flags set in the loop were
	        // computed under the old status and are not redone.
	        if ((membershipStatus == MembershipStatus.CURRENT_MEMBER)
	        		&& (totalConcurrentStreams <= 0)) {
	        	if (SUBSCRIBER_SPLIT_2_5_DATA_FIX_ENABLED.get())
	        	{
	        		setMembershipStatus(MembershipStatus.NEVER_MEMBER.getValue()); 
	        	}
	        } 
	        
	        // Fills hasService only when the element was absent, copying the owner's just-computed
	        // canWatchNow; this step is inside the customers check, so a null list leaves it
	        // unset.
	        if (getHasService() == null) {
	            // getAccountOwner runs its own deprecation path, so this step may log a warning
	            // and dump the stack.
	            Customer owner = getAccountOwner();
	            if (owner != null) setHasService(owner.getCanWatchNow());
	        }
    	}
    }
    
    /**
     * Folds each boxed field with the multiplier 31, using 0 for null; int overflow simply wraps,
     * which is fine for a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((accountHoldRestartDate == null) ? 0
                        : accountHoldRestartDate.hashCode());
        result = prime * result
                + ((countryID == null) ? 0 : countryID.hashCode());
        result = prime * result
                + ((customers == null) ? 0 : customers.hashCode());
        result = prime * result
                + ((hasRejoined == null) ? 0 : hasRejoined.hashCode());
        result = prime * result
                + ((haveCreditCard == null) ? 0 : haveCreditCard.hashCode());
        result = prime * result + ((hubID == null) ? 0 : hubID.hashCode());
        result = prime * result
                + ((inFreeTrial == null) ? 0 : inFreeTrial.hashCode());
        result = prime
                * result
                + ((membershipStatus == null) ? 0 : membershipStatus.hashCode());
        result = prime * result + ((metroID == null) ? 0 : metroID.hashCode());
        result = prime * result
                + ((metroName == null) ? 0 : metroName.hashCode());
        result = prime * result
                + ((metroState == null) ? 0 : metroState.hashCode());
        result = prime * result
                + ((postalCode == null) ? 0 : postalCode.hashCode());
        result = prime * result
                + ((resourceCacheTTL == null) ? 0 : resourceCacheTTL.hashCode());
        result = prime * result
                + ((resourceLastModified == null) ? 0
                        : resourceLastModified.hashCode());
        result = prime * result
                + ((subscription == null) ? 0 : subscription.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        result = prime * result + ((hasDVD == null) ? 0 : hasDVD.hashCode());
        result = prime
                * result
                + ((hasAutoPlayback == null) ? 0 : hasAutoPlayback.hashCode());
        result = prime * result
                + ((hasService == null) ? 0 : hasService.hashCode());
        result = prime * result
                + ((billingPartner == null) ? 0 : billingPartner.hashCode());
        return result;
    }

    /**
     * Compares the same boxed fields field by field, with two nulls counting as equal, then the
     * primitive timeForTou.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Demands the exact same class, so an instance of a subclass never equals a plain Account.
        if (getClass() != obj.getClass())
            return false;
        Account other = (Account) obj;
        if (accountHoldRestartDate == null) {
            if (other.accountHoldRestartDate != null)
                return false;
        } else if (!accountHoldRestartDate.equals(other.accountHoldRestartDate))
            return false;
        if (countryID == null) {
            if (other.countryID != null)
                return false;
        } else if (!countryID.equals(other.countryID))
            return false;
        if (customers == null) {
            if (other.customers != null)
                return false;
        } else if (!customers.equals(other.customers))
            return false;
        if (hasRejoined == null) {
            if (other.hasRejoined != null)
                return false;
        } else if (!hasRejoined.equals(other.hasRejoined))
            return false;
        if (haveCreditCard == null) {
            if (other.haveCreditCard != null)
                return false;
        } else if (!haveCreditCard.equals(other.haveCreditCard))
            return false;
        if (hubID == null) {
            if (other.hubID != null)
                return false;
        } else if (!hubID.equals(other.hubID))
            return false;
        if (inFreeTrial == null) {
            if (other.inFreeTrial != null)
                return false;
        } else if (!inFreeTrial.equals(other.inFreeTrial))
            return false;
        if (membershipStatus == null) {
            if (other.membershipStatus != null)
                return false;
        } else if (!membershipStatus.equals(other.membershipStatus))
            return false;
        if (metroID == null) {
            if (other.metroID != null)
                return false;
        } else if (!metroID.equals(other.metroID))
            return false;
        if (metroName == null) {
            if (other.metroName != null)
                return false;
        } else if (!metroName.equals(other.metroName))
            return false;
        if (metroState == null) {
            if (other.metroState != null)
                return false;
        } else if (!metroState.equals(other.metroState))
            return false;
        if (postalCode == null) {
            if (other.postalCode != null)
                return false;
        } else if (!postalCode.equals(other.postalCode))
            return false;
        if (resourceCacheTTL == null) {
            if (other.resourceCacheTTL != null)
                return false;
        } else if (!resourceCacheTTL.equals(other.resourceCacheTTL))
            return false;
        if (resourceLastModified == null) {
            if (other.resourceLastModified != null)
                return false;
        } else if (!resourceLastModified.equals(other.resourceLastModified))
            return false;
        if (subscription == null) {
            if (other.subscription != null)
                return false;
        } else if (!subscription.equals(other.subscription))
            return false;
        if (state == null) {
            if (other.state != null)
                return false;
        } else if (!state.equals(other.state))
            return false;
        if (hasDVD == null) {
            if (other.hasDVD != null)
                return false;
        } else if (!hasDVD.equals(other.hasDVD))
            return false;
        if (hasAutoPlayback == null) {
            if (other.hasAutoPlayback != null)
                return false;
        } else if (!hasAutoPlayback.equals(other.hasAutoPlayback))
            return false;
        if (hasService == null) {
            if (other.hasService != null)
                return false;
        } else if (!hasService.equals(other.hasService))
            return false;
        if (billingPartner == null) {
            if (other.billingPartner != null)
                return false;
        } else if (!billingPartner.equals(other.billingPartner))
            return false;
	// A primitive, so it is compared with != rather than equals.
	if (this.timeForTou != other.timeForTou)
	    return false;
	return true;
    }
}
