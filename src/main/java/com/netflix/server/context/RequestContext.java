/*
 * Carries per-request values (request id, caller app, device, countries, IP, timezone, locales,
 * free-form extra fields) and named sub-contexts from one service hop to the next. An incoming
 * context header is kept as a raw key=value string joined by '&'. It is parsed into fields only on
 * the first getter or setter call, through parseExternalRep. Every setter parses first and then
 * drops the cached string, so externalize rebuilds it from the fields with makeExternalRep.
 * Sub-contexts live in ContextHolder objects keyed by name and are converted through
 * ContextSerializationHelper; bidirectional ones can also be updated from response headers.
 * Getters and setters lock the instance, either directly or through the method they delegate to.
 */
package com.netflix.server.context;

import com.netflix.type.DeviceType;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;
import com.netflix.type.TypeManager;
import com.netflix.type.VCountry;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;

/**
 * This class is simply a map used to store various extendable values related
 * to the current request. The interface of this class intentionally parallels
 * {@code java.util.Map} but has been simplified for our use case.
 */
public final class RequestContext {

    /**
     * Null when the logging binding could not be loaded; the static block catches Throwable so
     * that a missing binding does not fail class initialization.
     */
    private static LogWrapper log;

    static {
        try {
            // If the logging bindings can't be loaded, log stays null.
            log = new LogWrapper(LoggerFactory.getLogger(RequestContext.class));
        } catch (Throwable t) {
            log = null;
        }
    }

    // Keys used in the external representation.
    private static final String REQUEST_ID = "reqId";
    private static final String APP_NAME = "appName";
    private static final String APP_VERSION = "appVersion";
    private static final String STACK = "appStack";
    private static final String DEVICE_TYPE = "devType";
    private static final String DEVICE_ID = "devId";
    /**
     * DEVICE_COUNTRY carries the legacy numeric VCountry id and DEVICE_ISO_COUNTRY the ISO id;
     * both are written, and parsing prefers the ISO one.
     */
    private static final String DEVICE_COUNTRY = "devCountry";
    private static final String DEVICE_ISO_COUNTRY = "isoCountry";
    private static final String SIGNUP_COUNTRY = "signCountry";
    private static final String REGISTRATION_COUNTRY = "regCountry";
    private static final String DEVICE_IP = "deviceIp";
    private static final String DEVICE_IP_ADDRESS_FAMILY = "deviceIpAddrFamily";
    private static final String REAL_COUNTRY = "realCountry";
    private static final String GMT_OFFSET = "gmtOffset";
    private static final String TZ_NAME = "tz";
    private static final String CHROME_LOCALELIST = "chromeLocaleList";
    private static final String CONTENT_LOCALELIST = "contentLocaleList";

    /**
     * Either spelling is checked in turn; the presence of any one of them is enough.
     */
    public static final String[] HEADERS_INDICATING_REQUEST_PROXIED_BY_ZUUL =
            {"x-netflix-from-zuul", "X-Netflix-From-Zuul"};

    /**
     * Prefix added to extra-field keys in the external string so they cannot collide with the
     * fixed keys above, none of which start with it; parsing strips it again, so put("abc", "1")
     * is written under the key X-abc.
     */
    private static final String EXTRA_PREFIX = "X-";

    static final String ADDN_CONTEXTS_HEADER_NAME_PREFIX = "X-Netflix.request.sub.context.";
    static final String ADDN_CONTEXTS_NAMES_HEADER = "X-Netflix.request.sub.context.names";

    /**
     * Header whose value is the serialized form this class parses; when it is absent the context
     * is top-level.
     */
    public static final String HTTP_CONTEXT_HEADER = "X-Netflix.request.context";

    public static final String X_NETFLIX_REQUEST_TOPLEVEL_UUID = "X-Netflix.request.toplevel.uuid";

    public static final String X_NETFLIX_REQUEST_UUID = "X-Netflix.request.uuid";

    public static final String UUID_PARAM_NAME = "uuid";

    public static final String NIWS_CALLER_APP_ID_HEADER = "X-Netflix.client.appid";

    public enum IpAddrFamily {
        IPv4,
        IPv6,
        UNKNOWN,
        ERROR_DETECTING_IP_ADDR_FAMILY
    }

