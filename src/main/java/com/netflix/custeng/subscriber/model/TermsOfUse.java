/*
 * Records where a terms-of-use banner stands: a status held as an enum name, an impression count,
 * the stored legal-text timestamp and the time of the last status change, mapped to XML by JAXB
 * annotations. The subscription-start and last-modified timestamps are each kept both as a Date
 * and as a string in DATE_FMT, and their setters keep the other form in step. Status moves forward
 * through incrementImpression, isReadyToSee and close, and each of these goes through setStatus,
 * which stamps lastModifiedDate with the current time. The CLOSED and OPEN sets decide whether a
 * status may be closed or counts as finished; NotSeen belongs to neither set.
 */
package com.netflix.custeng.subscriber.model;

import com.google.common.base.Strings;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "termsOfUse")
public class TermsOfUse {
	@XmlTransient
	private static final ILog logger = LogManager.getLogger(TermsOfUse.class);
	@XmlTransient
	private static final int DB_SETTING_ID = 105;
	@XmlTransient
	private static final String DATE_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";

	@Deprecated
	@XmlTransient
	public Date subscriptionStartDate;
	@Deprecated
	@XmlTransient
	public String subscriptionStartTs;

	@XmlTransient
	private String lastModifiedTs;
	@XmlTransient
	private Date lastModifiedDate;

	/**
	 * The only timestamp stored solely as a string; getLegalTextDate and setLegalTextDate parse it
	 * on demand.
	 */
	@XmlElement(name = "legalTextTs")
	private String legalTextTs;

	/**
	 * Each constant carries its own integer code, 0 to 6 in declaration order, which valueOf(int)
	 * maps back to the constant.
	 */
	@XmlTransient
	public static enum TOUStatus {
	    NotSeen(0),
		SawFirstPresentation(1),
		AcknowledgedBanner(2),
		SawSecondPresentation(3),
		AutoClose(4),
		Skipped(5),
		AcknowledgedOnJoin(6);
		private int value;

		private static final TOUStatus[] BY_VALUE;
		
		static{
			// The order here must match the codes above, because valueOf(int) uses the code
			// directly as an array index.
			BY_VALUE = new TOUStatus[]{
				NotSeen, 
				SawFirstPresentation,
				AcknowledgedBanner,
				SawSecondPresentation,
				AutoClose,
				Skipped,
				AcknowledgedOnJoin
			};
		}
		
		private TOUStatus(int aValue) {
			value = aValue;
		}
		
		/**
		 * Any code outside 0 to BY_VALUE.length - 1 falls back to NotSeen, so valueOf(4) gives
		 * AutoClose while valueOf(7) and valueOf(-1) both give NotSeen. The String overload used
		 * elsewhere is Java's generated enum lookup, which matches names exactly and throws
		 * IllegalArgumentException otherwise.
		 */
		public static TOUStatus valueOf(int value) {
			TOUStatus status = TOUStatus.NotSeen;
			if(value >= 0 && value < BY_VALUE.length)
				status = BY_VALUE[value];
			return status;
		}
		
		public int getValue(){
			return value;
		}
	}

	@XmlTransient
	public Date getSubscriptionStartDate() {
		return subscriptionStartDate;
	}

	/**
	 * A null date leaves subscriptionStartTs as it was; any other date rewrites the string from
	 * it.
	 */
	public void setSubscriptionStartDate(Date subscriptionStartDate) {
		this.subscriptionStartDate = subscriptionStartDate;
		if (subscriptionStartDate != null)
			subscriptionStartTs = new SimpleDateFormat(DATE_FMT).format(subscriptionStartDate);
	}

	/**
	 * JAXB fills this from the subscriptionStartTs element; a null, empty or unparsable string
	 * leaves subscriptionStartDate unchanged, so the two fields can then hold different times.
	 */
	@XmlElement(name = "subscriptionStartTs")
	public void setSubscriptionStartTs(String subscriptionStartTs) {
		this.subscriptionStartTs = subscriptionStartTs;
		if (!Strings.isNullOrEmpty(subscriptionStartTs)) {
			try {
				subscriptionStartDate = new SimpleDateFormat(DATE_FMT).parse(this.subscriptionStartTs);
			} catch (ParseException ignored) {
			}
		}
	}

	public String getSubscriptionStartTs() {
		return subscriptionStartTs;
	}

	/**
	 * Bound to the XML element named lastModifiedDate although it takes the string form; parsing
	 * follows the same rules as setSubscriptionStartTs.
	 */
	@XmlElement(name = "lastModifiedDate")
	public void setLastModifiedTs(String lastModifiedTs) {
		this.lastModifiedTs = lastModifiedTs;

		if (!Strings.isNullOrEmpty(lastModifiedTs)) {
			try {
				lastModifiedDate = new SimpleDateFormat(DATE_FMT).parse(this.lastModifiedTs);
			} catch (ParseException ignored) {
			}
		}
	}

