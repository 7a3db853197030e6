/*
 * Builds the per-request RequestContext and copies its fields into the logging context.
 * initRequestContext creates the context from the current servlet request and stores it in
 * CurrentRequestContext. For a top-level context it then fills in app name and version, geo-IP
 * location, device IP and address family, a fallback country and the locale list. A context that
 * counts as top-level only when proxies are ignored gets just app name and version.
 * setUpLoggingContext reads the stored context back, so it has to run after that setup; the fast
 * properties below are read through get() at each use.
 */
package com.netflix.server.base;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ibm.icu.util.NFHttpAdapter;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.CurrentGeoData;
import com.netflix.geoclient.GeoClient;
import com.netflix.geoclient.GeoClientManager;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoRequest;
import com.netflix.geoclient.commands.GeoLookupCommand;
import com.netflix.geoclient.commands.GeoLookupResult;
import com.netflix.geoclient.utils.InetAddressUtils;
import com.netflix.geoclient.utils.RequestUtils;
import com.netflix.i18n.NFLocale;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.server.base.logging.ContextualLoggingHelper;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultRequestContextManager implements
		RequestContextManager {

	private static final boolean HTTP_ACCEPT_LOCALE_ENABLED_DEFAULT = true;

	static final String GEO_IP_ENABLE_PROP_NAME = "netflix.server.base.geo_ip.enable";

	static final String ACCEPT_REQUEST_CONTEXT_PROP_NAME = "netflix.server.base.accept.request.context";

	private final static ILog LOGGER = LogManager
			.getLogger(RequestContextManager.class);

	private static final String ACCEPT_LANGUAGE = "Accept-Language";


	/**
	 * Defaults to true; when false, deviceAcceptableLocales returns an empty list and the locale
	 * list is matched from the country alone.
	 */
	private static final FastProperty.BooleanProperty HTTP_ACCEPT_LOCALE_ENABLED = new FastProperty.BooleanProperty(
			"netflix.server.base.http_accept_locale.enable", HTTP_ACCEPT_LOCALE_ENABLED_DEFAULT);

	/**
	 * Defaults to false and is checked in two places: the constructor fetches the geo client
	 * manager eagerly only when it is on, and initLocation skips the whole lookup when it is off.
	 */
	private static final FastProperty.BooleanProperty GEO_IP_ENABLED = new FastProperty.BooleanProperty(GEO_IP_ENABLE_PROP_NAME, false);

	public static final String ALWAYS_RECORD_AMI_PROP_NAME = "netflix.server.base.always.record.ami";
	
	/**
	 * AMI is written to the logging context when this is true or when the environment is test; see
	 * shouldRecordAMI.
	 */
	public static final FastProperty.BooleanProperty ALWAYS_RECORD_AMI = new FastProperty.BooleanProperty(
			ALWAYS_RECORD_AMI_PROP_NAME, false);

	/**
	 * Written under the "ami" logging key, and reads "UNKNOWN" when EC2_AMI_ID is unset.
	 */
	public static final FastProperty.StringProperty AMI_INFO = new FastProperty.StringProperty(
			"EC2_AMI_ID", "UNKNOWN");

	/** Property name: if the geo-ip library fails to determine the country, this property value is used in its stead */
	private static final FastProperty.StringProperty GEO_IP_FALLBACK_COUNTRY = new FastProperty.StringProperty("netflix.server.base.geo_ip.fallback.country", null);

	/**
	 * When true, the lookup runs through GeoLookupCommand with the manager's policy and also
	 * publishes the result to CurrentGeoData; otherwise geoClient.get is called directly.
	 */
	private static final FastProperty.BooleanProperty GEO_IP_USE_DEPENDENCY_COMMAND = new FastProperty.BooleanProperty("netflix.server.base.geo_ip.use-dependency-command", false);
	
    private static final String IPV4_COUNTER = "NFFilter:" + RequestContext.IpAddrFamily.IPv4.toString() + "_request";
    private static final String IPV6_COUNTER = "NFFilter:" + RequestContext.IpAddrFamily.IPv6.toString() + "_request";
	private static final String UNKNOWN_IP_ADDR_FAMILY_COUNTER = "NFFilter:unknown_IP_addr_family_request";
	private static final String ERROR_DETECTING_IP_ADDR_FAMILY_COUNTER = "NFFilter:error_detecting_IP_addr_family_request";
	private static final String LOGGING_CONTEXT_SETUP_ERROR = "NFFilter:loggingContext_setup_error";
	
	// Geo client injection
	private Provider<GeoClientManager> geoClientManagerProvider;
	/**
	 * Stays null until it is fetched at construction (geo-ip on) or lazily on the first lookup in
	 * initLocation.
	 */
	private GeoClientManager geoClientManager;
	
	/**
	 * Creates a new DefaultRequestContextManager instance using
	 * the default {@link Provider} that returns {@link GeoClientManager#getInstance()}.
	 */
	@Deprecated
	public DefaultRequestContextManager() {
		// Each get() call goes back to the GeoClientManager singleton.
		this(new Provider<GeoClientManager>() {
			@Override
			public GeoClientManager get() {
				return GeoClientManager.getInstance();
			}
		});
	}

	/**
	 * Creates a new DefaultRequestContextManager instance with
	 * extra {@link Inject} annotation on
	 * ctor.
	 */
	@Inject
	public DefaultRequestContextManager(
			Provider<GeoClientManager> geoClientManagerProvider) {

		// The provider is kept even when geo-ip is off, so initLocation can build the manager
		// later if the property is switched on.
		this.geoClientManagerProvider = geoClientManagerProvider;

		if (GEO_IP_ENABLED.get()) {
			geoClientManager = geoClientManagerProvider.get();
		}
	}
	@Override
	public void initRequestContext()
	{
		// The negated flag is handed to RequestContext, so with the default of true the
		// constructor receives false.
		boolean acceptRequestContext = NetflixConfiguration.getConfigInstance().getBoolean(ACCEPT_REQUEST_CONTEXT_PROP_NAME, true);
		Tracer tracer = Tracer.startNanoTracer("RequestContextManager:init");
		RequestContext ctxt = new RequestContext(CurrentRequest.get(), !acceptRequestContext);
		// Stored before any fields are filled in, because setUpLoggingContext finds the context
		// only through CurrentRequestContext.get().
		CurrentRequestContext.set(ctxt);
		if (ctxt.isToplevel()) {
			initTopLevelContext(ctxt);
		} else if (ctxt.isToplevel(true)) {
			initTopLevelIgnoringProxiesContext(ctxt);
		}
		// Runs for every context, non-top-level ones included, and after initialization so that
		// the logged fields reflect the values set above.
		setUpLoggingContext();
		tracer.stopAndLogTracer();
	}

	/**
	 * Each logging key is set only when its source value is non-null, and a null context does
	 * nothing. Any Throwable is counted and logged, so a failure here never reaches the request.
	 */
	public void setUpLoggingContext() {
		RequestContext requestContext = CurrentRequestContext.get();
		try {
			if (requestContext != null) {
				String requestId = requestContext.getRequestId();
				if (requestId != null) {
					LoggingAspect.setLoggingContext("requestId", requestId);
				}

				ISOCountry currentRequestCountry = requestContext.getCountry();
				if (currentRequestCountry != null) {
					LoggingAspect.setCountry(currentRequestCountry.getId());
				}
				String remoteAddr = requestContext.getDeviceIp();
				if (remoteAddr != null) {
					LoggingAspect.setLoggingContext("clientIP", remoteAddr);
				}

				RequestContext.IpAddrFamily clientIpAddrFamily = requestContext
						.getDeviceIpAddrFamily();
				if (clientIpAddrFamily != null) {
					LoggingAspect.setLoggingContext("clientIPAddrFamily",
							clientIpAddrFamily.toString());
					switch (clientIpAddrFamily) {
					case IPv4:
						Counter.increment(IPV4_COUNTER);
						break;
					case IPv6:
						Counter.increment(IPV6_COUNTER);
						break;
					case ERROR_DETECTING_IP_ADDR_FAMILY:
						Counter.increment(ERROR_DETECTING_IP_ADDR_FAMILY_COUNTER);
						
						break;
					case UNKNOWN:
						Counter.increment(UNKNOWN_IP_ADDR_FAMILY_COUNTER);
						break;
					}
				}
				else
				{
					// A null family is counted under the same counter as UNKNOWN.
					Counter.increment(UNKNOWN_IP_ADDR_FAMILY_COUNTER);	
				}

				Integer gmtOffset = requestContext.getGMTOffset();
				if (gmtOffset != null) {
					LoggingAspect.setLoggingContext("clientUTCOffset", gmtOffset);
				}
				// Region and stack come from configuration, not from the request, so they are the
				// same on every request of this instance.
				String region = NetflixConfiguration.getRegion();
				if (region != null) {
					LoggingAspect.setLoggingContext("region", region);
				}
				String stack = NetflixConfiguration.getStack();
				if (stack != null) {
					LoggingAspect.setLoggingContext("stack", stack);
				}
				if (shouldRecordAMI()) {
					addAmiToLoggingContext();
				}
				if (ContextualLoggingHelper.isContextualLoggingEnabled()) {
					ContextualLoggingHelper.enableContextualLoggingLocally();
				}
				
			}
		} catch (Throwable t) {
			Counter.increment(LOGGING_CONTEXT_SETUP_ERROR);
			LOGGER.warn("Error setting logging aspect", t);
		}

	}

	private void addAmiToLoggingContext() {
		LoggingAspect.setLoggingContext("ami", AMI_INFO.get());
	}

	private boolean shouldRecordAMI() {
		if (ALWAYS_RECORD_AMI.get()) {
			return true;
		}
		return NetflixConfiguration.getEnvironmentEnum() == NetflixConfiguration.EnvironmentEnum.test;
	}

	/**
	 * Initialize top-level context information
	 */
	protected void initTopLevelContext(RequestContext ctxt) {
		// Order matters: location must run before the fallback check because it sets the country,
		// and locales are computed from whichever country results.
		initTopLevelIgnoringProxiesContext(ctxt);
		initDeviceInfo(ctxt);
		initLocation(ctxt);
		// For example, with geo-ip off, initLocation sets the country to null and the fallback
		// property, if set, is parsed here. A code that findInstance rejects only logs a warning
		// and leaves the country null.
		if (ctxt.getCountry() == null) {
			String fallbackCountry = GEO_IP_FALLBACK_COUNTRY.get();
			if (fallbackCountry != null) {
				NFCountry country = null;

				try {
					country = NFCountry.findInstance(fallbackCountry);
				} catch (Exception e) { // exception may occur if fallbackCountry
										// is illegal value
					LOGGER.warn("Illegal ISOCountry obtained as a fallback: Country:"
							+ fallbackCountry);
				}
				if (country != null) {
					ctxt.setCountry(country);
				}
			}
		}
		initLocales(ctxt, ctxt.getCountry());
	}

	private void initTopLevelIgnoringProxiesContext(RequestContext ctxt) {
		InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
		ctxt.setAppName(info.getAppName());
		ctxt.setAppVersion(info.getVersion());
	}

	/**
	 * Returns early when there is no current request, and then neither country nor IP is touched.
	 */
	protected void initLocation(RequestContext ctxt) {
		HttpServletRequest request = CurrentRequest.get();

		if (request == null) {
			return;
		}

		ISOCountry country = null;
		String regionCode = null;

		// Every geo step sits inside one try. On an exception, country and regionCode keep
		// whatever values were assigned before the failure.
		if (GEO_IP_ENABLED.get()) {
			try {
				if (null == geoClientManager) {  // lazy init
					if (null == geoClientManagerProvider) {
					    geoClientManager = GeoClientManager.getInstance();
					} else {
					    geoClientManager = geoClientManagerProvider.get();
					}
				}
				GeoClient geoClient = geoClientManager.getClient();
				GeoData geoData = null;

				if (GEO_IP_USE_DEPENDENCY_COMMAND.get()) {
				    GeoRequest geoRequest = GeoRequest.Builder.newBuilder(request).build();
                    GeoLookupResult geoResult = new GeoLookupCommand(geoRequest, geoClientManager.getPolicy(), geoClient).execute();
                    geoData = geoResult.getGeoData();
                    CurrentGeoData.set(geoData);
                    country = geoData.getCountry();
                    regionCode = geoData.getAttributeMap().get("region_code");
				} else {
				    if (geoClient == null) {
				        // The error is logged only when the increment returns 1, so repeated
				        // failures only bump the counter.
				        if (Counter.increment("Geo-IP client library not initialized") == 1) {
				            LOGGER.error("Geo-IP client library not initialized");
				        }
				    } else {
				        geoData = geoClient.get(request);
				        country = geoData.getCountry();
				        regionCode = geoData.getAttributeMap().get("region_code");
				    }
				}
				
				// Timezone and GMT offset are set only when a lookup produced data; the
				// null-client path leaves them unset.
				if (null != geoData) {
                    ctxt.setTimezone(geoData.getTimezone());
                    ctxt.setGMTOffset(geoData.getGMTOffset());
				}
			} catch (Exception e) {
				if (Counter.increment("Geo-IP error") == 1) {
					LOGGER.error("Unable to get Geo-IP data", e);
				}
			}
		}

		// Set unconditionally, so with geo-ip off or failing it is explicitly null, which is what
		// triggers the fallback in initTopLevelContext.
		ctxt.setCountry(country);

		if (null != regionCode) {
			ctxt.put("region_code", regionCode);
		}

		// The device IP is resolved even when geo-ip is disabled.
		try {
			String remoteAddr = RequestUtils.getRemoteAddr(request);
			ctxt.setDeviceIp(remoteAddr);

            if (remoteAddr != null) {
                try {
                    // Any address that isIPv6Address rejects is recorded as IPv4.
                    ctxt.setDeviceIpAddrFamily(InetAddressUtils.isIPv6Address(remoteAddr) ?
                            RequestContext.IpAddrFamily.IPv6 : RequestContext.IpAddrFamily.IPv4);
                } catch (Throwable t) {
                    // The error family is marked and then rethrown, so the outer catch still
                    // counts "Client-IP error"; the device IP set above stays in place.
                    ctxt.setDeviceIpAddrFamily(RequestContext.IpAddrFamily.ERROR_DETECTING_IP_ADDR_FAMILY);
                    throw t;
                }
            }
		} catch (Throwable t) {
			if (Counter.increment("Client-IP error") == 1) {
				LOGGER.error("Unable to get client (device) IP", t);
			}
		}
	}

	/**
	 * Initialize locales information
	 * 
	 */
	protected void initLocales(RequestContext ctxt, ISOCountry country) {
		List<NFLocale> acceptable = deviceAcceptableLocales();
		ctxt.setLocaleList(getMatchingLocaleList(acceptable, country,
				1));
	}

	/**
	 * Joins the matching locale ids with commas and no spaces, so ids x and y give "x,y" and no
	 * match gives "". A null country passes a null id to the matcher.
	 */
	private String getMatchingLocaleList(List<NFLocale> acceptableLocales,
			ISOCountry country, int type) {
		List<NFLocale> matching = NFLocale.getMatchingLocaleList(
				acceptableLocales, null, country == null ? null : country
						.getId(), type);
		StringBuilder sb = new StringBuilder();
		for (NFLocale l : matching) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(l.getId());
		}
		return sb.toString();
	}

	protected List<NFLocale> deviceAcceptableLocales() {
		if(HTTP_ACCEPT_LOCALE_ENABLED.get()) {
			// The raw header is passed through, and it may be null when the request has no
			// Accept-Language.
			return NFHttpAdapter.convertHttpAcceptLanguages(CurrentRequest.getHeader(ACCEPT_LANGUAGE));
		}
		else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Hook for initializing device information; does nothing by default.
	 */
	protected void initDeviceInfo(RequestContext ctxt) {
	}
}