    /**
     * Holds the incoming header value until the first change, and afterwards a cache of
     * makeExternalRep that afterChange clears.
     */
    private String externalRep;
    /**
     * Set on the first parse attempt and never reset, so the incoming string is parsed at most
     * once, even when that parse fails.
     */
    private boolean parsed;
    /**
     * True only when no incoming serialized string was supplied.
     */
    private final boolean isToplevel;
    /**
     * Set only by the request constructor, so it stays false for contexts built from a String.
     */
    private boolean isToplevelIgnoringProxies;

    private String reqId = null;
    private String appName = null;
    private String appVersion = null;
    private String stack = null;
    private DeviceType deviceType = null;
    private String deviceId = null;
    private ISOCountry deviceCountry = null;
    private ISOCountry realCountry = null;
    private ISOCountry signupCountry = null;
    private ISOCountry registrationCountry = null;
    private String deviceIp = null;
    private Integer gmtOffset = null;
    private String tz = null;
    private String localeList = null;
    private String contentLocaleList = null;
    /**
     * Defaults to UNKNOWN, so makeExternalRep writes the family unless it has been set to null.
     */
    private IpAddrFamily deviceIpAddrFamily = IpAddrFamily.UNKNOWN;

    private final Map<String, String> extraFields = new HashMap<String, String>();
    private final Map<String, ContextHolder> contexts = new HashMap<String, ContextHolder>();
    /**
     * locale and contentLocale cache the first entry of their lists and are reset by the matching
     * list setters.
     */
    private String locale = null;
    private String contentLocale = null;

    /**
     * Package-private constructor for a fresh top-level context with no request id.
     */
    RequestContext() {
        this((String) null);
    }

    /**
     * Create a new request context, intializes the context of the current request
     * from the headers, query strings and the existing request context if any.
     */
    public RequestContext(HttpServletRequest request, boolean ignoreIncomingRequestContext) {
        // getHeader must be static because it runs inside the this(...) call, before the instance
        // exists; a null string (header ignored or missing) makes the context top-level.
        this(ignoreIncomingRequestContext ? null : getHeader(request, HTTP_CONTEXT_HEADER));
        if (!isToplevel) {
            boolean found = false;

            for (String headerName : HEADERS_INDICATING_REQUEST_PROXIED_BY_ZUUL) {
                String header = getHeader(request, headerName);
                if (null != header) {
                    found = true;
                    break;
                }
            }
            // Proxy marker headers matter only for downstream requests; the top-level branch sets
            // this flag to true unconditionally.
            isToplevelIgnoringProxies = found;

            // The caller app id header overrides the app name.
            String niwsAppIdHeaderVal = getHeader(request, NIWS_CALLER_APP_ID_HEADER);
            if (null != niwsAppIdHeaderVal) {
                // setAppName parses the incoming string first through beforeChange, so the
                // serialized appName cannot later overwrite this header value.
                setAppName(niwsAppIdHeaderVal);
            }
        } else {
            //Set UUID in RequestContext
            reqId = getTopLevelRequestUUID(request);
            if (reqId == null) {
                reqId = getRequestParameter(request, UUID_PARAM_NAME);
                if (reqId == null) {
                    reqId = UUIDGenerator.generateId();
                }
            }

            isToplevelIgnoringProxies = true;
        }

        // Sub-contexts are read from the request in both branches, even when the incoming context
        // header is ignored.
        contexts.putAll(ContextSerializationHelper.readAdditionalContexts(request));
    }

    public RequestContext(HttpServletRequest request) {
        this(request, false);
    }

    /**
     * Prefers the top-level uuid header and falls back to the plain request uuid header; returns
     * null when neither is present.
     */
    private String getTopLevelRequestUUID(HttpServletRequest request) {
        String header = getHeader(request, X_NETFLIX_REQUEST_TOPLEVEL_UUID);
        if (null == header) {
            header = getHeader(request, X_NETFLIX_REQUEST_UUID);
        }

        return header;
    }

    /**
     * Only a null string marks the context top-level; an empty string counts as incoming and
     * parses to no values, because its single token has no '='.
     */
    RequestContext(String externalRep) {
        this.externalRep = externalRep;
        parsed = false;
        isToplevel = (null == externalRep);
    }

