/*
 * Holds six subscriber service limits, four integer caps and two type strings, bound to XML as a
 * serviceLimits element through annotated private fields, with each getter marked @XmlTransient so
 * the fields alone form the XML. The getters for maxConcurrentDiscs, maxDiscsPerPeriod and
 * contentAccessType each start a Tracer, log a warning with a stack dump when the
 * Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED flag is on, stop the tracer and return the field.
 * The other getters and all setters only read or write. toString, hashCode and equals read the six
 * fields directly, so they never trigger tracing or warnings.
 */
package com.netflix.custeng.subscriber.model;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement( name="serviceLimits" )
public class ServiceLimits {

	@XmlTransient
	private static final ILog logger = LogManager.getLogger( ServiceLimits.class );
	
	/**
	 * The four limits are boxed Integers so an absent element stays null, which toString, hashCode
	 * and equals each treat as a distinct state.
	 */
	@XmlElement( name="maxConcurrentDiscs" )
	private Integer maxConcurrentDiscs;
	@XmlElement( name="maxDiscsPerPeriod" )
	private Integer maxDiscsPerPeriod;
	@XmlElement( name="maxConcurrentStreams" )
	private Integer maxConcurrentStreams;
	@XmlElement( name="maxStreamingUnits" )
	private Integer maxStreamingUnits; 
	@XmlElement( name="streamingUnitsType" )
	private String streamingUnitsType;
	@XmlElement( name="contentAccessType" )
	private String contentAccessType;
	
	@XmlTransient
	public Integer getMaxConcurrentDiscs() {
		String funcName = "getMaxConcurrentDiscs";
		// The tracer name joins "SUB_DEP:", the method name and the app id, with no separator
		// between the last two, giving one trace key per getter and calling application.
		Tracer trace = Tracer.startNewTracer( "SUB_DEP:" + funcName + NetflixConfiguration.getAppId() );
		
		// Checked on every call; when off, only the tracer runs and the value is returned
		// unchanged.
		if ( Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get() ) {
			logger.warn( "Split 2.0 deprecated: Please email DLSubscriberEngineering  you are using " + funcName );
			// Prints the current thread's stack to standard error so the calling code can be
			// located.
			Thread.dumpStack();
		}
		
		// Stopped after the optional warning, so the traced time includes it.
		trace.stopAndLogTracer();
		return maxConcurrentDiscs;
	}
	public void setMaxConcurrentDiscs(Integer maxConcurrentDiscs) {
		this.maxConcurrentDiscs = maxConcurrentDiscs;
	}
	
	@XmlTransient
	public Integer getMaxDiscsPerPeriod() {
		String funcName = "getMaxDiscsPerPeriod";
		Tracer trace = Tracer.startNewTracer( "SUB_DEP:" + funcName + NetflixConfiguration.getAppId() );
		
		if ( Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get() ) {
			logger.warn( "Split 2.0 deprecated: Please email DLSubscriberEngineering  you are using " + funcName );
			Thread.dumpStack();
		}
		
		trace.stopAndLogTracer();
		return maxDiscsPerPeriod;
	}
	public void setMaxDiscsPerPeriod(Integer maxDiscsPerPeriod) {
		this.maxDiscsPerPeriod = maxDiscsPerPeriod;
	}
	
	/**
	 * Unlike the three traced getters, this one and the two that follow return their field with no
	 * tracing or warning.
	 */
	@XmlTransient
	public Integer getMaxConcurrentStreams() {
		return maxConcurrentStreams;
	}
	public void setMaxConcurrentStreams(Integer maxConcurrentStreams) {
		this.maxConcurrentStreams = maxConcurrentStreams;
	}
	
	@XmlTransient
	public Integer getMaxStreamingUnits() {
		return maxStreamingUnits;
	}
	public void setMaxStreamingUnits(Integer maxStreamingUnits) {
		this.maxStreamingUnits = maxStreamingUnits;
	}
	
