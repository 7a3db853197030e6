/*
 * Records the timing and outcome of one request. The constructor captures the wall-clock start and
 * a nanosecond start, and each phase-done method calls transition(), which returns the nanoseconds
 * since the previous boundary and then moves that boundary forward. A phase's time is therefore
 * the gap since whichever phase was recorded just before it. finished() closes the last interval
 * and derives the total from the original start. Country and customer id use a stored value if one
 * was set, and otherwise read the thread's current request context or visitor. Extra info is a
 * lazily created map that can be flattened to a string and parsed back.
 */
package com.netflix.server.context;

import com.netflix.type.ISOCountry;
import com.netflix.type.Visitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RequestInfo {
    
    /**
     * Multiplying nanoseconds by this gives milliseconds; for example, 2,500,000 ns becomes 2.5.
     */
    private static final float NANO_TO_MILLI = 0.000001f;
    private static final String NO_NAME = " no name";
    
    private String name;
    
    private String toplevelCountry= null;
    private String toplevelCustId = null;
    private long startMillis;        // epoch time in milliseconds
    private long start;              // start of known activity, in ns
    /**
     * -1 marks a phase whose done method has not run, and the getters return it unchanged.
     */
    private long deserializeTime = -1;
    private long computeTime = -1;
    private long serializeTime = -1;
    private long reqContentBufferTime = -1; /* time taken to buffer the request content, in ns */
    private long totalTime = -1;
    private int statusCode = -1;
    /**
     * Stays null until failed() or finished() sets it; isSuccess() reads null as false.
     */
    private Boolean success = null;
    private boolean ignore = false;
    private Exception exception = null;
    private boolean isDegraded = false;
    private boolean violatedSLA = false;
    private boolean disconnected = false;
    /**
     * Boundary that the next transition() measures from; it starts equal to start.
     */
    private long prior;           // previous boundary in NANO
    private Map<String,Object> extra = null; // for user defined extra info map
    private boolean isRequestThrottled = false;
    
    private boolean traceCallGraphFlag = false;
    
    private boolean traceLocalFlag = false;
    
    private boolean traceCustomFlag = false;
    
    public RequestInfo() {
        this(NO_NAME);
    }
    
    public RequestInfo(String name) {
        this.name = name;
        this.startMillis = System.currentTimeMillis();
        this.start = now();
        this.prior = start;
    }

    /**
     * Synchronized so reading prior and replacing it happen as one step. Example: with start at
     * 1000 ns, deserializeDone at 4000 stores 3000, and computeDone at 9000 stores 5000. Calling
     * the phases in a different order charges each gap to a different field.
     */
    private synchronized long transition() {
        long t = now();
        long delta = t-prior;
        prior = t;
        return delta;
    }
    
    public void deserializeDone() {
        deserializeTime = transition();
    }
    
    public void computeDone() {
        computeTime = transition();
    }
    
    public void serializeDone() {
        serializeTime = transition();
    }
    
    public void requestContentBufferDone() {
        reqContentBufferTime = transition();
    }
    
    /**
     * Stores a duration the caller measured and leaves prior unchanged, so the next transition()
     * still counts from the earlier boundary, including this buffering time.
     */
    public void requestContentBufferDone(long timeTakenInNanos) {
    	reqContentBufferTime = timeTakenInNanos;
    }
    
    
    /**
     * After transition() runs, prior holds the finish instant, so totalTime spans from
     * construction to now. A repeat call recomputes it with the later time. A FALSE set earlier by
     * failed() is kept.
     */
    public synchronized void finished() {
        transition();
        totalTime = prior - start;
        if (success == null) {
            success = Boolean.TRUE;
        }
    }
    
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
    	this.name = name;
    }

	public boolean isToplevel() {
        return CurrentRequestContext.get().isToplevel();
    }
    
    @Deprecated
    public String getRequestId() {
        return CurrentRequestContext.get().getRequestId();
    }

    public String getToplevelRequestId() {
        return CurrentRequestContext.get().getRequestId();
    }
    
    /**
     * A stored value takes precedence; otherwise this returns the context country's id, or null
     * when the context has no country.
     */
    public String getToplevelCountry() {
        if (toplevelCountry != null) { 
            return toplevelCountry;
        }
        ISOCountry isoCountry = CurrentRequestContext.get().getCountry();
        return (isoCountry == null) ? null : isoCountry.getId();
    }

    @Deprecated
    public void setToplevelCountry(String country) {
        toplevelCountry = country;
    }

    /**
     * A stored value takes precedence; otherwise this returns the current visitor's id as a
     * string, or null when there is no visitor.
     */
    public String getToplevelCustId() {
        if (toplevelCustId != null) {
            return toplevelCustId;
        }
        
        Visitor visitor = CurrentVisitor.get();
        return (visitor == null ? null : visitor.getId().toString());
    }
    
    public void setToplevelCustId(String custId) {
        toplevelCustId = custId;
    }
    
    public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception e) {
		this.exception = e;
	}

    public boolean isRequestThrottled()
    {
    	return isRequestThrottled;
    }

    public void setRequestThrottled(boolean isThrottled)
    {
    	isRequestThrottled = isThrottled;
    }	
	
	public synchronized void failed() {
        success = Boolean.FALSE;
    }
    
    public synchronized boolean isSuccess() {
        return (success == null ? false : success.booleanValue());
    }
    
    public synchronized void ignore() {
        ignore = true;
    }
    
    public synchronized boolean isIgnored() {
        return ignore;
    }
    
    public synchronized void violatedSLA() {
        violatedSLA = true;
    }
    
    public synchronized boolean wasSLAViolated() {
        return violatedSLA;
    }
    
    public synchronized void degraded() {
        isDegraded  = true;
    }
    
    public synchronized boolean isDegraded() {
        return isDegraded;
    }
    
    public synchronized void disconnected() {
        disconnected = true;
    }
    
    public synchronized boolean wasDisconnected() {
        return disconnected;
    }

    /**
     * The map is created on the first put; putting an existing key replaces its value.
     */
    public synchronized void setExtraInfo(String key, Object value) {
        if (extra == null) {
            extra = new HashMap<String,Object>();
        }
        extra.put(key, value);
    }

    /**
     * Returns a copy so callers can iterate or change it without touching the internal map. The
     * empty result when nothing was set comes from Collections.emptyMap, which cannot be modified.
     */
    public synchronized Map<String,Object> getExtraInfo() {
        if (extra == null) {
            return Collections.emptyMap();
        }
        return new HashMap<String,Object>(extra);
    }
    
    public synchronized Object getExtraInfo(String key){
    	return (extra == null) ? null : extra.get(key);
    }
    
    public long getStartTimeMillis() {
        return startMillis;
    }
    
    public long getDeserializationTime() {
        return deserializeTime;
    }
    
    public long getComputeTime() {
        return computeTime;
    }
    
    public long getSerializationTime() {
        return serializeTime;
    }
    
    public long getRequestContentBufferTime() {
        return reqContentBufferTime;
    }
    
    public synchronized long getTotalTime() {
        return totalTime;
    }
    
    public void setTraceCallGraphFlag(boolean traceCallGraphFlag) {
        this.traceCallGraphFlag = traceCallGraphFlag;
    }
    
    public boolean getTraceCallGraphFlag() {
        return traceCallGraphFlag;
    }
    
    public void setTraceLocalFlag(boolean traceFlag){
        this.traceLocalFlag = traceFlag;
    }

    public boolean getTraceLocalFlag(){
        return traceLocalFlag;
    }
    
    public boolean getTraceCustomFlag(){
    	return traceCustomFlag;
    }
    
    public void setTraceCustomFlag(boolean traceCustomFlag){
    	this.traceCustomFlag = traceCustomFlag;
    }
    
    public final long now() {
        return System.nanoTime();
    }

    /**
     * Uses float arithmetic, so very large nanosecond values lose precision.
     */
    public static float nanoToMillis(long nanoTime) {
		return NANO_TO_MILLI * nanoTime;
	}
    
    
    public String externalizeExtraInfo()
	{
    	StringBuilder sb = new StringBuilder();
		// Iterates over the copy from getExtraInfo(), so concurrent setExtraInfo calls cannot
		// disturb the loop.
		Iterator<Entry<String, Object>> iter = getExtraInfo().entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Object> e = iter.next();
			Utils.encodeValue(sb, e.getKey(), e.getValue());
		}
		return sb.toString();
	}
    
    public void internalizeExtraInfo(String niwsCustomMapHeaderValue)
	{
		if (niwsCustomMapHeaderValue != null) {
			// Splits on '&' and then on '='. Parts that do not split into exactly two pieces, such
			// as "flag" or "a=b=c", are skipped. Each half is passed through Utils.decode, and a
			// later duplicate key overwrites an earlier one. A null header leaves the map
			// untouched.
			for (String x : niwsCustomMapHeaderValue.split("&")) {
				String[] pair = x.split("=");
				if (pair.length == 2) {
					String key = Utils.decode(pair[0]);
					String value = Utils.decode(pair[1]);
					setExtraInfo(key, value);
				}
			}
		}

	}
}
