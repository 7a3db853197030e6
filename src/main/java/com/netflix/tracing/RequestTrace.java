/*
 * Holds one request trace as plain fields, each read by a getter tagged with a @Column name and
 * written by a matching setter; the class itself is tagged as the REQUEST_TRACE resource with DB
 * storage type. Callers fill the fields through the setters and then call logMe, which hands this
 * whole object to LogManager.logEvent. Only the extra-data methods synchronize, on this object's
 * monitor, and the extra-data getter returns a copy; every other field is read and written without
 * locking. Unset fields keep their Java defaults: null strings, false flags and zero numbers.
 */
package com.netflix.tracing;

import com.netflix.logging.LogManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;

import java.util.HashMap;
import java.util.Map;

/**
 * The trace of one request, incoming (filled by the server from its RequestInfo) or outgoing
 * (filled by the REST client around a call): ids, caller and callee, the request, its result and
 * timings, plus extra data. {@link #logMe()} logs it as a REQUEST_TRACE event.
 */
@Resource(type = ConsumerStorageType.DB, name = "REQUEST_TRACE")
public class RequestTrace implements Annotatable {
    /**
     * The stream version id that Java serialization uses for this class.
     */
    private static final long serialVersionUID = 1L;

    private String requestUUID;
    /**
     * Backs two accessor pairs, getToplevelUUID/setToplevelUUID and
     * getRequestToplevelUUID/setRequestToplevelUUID, so a value set through either pair is read
     * back through both.
     */
    private String toplevelUUID;
    /**
     * False unless set; callers set it through setIsToplevelRequest, as there is no
     * setToplevelRequest.
     */
    private boolean isToplevelRequest;
    /**
     * A free string; nothing in this class checks its value against a fixed set of directions.
     */
    private String requestDirection;
    private String requestURL;
    private String requestPath;
    private String requestAliasedPath;
    private String requestProtocol;
    private String requestMethod;
    private String requestUserAgent;
    private String requestCountry;
    /**
     * Kept apart from toplevelECCustID; setting one never fills the other.
     */
    private String requestECCustID;
    private boolean requestThrottled;
    private boolean requestTraceParentFlag;
    private boolean requestTraceCallGraphFlag;
    /**
     * Stored exactly as given; nothing here checks that a percent lies between 0 and 100.
     */
    private int requestTraceCallGraphPercent;
    private boolean requestTraceLocalFlag;
    private int requestTraceLocalPercent;
    /**
     * The six clientInfo fields and the six serviceInfo fields after them form two parallel
     * groups, each set on its own; nothing here copies values from one group into the other.
     */
    private String clientInfoServiceName;
    private String clientInfoHostName;
    private String clientInfoServerIP;
    private String clientInfoVersion;
    private String clientInfoAvailabilityZone;
    private String clientInfoInstanceID;
    private String serviceInfoServiceName;
    private String serviceInfoHostName;
    private String serviceInfoServerIP;
    private String serviceInfoVersion;
    private String serviceInfoAvailabilityZone;
    private String serviceInfoInstanceID;
    /**
     * The toplevel fields are independent of the request fields above, e.g. toplevelUserAgent and
     * requestUserAgent may hold different agents.
     */
    private String toplevelClientIP;
    private String toplevelUserAgent;
    private String toplevelReferrerURL;
    private String toplevelGeoRegionCode;
    private String toplevelESN;
    private String toplevelECCustID;
    /**
     * Zero until set, so a logged 0 can't be told from a status that was never recorded.
     */
    private int resultsStatusCode;
    /**
     * Plain strings as the caller built them; no Throwable is kept, so nothing here formats an
     * exception or its stack.
     */
    private String resultsException;
    private String resultsStacktrace;
    /**
     * The perf values are stored with no unit conversion; the MS and NS suffixes in the names and
     * columns are the only record of unit, so each setter must be given its value already in that
     * unit.
     */
    private long perfRequestStartTimestampMS;
    private long perfRoundtripLatencyMS;
    private long perfResponseTimeMS;
    private long perfServiceOutSerialTimeNS;
    private long perfServiceInDeserialTimeNS;
    /**
     * Guarded by this object's monitor; the field is final, so the map object never changes, only
     * its contents.
     */
    private final Map<String, Object> extraDataMap = new HashMap<String, Object>();

    /** Logs this trace as an event of the platform logger. */
    public void logMe() {
        // Reads no field itself, so every value meant to be in the event must be set before this
        // call.
        LogManager.logEvent(this);
    }