    /**
     * Returns only the first value when a header repeats. A null request or a null enumeration
     * (which the servlet API allows when the container refuses header access) both yield null.
     */
    private static String getHeader(HttpServletRequest request, String name) {
        if (request == null) {
            return null;
        }
        Enumeration e = request.getHeaders(name);
        if (e != null && e.hasMoreElements()) {
            return String.class.cast(e.nextElement());
        }
        return null;
    }

    private static String getRequestParameter(HttpServletRequest request, String name) {
        if (request == null) {
            return null;
        }

        final String paramValue = request.getParameter(name);
        // An empty query value is treated as absent, so the caller falls through to the next id
        // source.
        if (paramValue == null || paramValue.isEmpty()) {
            return null;
        }
        return paramValue;
    }


    public boolean isToplevel() {
        return isToplevel(false);
    }

    /**
     * Returns whether the current request originates from a device or not.
     *
     * @param ignoreNetflixProxies if this is {@code true} and zuul filter has
     * proxied a request then this will return {@code true}.
     */
    public boolean isToplevel(boolean ignoreNetflixProxies) {
        // For example, a downstream request carrying a proxy marker header gives false without
        // ignoring proxies and true when they are ignored.
        if (ignoreNetflixProxies) {
            return isToplevelIgnoringProxies;
        } else {
            return isToplevel;
        }
    }

    /**
     * Getters parse the pending incoming string before reading the field, so a field is never read
     * before its serialized value is loaded.
     */
    public synchronized String getRequestId() {
        parseExternalRep();
        return reqId;
    }

    public synchronized void setRequestId(String id) {
        // beforeChange parses first so the pending string cannot later overwrite the new value;
        // afterChange then clears the cached string for externalize.
        beforeChange();
        reqId = id;
        afterChange();
    }

    public synchronized String getAppName() {
        parseExternalRep();
        return appName;
    }

    public synchronized void setAppName(String appName) {
        beforeChange();
        this.appName = appName;
        afterChange();
    }

    public synchronized String getAppVersion() {
        parseExternalRep();
        return appVersion;
    }

    public synchronized void setAppVersion(String appVersion) {
        beforeChange();
        this.appVersion = appVersion;
        afterChange();
    }

    public synchronized String getStack() {
        parseExternalRep();
        return stack;
    }

    public synchronized void setStack(String stack) {
        beforeChange();
        this.stack = stack;
        afterChange();
    }

    public synchronized DeviceType getDeviceType() {
        parseExternalRep();
        return deviceType;
    }

    public synchronized void setDeviceType(DeviceType deviceType) {
        beforeChange();
        this.deviceType = deviceType;
        afterChange();
    }

    public synchronized String getDeviceId() {
        parseExternalRep();
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        beforeChange();
        this.deviceId = deviceId;
        afterChange();
    }

    public synchronized ISOCountry getCountry() {
        parseExternalRep();
        return deviceCountry;
    }

    public synchronized String getDeviceIp() {
        parseExternalRep();
        return deviceIp;
    }

    public synchronized void setCountry(ISOCountry newCountry) {
        beforeChange();
        this.deviceCountry = newCountry;
        afterChange();
    }

    public synchronized void setDeviceIp(String ip) {
        beforeChange();
        this.deviceIp = ip;
        afterChange();
    }

    /**
     * @return realCountry if it exists, otherwise this will return deviceCountry.
     */
    public synchronized ISOCountry getHonestToGodCountry() {
        parseExternalRep();
        // When no real country is set, this falls back to the device country, so it returns null
        // only when both are null.
        return (realCountry == null ? deviceCountry : realCountry);
    }

    public synchronized void setHonestToGodCountry(ISOCountry newCountry) {
        beforeChange();
        this.realCountry = newCountry;
        afterChange();
    }

    @Deprecated
    public VCountry getDeviceCountry() {
        // Delegates to getCountry, so the lock and the lazy parse still apply although this method
        // is not synchronized itself.
        ISOCountry c = getCountry();
        if (c == null) {
            return null;
        } else if (NFCountry.US.equals(c)) {
            return VCountry.USA;
        } else if (NFCountry.CA.equals(c)) {
            return VCountry.CAN;
        } else if (NFCountry.GB.equals(c)) {
            return VCountry.GBR;
        }
        // Other countries have no VCountry value.
        return null;
    }

    public synchronized ISOCountry getSignupCountry() {
        parseExternalRep();
        return signupCountry;
    }