	@XmlTransient
	public String getStreamingUnitsType() {
		return streamingUnitsType;
	}
	public void setStreamingUnitsType(String streamingUnitsType) {
		this.streamingUnitsType = streamingUnitsType;
	}
	
	@XmlTransient
	public String getContentAccessType() {
		String funcName = "getContentAccessType";
		Tracer trace = Tracer.startNewTracer( "SUB_DEP:" + funcName + NetflixConfiguration.getAppId() );
		
		if ( Customer.SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get() ) {
			logger.warn( "Split 2.0 deprecated: Please email DLSubscriberEngineering  you are using " + funcName );
			Thread.dumpStack();
		}
		
		trace.stopAndLogTracer();
		return contentAccessType;
	}
	public void setContentAccessType(String contentAccessType) {
		this.contentAccessType = contentAccessType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Null Integer fields are left out, while both strings always print, a null showing as
		// "null"; every entry after the first carries its own leading comma, so with only
		// streamingUnitsType set to X the result is "{ , streamingUnitsType=X,
		// contentAccessType=null }".
		sb.append( "{ " );
		if (null != maxConcurrentDiscs)
			sb.append( "maxConcurrentDiscs=" ).append(maxConcurrentDiscs);
		if (null != maxDiscsPerPeriod)
			sb.append( ", " ).append( "maxDiscsPerPeriod=" ).append(maxDiscsPerPeriod);
		if (null != maxConcurrentStreams)
			sb.append( ", " ).append( "maxConcurrentStreams=" ).append(maxConcurrentStreams);
		if (null != maxStreamingUnits)
			sb.append( ", " ).append( "maxStreamingUnits=" ).append(maxStreamingUnits);
		sb.append( ", " ).append( "streamingUnitsType=" ).append(streamingUnitsType).append( ", " );
		sb.append( "contentAccessType=" ).append(contentAccessType);
		sb.append( " }" );
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// A 31-multiplier fold over the same six fields that equals compares, with null adding 0,
		// so equal objects get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contentAccessType == null) ? 0 : contentAccessType.hashCode());
		result = prime * result + ((maxConcurrentDiscs == null) ? 0 : maxConcurrentDiscs.hashCode());
		result = prime * result + ((maxConcurrentStreams == null) ? 0 : maxConcurrentStreams.hashCode());
		result = prime * result + ((maxDiscsPerPeriod == null) ? 0 : maxDiscsPerPeriod.hashCode());
		result = prime * result + ((maxStreamingUnits == null) ? 0 : maxStreamingUnits.hashCode());
		result = prime * result + ((streamingUnitsType == null) ? 0 : streamingUnitsType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance never equals an instance of a subclass.
		if (getClass() != obj.getClass())
			return false;
		ServiceLimits other = (ServiceLimits) obj;
		// Each field pair is equal when both are null or both are equal by value; the first
		// mismatch returns false.
		if (contentAccessType == null) {
			if (other.contentAccessType != null)
				return false;
		} else if (!contentAccessType.equals(other.contentAccessType))
			return false;
		if (maxConcurrentDiscs == null) {
			if (other.maxConcurrentDiscs != null)
				return false;
		} else if (!maxConcurrentDiscs.equals(other.maxConcurrentDiscs))
			return false;
		if (maxConcurrentStreams == null) {
			if (other.maxConcurrentStreams != null)
				return false;
		} else if (!maxConcurrentStreams.equals(other.maxConcurrentStreams))
			return false;
		if (maxDiscsPerPeriod == null) {
			if (other.maxDiscsPerPeriod != null)
				return false;
		} else if (!maxDiscsPerPeriod.equals(other.maxDiscsPerPeriod))
			return false;
		if (maxStreamingUnits == null) {
			if (other.maxStreamingUnits != null)
				return false;
		} else if (!maxStreamingUnits.equals(other.maxStreamingUnits))
			return false;
		if (streamingUnitsType == null) {
			if (other.streamingUnitsType != null)
				return false;
		} else if (!streamingUnitsType.equals(other.streamingUnitsType))
			return false;
		return true;
	}
}