    /** The top-level request's id; the same value as {@link #setToplevelUUID(String)} sets. */
    public String getRequestToplevelUUID() {
        // Has no @Column, unlike getToplevelUUID, which is the annotated getter for the same
        // value.
        return toplevelUUID;
    }

    /**
     * Writes the same field as setToplevelUUID; whichever of the two is called last wins.
     */
    public void setRequestToplevelUUID(String toplevelUUID) {
        this.toplevelUUID = toplevelUUID;
    }

    /**
     * Each annotated getter names the column its value goes under, in snake case, e.g.
     * getRequestUUID maps to request_uuid.
     */
    @Column("request_uuid")
    public String getRequestUUID() {
        return requestUUID;
    }

    public void setRequestUUID(String requestUUID) {
        this.requestUUID = requestUUID;
    }

    @Column("toplevel_uuid")
    public String getToplevelUUID() {
        return toplevelUUID;
    }

    public void setToplevelUUID(String toplevelUUID) {
        this.toplevelUUID = toplevelUUID;
    }

    /**
     * The getter is isToplevelRequest while its setter is setIsToplevelRequest.
     */
    @Column("is_toplevel_request")
    public boolean isToplevelRequest() {
        return isToplevelRequest;
    }

    public void setIsToplevelRequest(boolean isToplevelRequest) {
        this.isToplevelRequest = isToplevelRequest;
    }

    @Column("request_direction")
    public String getRequestDirection() {
        return requestDirection;
    }

    public void setRequestDirection(String requestDirection) {
        this.requestDirection = requestDirection;
    }

    @Column("request_url")
    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    @Column("request_path")
    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    @Column("request_aliased_path")
    public String getRequestAliasedPath() {
        return requestAliasedPath;
    }

    public void setRequestAliasedPath(String requestAliasedPath) {
        this.requestAliasedPath = requestAliasedPath;
    }

    @Column("request_protocol")
    public String getRequestProtocol() {
        return requestProtocol;
    }

    public void setRequestProtocol(String requestProtocol) {
        this.requestProtocol = requestProtocol;
    }

    @Column("request_method")
    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    @Column("request_user_agent")
    public String getRequestUserAgent() {
        return requestUserAgent;
    }

    public void setRequestUserAgent(String requestUserAgent) {
        this.requestUserAgent = requestUserAgent;
    }

    @Column("request_country")
    public String getRequestCountry() {
        return requestCountry;
    }

    public void setRequestCountry(String requestCountry) {
        this.requestCountry = requestCountry;
    }

    /**
     * Column request_ec_cust_id; the separate toplevel_ec_cust_id comes from toplevelECCustID.
     */
    @Column("request_ec_cust_id")
    public String getRequestECCustID() {
        return requestECCustID;
    }

    public void setRequestECCustID(String requestECCustID) {
        this.requestECCustID = requestECCustID;
    }

    @Column("request_throttled")
    public boolean isRequestThrottled() {
        return requestThrottled;
    }

    public void setRequestThrottled(boolean requestThrottled) {
        this.requestThrottled = requestThrottled;
    }

    @Column("request_trace_parent_flag")
    public boolean isRequestTraceParentFlag() {
        return requestTraceParentFlag;
    }

    public void setRequestTraceParentFlag(boolean requestTraceParentFlag) {
        this.requestTraceParentFlag = requestTraceParentFlag;
    }

    @Column("request_trace_call_graph_flag")
    public boolean isRequestTraceCallGraphFlag() {
        return requestTraceCallGraphFlag;
    }

    public void setRequestTraceCallGraphFlag(boolean requestTraceCallGraphFlag) {
        this.requestTraceCallGraphFlag = requestTraceCallGraphFlag;
    }

    /**
     * Int columns read 0 when never set, the same as a percent explicitly set to 0.
     */
    @Column("request_trace_call_graph_percent")
    public int getRequestTraceCallGraphPercent() {
        return requestTraceCallGraphPercent;
    }

    public void setRequestTraceCallGraphPercent(int requestTraceCallGraphPercent) {
        this.requestTraceCallGraphPercent = requestTraceCallGraphPercent;
    }

    @Column("request_trace_local_flag")
    public boolean isRequestTraceLocalFlag() {
        return requestTraceLocalFlag;
    }