    public synchronized ISOCountry getRegistrationCountry() {
        parseExternalRep();
        return registrationCountry;
    }

    @Deprecated
    public void setDeviceCountry(VCountry newCountry) {
        if (newCountry == null) {
            setCountry(null);
        } else {
            // Converts the legacy value to an ISO country via NFCountry.findInstance; null clears
            // the device country.
            setCountry(NFCountry.findInstance(newCountry));
        }
    }

    public synchronized void setSignupCountry(ISOCountry signupCountry) {
        beforeChange();
        this.signupCountry = signupCountry;
        afterChange();
    }

    public synchronized void setRegistrationCountry(ISOCountry registrationCountry) {
        beforeChange();
        this.registrationCountry = registrationCountry;
        afterChange();
    }

    public synchronized Integer getGMTOffset() {
        parseExternalRep();
        return gmtOffset;
    }

    /**
     * Stored boxed, so getGMTOffset returns null until a value is set or parsed.
     */
    public synchronized void setGMTOffset(int offsetMillis) {
        beforeChange();
        this.gmtOffset = offsetMillis;
        afterChange();
    }

    public synchronized String getTimezone() {
        parseExternalRep();
        return tz;
    }

    public synchronized void setTimezone(String tz) {
        beforeChange();
        this.tz = tz;
        afterChange();
    }

    public synchronized String getLocaleList() {
        parseExternalRep();
        return localeList;
    }

    public synchronized void setLocaleList(String localeList) {
        beforeChange();
        this.localeList = localeList;
        afterChange();

        // Clears the cached first locale so that getLocale recomputes it from the new list.
        this.locale = null;
    }

    public synchronized String getLocale() {
        if (locale == null) {
            // The result is cached; for example, "en-US,fr-FR" gives "en-US". A null or empty list
            // leaves the cache null, so the next call computes it again.
            locale = getFirstLocale(getLocaleList());
        }
        return locale;
    }

    public void setLocale(String locale) {
        // Replaces the whole list with the single value given.
        setLocaleList(locale);
    }

    @Deprecated
    public synchronized String getChromeLocaleList() {
        return getLocaleList();
    }

    @Deprecated
    public synchronized void setChromeLocaleList(String chromeLocaleList) {
        setLocaleList(chromeLocaleList);
    }

    @Deprecated
    public synchronized String getContentLocaleList() {
        parseExternalRep();
        return contentLocaleList;
    }

    @Deprecated
    public synchronized void setContentLocaleList(String contentLocaleList) {
        beforeChange();
        this.contentLocaleList = contentLocaleList;
        afterChange();

        this.contentLocale = null;
    }

    @Deprecated
    public synchronized String getChromeLocale() {
        return getLocale();
    }

    @Deprecated
    public void setChromeLocale(String chromeLocale) {
        setLocale(chromeLocale);
    }

    @Deprecated
    public synchronized String getContentLocale() {
        if (contentLocale == null) {
            // Same caching as getLocale, but for the content locale list.
            contentLocale = getFirstLocale(getContentLocaleList());
        }
        return contentLocale;
    }

    @Deprecated
    public void setContentLocale(String contentLocale) {
        setContentLocaleList(contentLocale);
    }

    public synchronized void setDeviceIpAddrFamily(IpAddrFamily deviceIpAddrFamily) {
        beforeChange();
        this.deviceIpAddrFamily = deviceIpAddrFamily;
        afterChange();
    }

    public synchronized IpAddrFamily getDeviceIpAddrFamily() {
        parseExternalRep();
        return deviceIpAddrFamily;
    }

    /**
     * Splits on commas and takes the first piece: an empty list returns null, while a list with a
     * leading comma such as ",fr" returns an empty string.
     */
    private String getFirstLocale(String localeList) {
        if (localeList == null || localeList.length() == 0) {
            return null;
        }
        return localeList.split(",")[0];
    }

    public synchronized String get(String attr) {
        parseExternalRep();
        // Returns null both for a missing key and for a key mapped to null.
        return extraFields.get(attr);
    }

    public synchronized void put(String attr, String value) {
        beforeChange();
        extraFields.put(attr, value);
        afterChange();
    }

    public synchronized String remove(String attr) {
        beforeChange();
        // Returns the removed value, or null when the key was absent; the cached string is cleared
        // even if nothing was removed.
        String previousValue = extraFields.remove(attr);
        afterChange();
        return previousValue;
    }

