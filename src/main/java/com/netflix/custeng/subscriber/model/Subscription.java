/*
 * Holds one subscription's period data (start, period number, period bounds, service end, cancel
 * request time and disc cap), bound to XML as a subscription element through annotated fields
 * while the getters are @XmlTransient. Dates and timestamps are kept as plain strings with no
 * parsing. Every public getter and setter first increments a usage counter keyed by its own name
 * and the app id, then reads or writes its field. toString, hashCode and equals read the fields
 * directly and count nothing.
 */
package com.netflix.custeng.subscriber.model;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement( name="subscription" )
public class Subscription {

	/**
	 * Kept as text exactly as set; no format is checked.
	 */
	@XmlElement( name="started" )
	private String started;
	
	@XmlElement( name="periodNumber" )
	private Integer periodNumber;
	
	@XmlElement( name="periodStart" )
	private String periodStart;
	
	@XmlElement( name="periodEnd" )
	private String periodEnd;
	
	@XmlElement( name="serviceEndDate" )
	private String serviceEndDate;
	
	@XmlElement( name="cancelRequestedTS" )
	private String cancelRequestedTS;
	
	@XmlElement( name="maxDiscsOut" )
	private Integer maxDiscsOut;
	
	/**
	 * The counter name is "SUB_API_CALL_BY_APP:" followed by the method name and the app id, with
	 * no separator between them; a null name increments nothing.
	 */
	private void incrementApiCallCounter(String apiName) {
		if (null != apiName) {
			Counter.increment("SUB_API_CALL_BY_APP:" + apiName + NetflixConfiguration.getAppId() );
		}
	}
	
	@XmlTransient
	public String getStarted() {
		// Counting happens before the read, so every access is tallied even when the field is
		// null.
		incrementApiCallCounter("getStarted");
		return started;
	}

	public void setStarted(String started) {
		// Setters are counted too, under names like setStarted, so reads and writes show up as
		// separate counters.
		incrementApiCallCounter("setStarted");
		this.started = started;
	}

	@XmlTransient
	public Integer getPeriodNumber() {
		incrementApiCallCounter("getPeriodNumber");
		return periodNumber;
	}

	public void setPeriodNumber(Integer periodNumber) {
		incrementApiCallCounter("setPeriodNumber");
		this.periodNumber = periodNumber;
	}

	@XmlTransient
	public String getPeriodStart() {
		incrementApiCallCounter("getPeriodStart");
		return periodStart;
	}

	public void setPeriodStart(String periodStart) {
		incrementApiCallCounter("setPeriodStart");
		this.periodStart = periodStart;
	}

	@XmlTransient
	public String getPeriodEnd() {
		incrementApiCallCounter("getPeriodEnd");
		return periodEnd;
	}

	public void setPeriodEnd(String periodEnd) {
		incrementApiCallCounter("setPeriodEnd");
		this.periodEnd = periodEnd;
	}

	@XmlTransient
	public String getServiceEndDate() {
		incrementApiCallCounter("getServiceEndDate");
		return serviceEndDate;
	}

	public void setServiceEndDate(String serviceEndDate) {
		incrementApiCallCounter("setServiceEndDate");
		this.serviceEndDate = serviceEndDate;
	}

	@XmlTransient
	public String getCancelRequestedTS() {
		incrementApiCallCounter("getCancelRequestedTS");
		return cancelRequestedTS;
	}

	public void setCancelRequestedTS(String cancelRequestedTS) {
		incrementApiCallCounter("setCancelRequestedTS");
		this.cancelRequestedTS = cancelRequestedTS;
	}

	@XmlTransient
	public Integer getMaxDiscsOut() {
		incrementApiCallCounter("getMaxDiscsOut");
		return maxDiscsOut;
	}

	public void setMaxDiscsOut(Integer maxDiscsOut) {
		incrementApiCallCounter("setMaxDiscsOut");
		this.maxDiscsOut = maxDiscsOut;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "{ " );
		// started, periodStart, periodEnd and serviceEndDate always print, with null shown as
		// "null"; periodNumber and maxDiscsOut appear only when set, and cancelRequestedTS is
		// never printed, although equals and hashCode use it. With only started set to a, the
		// result is "{ started=a, periodStart=null, periodEnd=null, serviceEndDate=null }".
		sb.append( "started=" ).append(started).append( ", " );
		if (null != periodNumber)
			sb.append( "periodNumber=" ).append(periodNumber).append( ", " );
		sb.append( "periodStart=" ).append(periodStart).append( ", " );
		sb.append( "periodEnd=" ).append(periodEnd).append( ", " );
		sb.append( "serviceEndDate=" ).append(serviceEndDate);
		if (null != maxDiscsOut)
			sb.append( ", " ).append( "maxDiscsOut=" ).append(maxDiscsOut);
		sb.append( " }" );
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A 31-multiplier fold over all seven fields in a fixed order, with null adding 0,
		// matching the fields that equals compares.
		result = prime * result + ((maxDiscsOut == null) ? 0 : maxDiscsOut.hashCode());
		result = prime * result + ((periodEnd == null) ? 0 : periodEnd.hashCode());
		result = prime * result + ((periodNumber == null) ? 0 : periodNumber.hashCode());
		result = prime * result + ((periodStart == null) ? 0 : periodStart.hashCode());
		result = prime * result + ((serviceEndDate == null) ? 0 : serviceEndDate.hashCode());
		result = prime * result + ((cancelRequestedTS == null) ? 0 : cancelRequestedTS.hashCode());
		result = prime * result + ((started == null) ? 0 : started.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a Subscription.
		if (getClass() != obj.getClass())
			return false;
		Subscription other = (Subscription) obj;
		// Each pair matches when both are null or both are equal by value; the first difference
		// returns false.
		if (maxDiscsOut == null) {
			if (other.maxDiscsOut != null)
				return false;
		} else if (!maxDiscsOut.equals(other.maxDiscsOut))
			return false;
		if (periodEnd == null) {
			if (other.periodEnd != null)
				return false;
		} else if (!periodEnd.equals(other.periodEnd))
			return false;
		if (periodNumber == null) {
			if (other.periodNumber != null)
				return false;
		} else if (!periodNumber.equals(other.periodNumber))
			return false;
		if (periodStart == null) {
			if (other.periodStart != null)
				return false;
		} else if (!periodStart.equals(other.periodStart))
			return false;
		if (serviceEndDate == null) {
			if (other.serviceEndDate != null)
				return false;
		} else if (!serviceEndDate.equals(other.serviceEndDate))
			return false;
		if (cancelRequestedTS == null) {
			if (other.cancelRequestedTS != null)
				return false;
		} else if (!cancelRequestedTS.equals(other.cancelRequestedTS))
			return false;
		if (started == null) {
			if (other.started != null)
				return false;
		} else if (!started.equals(other.started))
			return false;
		return true;
	}
}