	public String getLastModifiedTs() {
		return lastModifiedTs;
	}

	@XmlTransient
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * Both setStatus overloads call this, so every status change rewrites both lastModified
	 * fields.
	 */
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;

		if (lastModifiedDate != null)
			lastModifiedTs = new SimpleDateFormat(DATE_FMT).format(lastModifiedDate);
	}
	
	/**
	 * Statuses after which the banner is finished; isClosed and close(TOUStatus) read this set.
	 */
	@XmlTransient
	protected EnumSet<TOUStatus> CLOSED = EnumSet.of(TOUStatus.AcknowledgedBanner, TOUStatus.AutoClose, TOUStatus.Skipped, TOUStatus.AcknowledgedOnJoin);
	/**
	 * Statuses meaning the banner has been shown but not answered; canClose accepts these plus
	 * AutoClose.
	 */
	@XmlTransient
	protected EnumSet<TOUStatus> OPEN = EnumSet.of(TOUStatus.SawFirstPresentation, TOUStatus.SawSecondPresentation);
	
	
	/**
	 * Number of impressions
	 */
	@XmlTransient
	private Integer impressionCount = 0;

	/**
	 * Incremented together with the impression count on every impression.
	 */
	@XmlElement(name = "impressionIncrement")
	private Integer impressionIncrement = 0;
	
	
	/**
	 * Max number of impressions for the first presentation.
	 */
	@Deprecated
	@XmlElement(name = "firstPresentationMaxImpressions")
	public Integer firstPresentationMaxImpressions;
	
	@Deprecated
	@XmlElement(name = "maxImpressions")
	public Integer maxImpressions;
	
	@XmlTransient
	public Integer getFirstPresentationMaxImpressions() {
		return firstPresentationMaxImpressions;
	}

	public void setFirstPresentationMaxImpressions(Integer firstPresentationMaxImpressions) {
		this.firstPresentationMaxImpressions = firstPresentationMaxImpressions;
	}
	@XmlTransient
	public Integer getMaxImpressions() {
		return maxImpressions;
	}
	public void setMaxImpressions(Integer maxImpressions) {
		this.maxImpressions = maxImpressions;
	}
	


	/**
	 * Held as the enum constant's name rather than the enum itself, so the XML carries the name;
	 * it starts as NotSeen.
	 */
	@XmlElement(name = "status")
	private String status = TOUStatus.NotSeen.name();

	public Integer getImpressions() {
		return impressionCount;
	}

	public void setImpressions(Integer impressionCount) {
		this.impressionCount = impressionCount;
	}

	public Integer getImpressionIncrement() {
		//Defaults to 0 when not set
		if (impressionIncrement != null) {
			return impressionIncrement;
		} else {
			return 0;
		}
	}
	
 	/**
 	 * Bumps both counters, then picks a status from the two impression limits, which must both be
 	 * set because they are unboxed in the comparisons. With firstPresentationMaxImpressions 3 and
 	 * maxImpressions 5, impressions 1 to 3 give SawFirstPresentation, 4 gives
 	 * SawSecondPresentation, and 5 or more give AutoClose.
 	 */
 	public synchronized void incrementImpression() { 
 		synchronized (impressionCount) { //Racing this can do BAD things
			impressionCount += 1;
			if (impressionIncrement != null) {
				impressionIncrement += 1;
			} else {
				impressionIncrement = 1;
			}
		}
		
		// The first-presentation test runs first, so with limits 5 and 3 the count stays
		// SawFirstPresentation through 5 and only reaches AutoClose at 6.
		if(impressionCount <= firstPresentationMaxImpressions){
			setStatus(TOUStatus.SawFirstPresentation);
		}else if(impressionCount >= maxImpressions){
			setStatus(TOUStatus.AutoClose);
		}else {
			setStatus(TOUStatus.SawSecondPresentation);
		}

	}

	public String getStatus() {
		return status;
	}

	/**
	 * Stores the given text unchecked; a value that is no exact enum name makes canClose and
	 * isClosed throw from TOUStatus.valueOf.
	 */
	@XmlTransient
	public void setStatus(String status) {
		this.status = status;
		setLastModifiedDate(new Date());
	}
	/**
	 * Unlike the String overload, rejects null with IllegalArgumentException, and it always stores
	 * a valid name.
	 */
	@XmlTransient
	public void setStatus(TOUStatus status) {
		if (status != null) {
	    	this.status = status.name();
	    	setLastModifiedDate(new Date());
		}
		else
			throw new IllegalArgumentException("Status passed in is null");
	    
	}
	
    /**
     * A null status counts as not seen; this comparison ignores case, unlike the exact-name
     * lookups in canClose and isClosed.
     */
    public boolean wasNotSeen() {
    	if(status != null)
    		return status.equalsIgnoreCase(TOUStatus.NotSeen.name());
    	else
    		return true;
    }
	
    /*
     * If status was notSeen: open when the legal text date changed, otherwise skip.
     * Returns true if the banner is not closed.
     */
    public boolean isReadyToSee(Date legalTextDate){
    	if(null == legalTextDate)
    		throw new IllegalArgumentException("Argument passed is null");
    	// Only a NotSeen banner consults the legal text, and any other status is left as it is. A
    	// first or changed legal-text date opens the banner, while an unchanged one, or a stored
    	// timestamp that fails to parse, marks it Skipped.
    	if(wasNotSeen()){
    		if (!setLegalTextDate(legalTextDate)) {
    			setStatus(TOUStatus.Skipped);
    		} else {
    			setStatus(TOUStatus.SawFirstPresentation);
    		}
    	} 
    	// Skipped is in CLOSED, so a NotSeen banner whose legal text is unchanged yields false
    	// here.
    	return !isClosed();    	
    }
    
    /*
     * True if again we have to show the presentation otherwise false
     */
    public boolean isReadyToSeeSecondPresentation(){
    	// Needs firstPresentationMaxImpressions set, since it is unboxed; with a limit of 3 this
    	// turns true from the third impression on.
    	return getImpressions() >= firstPresentationMaxImpressions;    	
    }
    
	/**
	 * A null zone keeps the formatter's default. A missing timestamp returns null, and an
	 * unparsable one logs a warning and returns null.
	 */
	public Date getLegalTextDate(TimeZone tz) {
		if (legalTextTs != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);
			if (tz != null) {
				sdf.setTimeZone(tz);
			}
			try {
				return sdf.parse(legalTextTs);
			} catch (ParseException ex) {
				logger.warn("Error parsing legal text timestamp " + legalTextTs + ": ", ex);
				return null;
			}
		} else {
			return null;
		}
	}
	
	@XmlTransient
	public Date getLegalTextDate() {
		return getLegalTextDate(null);
	}
	

	/**
	 * Compare the new date with the stored one (if a previous one exists),
	 * store the new date and return true if it's changed
	 */
	public boolean setLegalTextDate(Date newLegalTextDate) {
		// The stored string holds whole seconds only, so the comparison is against that truncated
		// value: a new date with nonzero milliseconds counts as changed even when its seconds
		// match.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);
		if(null == newLegalTextDate)
    		throw new IllegalArgumentException("Argument passed is null");
		// A stored string that cannot be parsed is kept as it is, and the call reports no change.
		try {
			if (legalTextTs != null) {
				Date legalTextDate =  sdf.parse(legalTextTs);
				if (legalTextDate.compareTo(newLegalTextDate) != 0) {
					legalTextTs = sdf.format(newLegalTextDate);
					return true;
				} else {
					return false;
				}
			} else {
				// With no stored timestamp, the new date is always stored and reported as a
				// change.
				legalTextTs = sdf.format(newLegalTextDate);
				return true;
			}
		} catch (ParseException ex) {
			logger.warn("Error parsing legal text timestamp " + legalTextTs + ": ", ex);
			return false;
		}
	}

	/**
	 * Return true if the banner has been shown to users and can be closed
	 */
	public boolean canClose() {
		// A null status, or one that is not an exact enum name, makes valueOf throw here.
		return (OPEN.contains(TOUStatus.valueOf(status)) || (status.equals(TOUStatus.AutoClose.name())));
	}
	
	/**
	 * close the banner with default status AcknowledgedBanner
	 */
	public void close() {
		close(TOUStatus.AcknowledgedBanner);
	}

	/**
	 * Try to close with the given status. Log a Counter
	 * if already closed and an error if it has never been viewed.
	 */
	public void close(TOUStatus closeStatus) {

	// AcknowledgedOnJoin skips every check and overwrites any status, closed or not.
	if(closeStatus == TOUStatus.AcknowledgedOnJoin){
		setStatus(closeStatus);
	}else if(canClose()){
	    setStatus(closeStatus);
	}else if(isClosed()){
	    Counter.increment("LegalBanner closed multiple times: "+DB_SETTING_ID);
	}else{
	    logger.error("LegalBanner closed before being seen: "+DB_SETTING_ID);
	}
	
	}
	
	/**
	 * @return true if status is one of the CLOSED statuses
	 */
	public boolean isClosed(){
		// The null check keeps a null status out of valueOf, but an unknown name still throws.
		return null != status && CLOSED.contains(TOUStatus.valueOf(status));
	}
	
	/**
	 * Skips null impression fields, limits, subscriptionStartDate and lastModifiedDate, but always
	 * prints status, legalTextTs and subscriptionStartTs, even when they are null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		if (null != impressionCount) {
			sb.append("impressions=").append(impressionCount).append(", ");
		}
		if(impressionIncrement != null){
			sb.append("impressionIncrement=").append(impressionIncrement).append(", ");
		}
		sb.append("status=").append(status);
		if (null != maxImpressions) {
			sb.append(", ").append("maxImpressions=").append(maxImpressions);
		}
		if (null != firstPresentationMaxImpressions) {
			sb.append(", ").append("firstPresentationMaxImpressions=").append(firstPresentationMaxImpressions);
		}
		sb.append(", ").append("legalTextTs=").append(legalTextTs).append(", ");
		sb.append("subscriptionStartTs=").append(subscriptionStartTs);
		if (null != subscriptionStartDate) {
			sb.append(", ").append("subscriptionStartDate=").append(subscriptionStartDate);
		}
		if(null != lastModifiedDate){
			sb.append(", ").append("lastModifiedDate=").append(lastModifiedDate);
		}
		sb.append(" }");
	    
	    return sb.toString();
	}

	/**
	 * Mixes in the same fields that equals compares, including the per-instance CLOSED and OPEN
	 * sets and lastModifiedDate; lastModifiedTs is left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((CLOSED == null) ? 0 : CLOSED.hashCode());
		result = prime * result + ((OPEN == null) ? 0 : OPEN.hashCode());
		result = prime * result + ((firstPresentationMaxImpressions == null) ? 0 : firstPresentationMaxImpressions.hashCode());
		result = prime * result + ((impressionCount == null) ? 0 : impressionCount.hashCode());
		result = prime * result + ((impressionIncrement == null) ? 0 : impressionIncrement.hashCode());
		result = prime * result + ((lastModifiedDate == null) ? 0 : lastModifiedDate.hashCode());
		result = prime * result + ((legalTextTs == null) ? 0 : legalTextTs.hashCode());
		result = prime * result + ((maxImpressions == null) ? 0 : maxImpressions.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((subscriptionStartDate == null) ? 0 : subscriptionStartDate.hashCode());
		result = prime * result + ((subscriptionStartTs == null) ? 0 : subscriptionStartTs.hashCode());
		return result;
	}

	/**
	 * Because each status change stamps lastModifiedDate with the current time, two objects given
	 * the same status at different moments compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TermsOfUse other = (TermsOfUse) obj;
		if (CLOSED == null) {
			if (other.CLOSED != null)
				return false;
		} else if (!CLOSED.equals(other.CLOSED))
			return false;
		if (OPEN == null) {
			if (other.OPEN != null)
				return false;
		} else if (!OPEN.equals(other.OPEN))
			return false;
		if (firstPresentationMaxImpressions == null) {
			if (other.firstPresentationMaxImpressions != null)
				return false;
		} else if (!firstPresentationMaxImpressions.equals(other.firstPresentationMaxImpressions))
			return false;
		if (impressionCount == null) {
			if (other.impressionCount != null)
				return false;
		} else if (!impressionCount.equals(other.impressionCount))
			return false;
		if (impressionIncrement == null) {
			if (other.impressionIncrement != null)
				return false;
		} else if (!impressionIncrement.equals(other.impressionIncrement))
			return false;
		if (lastModifiedDate == null) {
			if (other.lastModifiedDate != null)
				return false;
		} else if (!lastModifiedDate.equals(other.lastModifiedDate))
			return false;
		if (legalTextTs == null) {
			if (other.legalTextTs != null)
				return false;
		} else if (!legalTextTs.equals(other.legalTextTs))
			return false;
		if (maxImpressions == null) {
			if (other.maxImpressions != null)
				return false;
		} else if (!maxImpressions.equals(other.maxImpressions))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (subscriptionStartDate == null) {
			if (other.subscriptionStartDate != null)
				return false;
		} else if (!subscriptionStartDate.equals(other.subscriptionStartDate))
			return false;
		if (subscriptionStartTs == null) {
			if (other.subscriptionStartTs != null)
				return false;
		} else if (!subscriptionStartTs.equals(other.subscriptionStartTs))
			return false;
		return true;
	}
}