    public synchronized <T> void addContext(String contextName, T context, ContextSerializer<T> serializer) {
        // Blank names such as "  " are rejected along with null arguments.
        if (null == contextName || contextName.trim().isEmpty() || null == context || null == serializer) {
            throw new IllegalArgumentException("None of the arguments can be null.");
        }

        final ContextHolder<T> newCtxHolder = new ContextHolder<T>(context, contextName, serializer);

        _addContext(contextName, newCtxHolder);
    }

    public synchronized void addContext(String contextName, String context) {
        if (null == contextName || contextName.trim().isEmpty() || null == context) {
            throw new IllegalArgumentException("None of the arguments can be null.");
        }

        // Plain strings are wrapped with StringSerializer.INSTANCE.
        _addContext(contextName, new ContextHolder<String>(context, contextName, StringSerializer.INSTANCE));
    }

    public synchronized boolean removeContext(String contextName) {
        if (null == contextName || contextName.trim().isEmpty()) {
            throw new IllegalArgumentException("Context name can not be null or empty.");
        }

        // True only if a holder was stored under this name.
        return null != contexts.remove(contextName);
    }

    public synchronized <T> T getContext(String contextName) throws ContextSerializationException {
        // Passes a null serializer to the two-argument form.
        return getContext(contextName, null);
    }

    public synchronized <T> T getContext(String contextName, ContextSerializer<T> serializer) throws ContextSerializationException {
        final ContextHolder<T> contextHolder = contexts.get(contextName);
        if (null == contextHolder) {
            return null;
        }

        // A missing name returns null above; a stored holder is deserialized in the Inbound
        // direction.
        return ContextSerializationHelper.deserialize(contextHolder, serializer,
                DirectionAwareContextSerializer.Direction.Inbound);
    }

    public synchronized Map<String, String> getSerializedContexts() throws ContextSerializationException {
        return ContextSerializationHelper.getSerializedHeaders(this);
    }

    public synchronized Map<String, String> getModifiedBidirectionalContexts() throws ContextSerializationException {
        return ContextSerializationHelper.getModifiedBidirectionalCtxSerializedHeaders(this);
    }

    public synchronized void consumeBidirectionalContextsFromResponse(Map<String, String> responseHeaders) throws ContextSerializationException {
        // A null or empty header map leaves the contexts unchanged.
        if (null == responseHeaders || responseHeaders.isEmpty()) {
            return;
        }

        final Map<String, ContextHolder> bidirectionalCtx = ContextSerializationHelper.readBidirectionalContexts(responseHeaders);

        for (Map.Entry<String, ContextHolder> entry : bidirectionalCtx.entrySet()) {

            @SuppressWarnings("rawtypes")
            final ContextHolder value = entry.getValue();

            // Because the holder is marked after _addContext, it ends up marked even when
            // _addContext found it equal to the stored one. In the merge case the map keeps the
            // existing holder, which _addContext has already marked.
            _addContext(entry.getKey(), value);
            // Contexts read from a response count as updated externally.
            value.markAsUpdatedExternally();
        }
    }

    /**
     * Package-level access to a stored holder without deserializing it.
     */
    ContextHolder getContextHolder(String contextName) {
        return contexts.get(contextName);
    }