    public void setRequestTraceLocalFlag(boolean requestTraceLocalFlag) {
        this.requestTraceLocalFlag = requestTraceLocalFlag;
    }

    @Column("request_trace_local_percent")
    public int getRequestTraceLocalPercent() {
        return requestTraceLocalPercent;
    }

    public void setRequestTraceLocalPercent(int requestTraceLocalPercent) {
        this.requestTraceLocalPercent = requestTraceLocalPercent;
    }

    @Column("client_info_service_name")
    public String getClientInfoServiceName() {
        return clientInfoServiceName;
    }

    public void setClientInfoServiceName(String clientInfoServiceName) {
        this.clientInfoServiceName = clientInfoServiceName;
    }

    @Column("client_info_host_name")
    public String getClientInfoHostName() {
        return clientInfoHostName;
    }

    public void setClientInfoHostName(String clientInfoHostName) {
        this.clientInfoHostName = clientInfoHostName;
    }

    @Column("client_info_server_ip")
    public String getClientInfoServerIP() {
        return clientInfoServerIP;
    }

    public void setClientInfoServerIP(String clientInfoServerIP) {
        this.clientInfoServerIP = clientInfoServerIP;
    }

    @Column("client_info_version")
    public String getClientInfoVersion() {
        return clientInfoVersion;
    }

    public void setClientInfoVersion(String clientInfoVersion) {
        this.clientInfoVersion = clientInfoVersion;
    }

    @Column("client_info_availability_zone")
    public String getClientInfoAvailabilityZone() {
        return clientInfoAvailabilityZone;
    }

    public void setClientInfoAvailabilityZone(String clientInfoAvailabilityZone) {
        this.clientInfoAvailabilityZone = clientInfoAvailabilityZone;
    }

    @Column("client_info_instance_id")
    public String getClientInfoInstanceID() {
        return clientInfoInstanceID;
    }

    public void setClientInfoInstanceID(String clientInfoInstanceID) {
        this.clientInfoInstanceID = clientInfoInstanceID;
    }

    /**
     * Same shape as the clientInfo group above, filled independently for the other side of the
     * call.
     */
    @Column("service_info_service_name")
    public String getServiceInfoServiceName() {
        return serviceInfoServiceName;
    }

    public void setServiceInfoServiceName(String serviceInfoServiceName) {
        this.serviceInfoServiceName = serviceInfoServiceName;
    }

    @Column("service_info_host_name")
    public String getServiceInfoHostName() {
        return serviceInfoHostName;
    }

    public void setServiceInfoHostName(String serviceInfoHostName) {
        this.serviceInfoHostName = serviceInfoHostName;
    }

    @Column("service_info_server_ip")
    public String getServiceInfoServerIP() {
        return serviceInfoServerIP;
    }

    public void setServiceInfoServerIP(String serviceInfoServerIP) {
        this.serviceInfoServerIP = serviceInfoServerIP;
    }

    @Column("service_info_version")
    public String getServiceInfoVersion() {
        return serviceInfoVersion;
    }

    public void setServiceInfoVersion(String serviceInfoVersion) {
        this.serviceInfoVersion = serviceInfoVersion;
    }

    @Column("service_info_availability_zone")
    public String getServiceInfoAvailabilityZone() {
        return serviceInfoAvailabilityZone;
    }

    public void setServiceInfoAvailabilityZone(String serviceInfoAvailabilityZone) {
        this.serviceInfoAvailabilityZone = serviceInfoAvailabilityZone;
    }

    @Column("service_info_instance_id")
    public String getServiceInfoInstanceID() {
        return serviceInfoInstanceID;
    }

    public void setServiceInfoInstanceID(String serviceInfoInstanceID) {
        this.serviceInfoInstanceID = serviceInfoInstanceID;
    }

    @Column("toplevel_client_ip")
    public String getToplevelClientIP() {
        return toplevelClientIP;
    }

    public void setToplevelClientIP(String toplevelClientIP) {
        this.toplevelClientIP = toplevelClientIP;
    }

    @Column("toplevel_user_agent")
    public String getToplevelUserAgent() {
        return toplevelUserAgent;
    }

    public void setToplevelUserAgent(String toplevelUserAgent) {
        this.toplevelUserAgent = toplevelUserAgent;
    }

    @Column("toplevel_referrer_url")
    public String getToplevelReferrerURL() {
        return toplevelReferrerURL;
    }

    public void setToplevelReferrerURL(String toplevelReferrerURL) {
        this.toplevelReferrerURL = toplevelReferrerURL;
    }