    @SuppressWarnings("unchecked")
    private <T> void _addContext(String contextName,
                                 final ContextHolder<T> newCtxHolder) {
        // The new holder replaces the old one in the map, even when both are equal, unless a
        // changed mergeable context is merged into the old holder below, which is then kept.
        final ContextHolder existingCtxHolder = contexts.put(contextName, newCtxHolder);

        // Holders that are not bidirectional, and names not seen before, simply replace whatever
        // was stored, with no change tracking.
        if (newCtxHolder.isBiDirectional() && null != existingCtxHolder) {
            
            // The cheap check comes first: identical raw forms skip deserializing, and the new
            // holder stays in the map unmarked.
            if (existingCtxHolder.hasRawSerializedForm() && newCtxHolder.hasRawSerializedForm()) {
                if (existingCtxHolder.getRawSerializedForm().equals(newCtxHolder.getRawSerializedForm())) {
                    // Same serialized form, nothing changed.
                    return;
                }
            }

            try {
                // Deserialize both so that their contexts can be compared.
                ContextSerializationHelper.deserialize(newCtxHolder, null,
                        DirectionAwareContextSerializer.Direction.Inbound);
                ContextSerializationHelper.deserialize(existingCtxHolder, null,
                        DirectionAwareContextSerializer.Direction.Inbound);
            } catch (ContextSerializationException e) {
                // On failure the new holder stays stored and is marked, so it is treated as
                // changed.
                log.error(String.format("Failed to de-serialize new/existing bi-directional context %s. This will" +
                        " overwrite the existing bi-directional context and assume update.", contextName), e);

                // We weren't able to de-serialized the new context, mark it for update.
                newCtxHolder.markAsUpdatedExternally();

                return;
            }

            final T newCtx = newCtxHolder.getContext();

            // Contexts of different classes are left unmarked.
            if (existingCtxHolder.getContext().getClass().equals(newCtx.getClass())) {

                if (existingCtxHolder.getContext().equals(newCtx)) {
                    // Equal contexts, no update.

                } else {
                    // The context changed: merge it into the existing one if possible and mark the update.
                    if (MergeableContext.class.isAssignableFrom(newCtx.getClass())) {
                        ((MergeableContext) existingCtxHolder.getContext()).merge((MergeableContext) newCtx);
                        // This second put undoes the replacement made at the start, so the merged
                        // existing holder, not the new one, stays under the name and carries the
                        // mark.
                        contexts.put(contextName, existingCtxHolder);
                        existingCtxHolder.markAsUpdatedExternally();
                    } else {
                        // A changed context that cannot be merged keeps the new holder in the map,
                        // and that holder gets the mark.
                        newCtxHolder.markAsUpdatedExternally();
                    }
                }
            }
        }
    }

    /**
     * Parsing before any write loads the pending serialized values first; without it, a later lazy
     * parse would overwrite the field just written.
     */
    private void beforeChange() {
        if (!isToplevel) {

        }
        parseExternalRep();
    }

    /**
     * Drops the cached string so externalize rebuilds it from the fields; parsed is already true,
     * so the fields remain the source of truth.
     */
    private void afterChange() {
        externalRep = null;
    }

    public synchronized String externalize() {
        // Builds the string only when the cache is empty, so repeated calls without changes return
        // the same string. An incoming string that was never changed is returned exactly as
        // received.
        if (externalRep == null) {
            externalRep = makeExternalRep();
        }

        return externalRep;
    }

    /**
     * Returns a view backed by the map, not a copy, so later adds and removes show through it.
     */
    Collection<ContextHolder> getContextHolders() {
        return contexts.values();
    }

    private String makeExternalRep() {
        StringBuilder sb = new StringBuilder();
        // Fixed fields come in a fixed order; the ISO device country is written before the legacy
        // devCountry, which parsing relies on to prefer the ISO value.
        Utils.encodeValue(sb, REQUEST_ID, reqId);
        Utils.encodeValue(sb, APP_NAME, appName);
        Utils.encodeValue(sb, APP_VERSION, appVersion);
        Utils.encodeValue(sb, STACK, stack);
        if (deviceType != null)
            Utils.encodeValue(sb, DEVICE_TYPE, deviceType.getId());
        Utils.encodeValue(sb, DEVICE_ID, deviceId);
        if (deviceCountry != null) {
            Utils.encodeValue(sb, DEVICE_ISO_COUNTRY, deviceCountry.getId());
        }
        if (realCountry != null)
            Utils.encodeValue(sb, REAL_COUNTRY, realCountry.getId());
        if (signupCountry != null)
            Utils.encodeValue(sb, SIGNUP_COUNTRY, signupCountry.getId());
        if (registrationCountry != null)
            Utils.encodeValue(sb, REGISTRATION_COUNTRY, registrationCountry.getId());

        if (deviceIp != null) {
            Utils.encodeValue(sb, DEVICE_IP, deviceIp);
        }

        // Also write the legacy VCountry id of the device country.
        VCountry oldDeviceCountry = getDeviceCountry();
        if (oldDeviceCountry != null) {
            Utils.encodeValue(sb, DEVICE_COUNTRY, oldDeviceCountry.getId());
        }

        Utils.encodeValue(sb, GMT_OFFSET, gmtOffset);
        Utils.encodeValue(sb, TZ_NAME, tz);
        Utils.encodeValue(sb, CHROME_LOCALELIST, localeList);
        Utils.encodeValue(sb, CONTENT_LOCALELIST, contentLocaleList);

        if (deviceIpAddrFamily != null) {
            Utils.encodeValue(sb, DEVICE_IP_ADDRESS_FAMILY, deviceIpAddrFamily.toString());
        }

        // HashMap iteration order is unspecified, so extra fields may appear in any order.
        for (Map.Entry<String, String> e : extraFields.entrySet()) {
            Utils.encodeValue(sb, EXTRA_PREFIX + e.getKey(), e.getValue());
        }
        return sb.toString();
    }

    private void parseExternalRep() {
        if (parsed) {
            return;
        } else if (externalRep == null) {
            // Nothing to parse; values set before are kept.
            parsed = true;
        } else {
            try {
                // Set before parsing so that re-entrant calls don't parse again.
                parsed = true;
                boolean foundIsoCountry = false;
                // Tokens that do not split into exactly two parts on '=' are skipped, for example
                // "reqId" on its own or "a=b=c". For plain text,
                // "appName=web&gmtOffset=3600000&X-abc=1" sets appName to web, gmtOffset to
                // 3600000 and the extra field abc to 1.
                for (String x : externalRep.split("&")) {
                    String[] p = x.split("=");
                    if (p.length == 2) {

                        String key = Utils.decode(p[0]);
                        String value = Utils.decode(p[1]);

                        // The prefix test comes first, so any key starting with X- is stored as an
                        // extra field, never as a fixed one.
                        if (key.startsWith(EXTRA_PREFIX)) {
                            extraFields.put(key.substring(EXTRA_PREFIX.length()), value);
                        } else if (APP_NAME.equals(key)) {
                            appName = value;
                        } else if (REQUEST_ID.equals(key)) {
                            reqId = value;
                        } else if (APP_VERSION.equals(key)) {
                            appVersion = value;
                        } else if (STACK.equals(key)) {
                            stack = value;
                        } else if (DEVICE_TYPE.equals(key)) {
                            // Integer.valueOf throws on non-numeric text, which ends the parse
                            // through the catch below.
                            deviceType = TypeManager.findObject(DeviceType.class, Integer.valueOf(value));
                        } else if (DEVICE_ID.equals(key)) {
                            deviceId = value;
                        } else if (DEVICE_ISO_COUNTRY.equals(key)) {
                            deviceCountry = NFCountry.findInstance(value);
                            foundIsoCountry = true;
                        } else if (REAL_COUNTRY.equals(key)) {
                            realCountry = NFCountry.findInstance(value);
                        } else if (SIGNUP_COUNTRY.equals(key)) {
                            signupCountry = NFCountry.findInstance(value);
                        } else if (REGISTRATION_COUNTRY.equals(key)) {
                            registrationCountry = NFCountry.findInstance(value);
                        } else if (DEVICE_COUNTRY.equals(key)) {
                            // If we have already seen the iso version ignore
                            // the other version.
                            if (!foundIsoCountry) {
                                // makeExternalRep writes isoCountry first, so this is normally
                                // skipped; if the legacy key comes first, a later isoCountry
                                // overwrites the value set here.
                                deviceCountry = NFCountry.findInstance(Integer.parseInt(value));
                            }
                        } else if (DEVICE_IP.equals(key)) {
                            deviceIp = value;
                        } else if (GMT_OFFSET.equals(key)) {
                            gmtOffset = Integer.valueOf(value);
                        } else if (TZ_NAME.equals(key)) {
                            tz = value;
                        } else if (CHROME_LOCALELIST.equals(key)) {
                            localeList = value;
                        } else if (CONTENT_LOCALELIST.equals(key)) {
                            contentLocaleList = value;
                        } else if (DEVICE_IP_ADDRESS_FAMILY.equals(key)) {
                            // IpAddrFamily.valueOf needs the exact constant name, such as "IPv6";
                            // anything else throws and ends the parse.
                            deviceIpAddrFamily = IpAddrFamily.valueOf(value);
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed values are dropped; the rest of the parse is skipped.
            }
        }
    }

    @Override
    public String toString() {
        // externalize may build and cache the string as a side effect.
        return "{RequestContext: " + externalize() + "}";
    }
}