    @Column("toplevel_geo_region_code")
    public String getToplevelGeoRegionCode() {
        return toplevelGeoRegionCode;
    }

    public void setToplevelGeoRegionCode(String toplevelGeoRegionCode) {
        this.toplevelGeoRegionCode = toplevelGeoRegionCode;
    }

    @Column("toplevel_esn")
    public String getToplevelESN() {
        return toplevelESN;
    }

    public void setToplevelESN(String toplevelESN) {
        this.toplevelESN = toplevelESN;
    }

    @Column("toplevel_ec_cust_id")
    public String getToplevelECCustID() {
        return toplevelECCustID;
    }

    public void setToplevelECCustID(String toplevelECCustID) {
        this.toplevelECCustID = toplevelECCustID;
    }

    /**
     * Set by callers from the result of the request; zero stays if no setter is called.
     */
    @Column("results_status_code")
    public int getResultsStatusCode() {
        return resultsStatusCode;
    }

    public void setResultsStatusCode(int resultsStatusCode) {
        this.resultsStatusCode = resultsStatusCode;
    }

    @Column("results_exception")
    public String getResultsException() {
        return resultsException;
    }

    public void setResultsException(String resultsException) {
        this.resultsException = resultsException;
    }

    @Column("results_stacktrace")
    public String getResultsStacktrace() {
        return resultsStacktrace;
    }

    public void setResultsStacktrace(String resultsStacktrace) {
        this.resultsStacktrace = resultsStacktrace;
    }

    /**
     * Columns with the _ms suffix carry whatever long the setter received; no clock is read here.
     */
    @Column("perf_request_start_timestamp_ms")
    public long getPerfRequestStartTimestampMS() {
        return perfRequestStartTimestampMS;
    }

    public void setPerfRequestStartTimestampMS(long perfRequestStartTimestampMS) {
        this.perfRequestStartTimestampMS = perfRequestStartTimestampMS;
    }

    @Column("perf_roundtrip_latency_ms")
    public long getPerfRoundtripLatencyMS() {
        return perfRoundtripLatencyMS;
    }

    public void setPerfRoundtripLatencyMS(long perfRoundtripLatencyMS) {
        this.perfRoundtripLatencyMS = perfRoundtripLatencyMS;
    }

    @Column("perf_response_time_ms")
    public long getPerfResponseTimeMS() {
        return perfResponseTimeMS;
    }

    public void setPerfResponseTimeMS(long perfResponseTimeMS) {
        this.perfResponseTimeMS = perfResponseTimeMS;
    }

    /**
     * Columns with the _ns suffix likewise hold the stored long unchanged.
     */
    @Column("perf_service_out_serial_time_ns")
    public long getPerfServiceOutSerialTimeNS() {
        return perfServiceOutSerialTimeNS;
    }

    public void setPerfServiceOutSerialTimeNS(long perfServiceOutSerialTimeNS) {
        this.perfServiceOutSerialTimeNS = perfServiceOutSerialTimeNS;
    }

    @Column("perf_service_in_deserial_time_ns")
    public long getPerfServiceInDeserialTimeNS() {
        return perfServiceInDeserialTimeNS;
    }

    public void setPerfServiceInDeserialTimeNS(long perfServiceInDeserialTimeNS) {
        this.perfServiceInDeserialTimeNS = perfServiceInDeserialTimeNS;
    }

    /** Extra data, each entry kept under its key. */
    @Column("extra_data")
    public synchronized Map<String, Object> getExtraDataMap() {
        // Copies under the lock, so the caller gets a consistent snapshot even while setData runs,
        // and changes to the returned map never reach this trace.
        return new HashMap<String, Object>(extraDataMap);
    }

    public synchronized void setExtraDataMap(Map<String, Object> extraData) {
        // Clears and refills under one lock, so a concurrent getExtraDataMap sees either the old
        // contents or the new, never a mix; passing the map from getExtraDataMap is fine because
        // that map is a separate copy.
        extraDataMap.clear();
        // A null argument leaves the map empty, so setExtraDataMap(null) removes all extra data.
        if (extraData != null) {
            extraDataMap.putAll(extraData);
        }
    }

    public synchronized void setData(String key, Object value) {
        // A key already present has its value replaced; HashMap accepts a null key or value, and a
        // null value is stored as an entry rather than removing the key.
        extraDataMap.put(key, value);
    }
}
