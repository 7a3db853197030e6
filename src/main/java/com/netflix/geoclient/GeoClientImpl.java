/*
 * Resolves geographic data (country plus an attribute map) for a request given as an IP address,
 * an HTTP request, a built GeoRequest or a country. A lookup goes from get(GeoRequest) through the
 * HTTP-aware get, which honours force-country and force-IP inputs, to get(ip, settings), which
 * reuses the data already stored through CurrentGeoData or asks the pipeline, the SaaS DAO or the
 * native DAO with retries. A matching override from periodically refreshed maps then replaces the
 * country, and a GeoClientException falls back to a last-used or signup country. Every result is
 * remapped to its contract country, stored in CurrentGeoData and the request context, and written
 * to a cookie. The override maps and the contract-country map are shared state that is replaced as
 * whole references, never edited in place.
 */
package com.netflix.geoclient;

import com.google.common.collect.Maps;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;
import com.netflix.geoclient.dao.GeoClientDao;
import com.netflix.geoclient.dao.GeoClientDaoSaaSImpl;
import com.netflix.geoclient.dao.GeoClientDaoUdpImpl;
import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.geoclient.dao.GeoOverrideResponse;
import com.netflix.geoclient.dao.pipeline.PipelineProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;
import com.netflix.type.Visitor;
import com.netflix.util.concurrent.NFScheduledExecutorPool;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

/**
 * GeoClient Implementation.
 * <p/>
 * GeoClientImpl is a Singleton to ensure that you are always working with 
 * the same object. 
 * <p/>
 */
public class GeoClientImpl implements GeoClient {
	static final String PROP_KEY_US_TERRITORIES_AS_US_ENABLED = "netflix.geoclient.us_territories_as_us.enabled";
	
	private static final ILog LOGGER = LogManager.getLogger(GeoClientImpl.class);

	/**
	 * Number of extra native attempts used when the request settings give none; with the default
	 * 1, nativeGet tries the primary DAO up to twice.
	 */
	private static final FastProperty.IntProperty GENERAL_RETRY_CNT
			= new FastProperty.IntProperty("netflix.geoclient.retry_cnt", 1);

	/**
	 * For both force-country and force-IP, the query parameter is read first and the header only
	 * when the parameter is absent.
	 */
	private static final String HEADER_X_FORCE_COUNTRY = "X-Netflix-ForceCountry";
	private static final String PARAM_FORCE_COUNTRY = "forceCountry"; 
	private static final String HEADER_X_FORCEIP = "X-FORCEIP";
	private static final String PARAM_FORCEIP = "forceip"; 
	
	private static final String REST_CLIENT_NAME = "geoclient";
	/**
	 * Filled with the OverrideType name, so each override type gets its own counter.
	 */
	private static final String COUNTER_FMT_OVERRIDE_APPLIED = "geoip-client: override applied: %s"; 
	private static final String URL_OVERRIDES_FMT = "http://%s:%d/REST/v1/overrides";
	private static final String URL_COUNTRIES_FMT = "http://%s:%d/REST/v1/countries";

	/**
	 * Read once in the constructor, with a default of 90 seconds; later changes do not reschedule
	 * the refresher.
	 */
	private static final String PROP_OVERRIDES_REFRESH_INTERVAL = "netflix.geoclient.overrides.refresh_interval_in_secs";

	/**
	 * Map for country remapping, replaced as a whole on refresh
	 */
	private static volatile Map<ISOCountry, ISOCountry> s_cntyToContractCnty
			= new HashMap<ISOCountry, ISOCountry>();

	/**
	 * Fallback used only when the request settings leave force-country unset.
	 */
	private static final FastProperty.BooleanProperty PROP_FORCE_COUNTRY_ENABLED
			= new FastProperty.BooleanProperty("netflix.geoclient.force_country.enabled", true);
	/**
	 * Checked on every refresh run; when false, the run returns at once and the last loaded
	 * overrides stay in effect.
	 */
	private static final FastProperty.BooleanProperty PROP_OVERRIDES_ENABLED
			= new FastProperty.BooleanProperty("netflix.geoclient.overrides_enabled", true);
	
	/**
	 * When true, get(ip, settings) uses the SaaS DAO instead of the native one, unless the
	 * pipeline is enabled.
	 */
	private static final FastProperty.BooleanProperty SAAS_ENABLED
			= new FastProperty.BooleanProperty("netflix.geoclient.saas_enabled", false);

	private static final String TRACER_GET = "geoclient: get";
	public static final String COUNTER_NULL_RESPONSE = "geoclient: edgescape: null response";
	public static final String COUNTER_RETRIED = "geoclient: edgescape: retried";
	public static final String COUNTER_SASS_FALLBACK = "geoclient: using SaaS";
	public static final String COUNTER_ERROR = "geoclient: error: %d";
	public static final String COUNTER_SIGNUP_FALLBACK = "geoclient: fallback: signup";
	public static final String COUNTER_LAST_CTRY_FALLBACK = "geoclient: fallback: last country";
	public static final String COUNTER_FAILED = "geoclient: failed";

	/**
	 * Incremented in a finally block, so it counts every get(GeoRequest) call, including the ones
	 * that fail.
	 */
	private final AtomicLong _callsCnt = new AtomicLong();
	/**
	 * Counts only lookups that end in a rethrown exception, after every fallback country was
	 * missing.
	 */
	private final AtomicLong _errorsCnt = new AtomicLong();
	
	/**
	 * One inner map per OverrideType, keyed by override id. The constructor and each refresh fill
	 * every type, so the getPossible*Override methods can call get(type) without a null check.
	 */
	private volatile Map<OverrideType, Map<String, GeoOverride>> _overridesMap = Maps.newHashMap();
	/**
	 * Sorted, unmodifiable list from the last successful refresh, returned by getOverrides.
	 */
	private volatile List<GeoOverride> _overrides = Collections.emptyList();
	
	/**
	 * Read only when the pipeline is enabled, to obtain the pipeline executor; volatile so a value
	 * set on one thread is seen by lookup threads.
	 */
	private volatile GeoClientManager geoClientManager;
	
	/**
	 * Stays null if registration fails in the constructor; it is used only by callGeoService.
	 */
	private RestClient _restClient; 

	/**
	 * A single thread runs the overrides refresher, so refresh runs never overlap.
	 */
	private NFScheduledExecutorPool _scheduledOverridesCacheExecutor
					= new NFScheduledExecutorPool("GeoClient-OverridesRefresher",1);	

	/**
	 * Used in SaaS mode, when the primary DAO returns null, and as the optional fallback after the
	 * native retries fail.
	 */
	GeoClientDao _dasSaaS = GeoClientDaoSaaSImpl.getInstance();

	GeoClientDao _daoPrimary = GeoClientDaoUdpImpl.getInstance();

	/**
	 *  Initialization On Demand Holder idiom 
	 */
	private static final class ClientHolder {
		/**
		 * Built when the holder class is first initialised, i.e. on the first getInstance call.
		 * JVM class initialisation makes this a single, thread-safe construction, and that first
		 * call bears the cost of the initial overrides fetch.
		 */
		private static final GeoClient s_instance = new GeoClientImpl();
		
		/**
		 * Accessor static object holding the client singleton
		 * @return client singleton 
		 */
		static GeoClient getInstance(){
			return s_instance;
		}
	}

	/**
	 * Returns the one shared client; the constructor is private, so this is the only way to obtain
	 * it.
	 */
	public static GeoClient getInstance() {		
		return ClientHolder.getInstance();		
	}	
	
	/** 
	 * DI setter
	 * 
	 * @param geoClientManager manager to set
	 */
	public void setGeoClientManager(GeoClientManager geoClientManager){
		this.geoClientManager = geoClientManager;
	}

	/* Can't instantiate - private constructor */
	private GeoClientImpl() {
		// The DAOs are registered with the monitor registry here and unregistered in shutdown.
		Monitors.registerObject(_dasSaaS);
		Monitors.registerObject(_daoPrimary);
		
		if (SAAS_ENABLED.get()) {
			LOGGER.info("GeoClient: using EdgeSuite (Saas) mode");
		} else {
			//default
			LOGGER.info("GeoClient: using Edgescape (native) mode");
		}
		
		try {
			// A failure is only logged, so construction goes on with a null client.
			_restClient = RestClientFactory.registerRestClientUsingProperties(REST_CLIENT_NAME);
		} catch (NIWSClientException e) {
			LOGGER.error("Failed to create geo RestClient!!", e);
		}
		
		int refreshDelay = NetflixConfiguration.getConfigInstance().getInt(PROP_OVERRIDES_REFRESH_INTERVAL,90);
		
		// Prefills an empty map for every type, so override lookups work before the first refresh
		// and when discovery is absent.
		for (OverrideType type : OverrideType.values()) {
			_overridesMap.put(type, new HashMap<String, GeoOverride>());
		}
		
		// Overrides are loaded only when a discovery client exists. The first refresh runs
		// synchronously on the constructing thread so overrides apply from the first lookup. Later
		// refreshes run every refreshDelay seconds after the previous one ends.
		if (DiscoveryManager.getInstance().getDiscoveryClient() != null) {
			OverridesCacheRefreshThread refreshThread = new OverridesCacheRefreshThread();
			refreshThread.run();
			_scheduledOverridesCacheExecutor.scheduleWithFixedDelay(refreshThread,
					refreshDelay, refreshDelay, TimeUnit.SECONDS);
		}
	}

	/**
	 * On lookup failure falls back to the last country of use or the signup country,
	 * otherwise rethrows
	 */
	@Override
	public GeoData get(GeoRequest geoRequest) throws GeoClientException {
		GeoData response = null;
		// Decides at the end whether the request context is updated; only HTTP-originated requests
		// touch it.
		boolean setCurrentRequestContextCandidate = geoRequest.getHttpRequest() != null;
		// Computed before the lookup so fallback data still carries the forced IP when
		// force-country is enabled.
		String lookupIPAddress = isForceCountryEnabled(geoRequest.getSettings())
				? checkForceIp(geoRequest.getHttpRequest(), geoRequest.getIPAddress()) : geoRequest.getIPAddress();
	
		try {	
				response = internalGet(geoRequest);
		
				// Overrides are checked only after a successful lookup; the first match in
				// OverrideType declaration order wins.
				GeoOverride override = getPossibleOverride(geoRequest);
				if (override != null) {
					// The new data starts from the default data of the forced country and keeps
					// the looked-up IP address and country next to the forced status and reason.
					response = new OverridenGeoData(get(override.getForcedCountry()), 
													response.getAttributeMap().get("ipaddress"),
													 response.getCountry(),
													 override.getForcedCountryStatus(), 
													 override.getReason());
					
					// ASN and region code from the override replace the looked-up values only when
					// they are non-empty.
					if (override.getAsn() != null && override.getAsn().length() > 0) {
						response.getAttributeMap().put("asnum", override.getAsn());
					}
					
					if (override.getRegionCode() != null && override.getRegionCode().length() > 0) {
						response.getAttributeMap().put("region_code", override.getRegionCode());
					}
				}
		} catch (GeoClientException t) {
			// Fallback order is the request's last country of use, the current top-level cookie,
			// the cookie found on the HTTP request, and then the signup country.
			ISOCountry fallbackCountry = findLastCountryFallback(geoRequest);
			if (fallbackCountry != null) {
				DynamicCounter.increment(COUNTER_LAST_CTRY_FALLBACK);
				response =  OverridenGeoData.createFallback(fallbackCountry,  
														    lookupIPAddress);
				
			} else if ((fallbackCountry = geoRequest.getSignupCountry()) != null) {
				DynamicCounter.increment(COUNTER_SIGNUP_FALLBACK);
				response =  OverridenGeoData.createFallback(fallbackCountry, 
														    lookupIPAddress);
			} else {
				_errorsCnt.incrementAndGet();
				DynamicCounter.increment(COUNTER_FAILED);
				// Rethrown only when no fallback country exists, after counting the failure.
				throw t;
			}
		}
		finally {
			_callsCnt.incrementAndGet();
		}

		// Runs on fallback data too, so contract-country remapping and logging context apply to
		// every returned result.
		applyPostFilter(response);

		// The country cookie is written only when the caller supplied an HTTP response.
		if (geoRequest.getHttpResponse() != null && response != null) {
			TopLevelRequestCookieManager.getInstance().createCookie(response.getCountry(), geoRequest.getHttpResponse());
		}
		
		// Stored so a later get(ip, settings) for the same IP can reuse this result instead of
		// doing a new lookup.
		CurrentGeoData.set(response);
		if (setCurrentRequestContextCandidate)
			setCurrentRequestContext(response);

		return response;
	}

	/**
	 * Performs actual get (without country overrides)
	 */
	private GeoData internalGet(GeoRequest geoRequest) throws GeoClientException {
		// Routes to the HTTP-aware get when an HTTP request is present, so force parameters and
		// headers are honoured; otherwise it goes straight to the IP lookup.
		GeoData geoData;

		HttpServletRequest httpRequest = geoRequest.getHttpRequest();
		if (httpRequest != null) {
			geoData = get(httpRequest, geoRequest.getIPAddress(), geoRequest.getSettings());
		} else {
			geoData = get(geoRequest.getIPAddress(), geoRequest.getSettings());
		}
		return geoData;
	}

	/**
	 * Gets Geographical Data based on the given HTTP Servlet Request
	 */
	@Override
	public GeoData get(HttpServletRequest request) throws GeoClientException {
		// Wraps the servlet request into a GeoRequest so it gets overrides, fallbacks and
		// post-filtering.
		return get(newBuilder(request).build());
	}
	
	/**
	 * Gets Geographical Data based on the given IP Address
	 */
	@Override
	public GeoData get(String ipAddress) throws GeoClientException {
		return get(newBuilder(ipAddress).build());
	}
	/**
	 * Creates a new GeoRequest builder for building GeoRequest.
	 * GeoRequest builder aids this client to take parameters 
	 * and create geo data
	 *
	 * @param request HTTP Request that client can use to locate Geo Data
	 * @return new builder that client can use to build geo request
	 */
	private static GeoRequest.Builder newBuilder(HttpServletRequest request) {
		return GeoRequest.Builder.newBuilder(request);
	}
	
	/**
	 * Creates a new GeoRequest builder for building GeoRequest. 
	 * GeoRequest builder aids this client to take parameters 
	 * and create geo data
	 *
	 * @param ipAddr IP address of a subscriber
	 * @return new builder that client can use to build geo request
	 */
	public static GeoRequest.Builder newBuilder(String ipAddr) {
		return GeoRequest.Builder.newBuilder(ipAddr);
	}
	/**
	 * 
	 * @param ipAddress subscriber IP Address
	 * @throws GeoClientException 
	 */
	protected GeoData get(String ipAddress, GeoRequest.Settings settings) throws GeoClientException {
		// Stopped in finally, so failed lookups are timed as well.
		Stopwatch tracer = DynamicTimer.start(TRACER_GET);
		
		try {
			
			// Reused only when it is not fallback data and its "ipaddress" attribute equals the
			// requested address; a null address never reuses.
			GeoData response = CurrentGeoData.get();
			if (response != null && !response.isFallback()) {
				if (ipAddress != null && ipAddress.equals(response.getAttributeMap().get("ipaddress"))) {
					return response;
				} 
			} 
			
			// The pipeline takes precedence over everything else; SaaS is used next when native
			// mode is disabled; otherwise the native DAO is used with retries.
			if (PipelineProperties.get().pipelineIsEnabled()) {				
				response = geoClientManager.getPipelineExecutor().requestGeoData(ipAddress);
			} else if (isNativeModeDisabled(settings)) {
				response = _dasSaaS.get(ipAddress);
			} else {
				response = nativeGet(ipAddress, settings); 
			}
			
			return response;	
			
		} finally {
			tracer.stop();	
		}
	}
	
	/**
	 * Gets Geographical Data based on the given HTTP Servlet Request
	 * (honours force country and force IP parameters or headers when enabled)
	 *  
	 * @param request
	 * @return Geographical Data
	 * @throws GeoClientException
	 */
	protected GeoData get(HttpServletRequest request, String ipAddress, GeoRequest.Settings settings) 
		throws GeoClientException {
		
		String ipStr = ipAddress; 
		
		if (isForceCountryEnabled(settings)) {

			//Force country from parameter, then header
			String forceCountry = request.getParameter(PARAM_FORCE_COUNTRY);
			if (forceCountry == null) {
				forceCountry = request.getHeader(HEADER_X_FORCE_COUNTRY);
			}
			
			// Only two-character values are accepted. For example, forceCountry=CA returns the
			// default data for that country with no IP lookup, and force-IP is then ignored.
			if (forceCountry != null && forceCountry.length() == 2) {
				return get(NFCountry.findInstance(forceCountry));
			}
			
			ipStr = checkForceIp(request, ipStr);
		}
		
		return get(ipStr, settings);
	}
	
	private String checkForceIp(HttpServletRequest request, String ipStr) {
		if (request != null) {
			String forcedIp = request.getParameter(PARAM_FORCEIP);
			if (forcedIp == null) {
				forcedIp = request.getHeader(HEADER_X_FORCEIP);
			}
			
			if (forcedIp != null && forcedIp.indexOf('.') > 0) {
				// ip must at least contain a . or it cannot be a valid ip 
				ipStr = forcedIp;
			}
		}
		return ipStr;
	}

	/**
	 * "real_country" is present only when applyPostFilter remapped the country. A lookup failure
	 * for it is logged and does not fail the request.
	 */
	private void setCurrentRequestContext(GeoData data) {
		RequestContext currentContext = CurrentRequestContext.get();
		currentContext.setCountry(data.getCountry());
		Map<String, String> attrMap = data.getAttributeMap();
		
		if (attrMap != null) {
			String realCountry = attrMap.get("real_country");
			
			if (realCountry != null) {
				try {
					NFCountry realNFCountry = NFCountry.findInstance(realCountry);
					currentContext.setHonestToGodCountry(realNFCountry);
				} catch(Exception e) {
					LOGGER.warn("Unable to set honest to God country!", e);
				}
			}
		}
		
		// these may be null
		currentContext.setTimezone(data.getTimezone());
		currentContext.setGMTOffset(data.getGMTOffset());	
	}
	
	/**
	 * Returns the first non-null of the request's last country of use, the current top-level
	 * cookie's country, and the cookie on the HTTP request.
	 */
	private ISOCountry findLastCountryFallback(GeoRequest geoRequest) {
		ISOCountry lastCountryOfUse = geoRequest.getLastCountryOfUse();
		if (lastCountryOfUse != null) {
			return lastCountryOfUse;
		}
        
        if (CurrentTopLevelRequestCookie.get() != null) {
            return CurrentTopLevelRequestCookie.get().getCountry();
        }
		
		return findLastCountryFallback(geoRequest.getHttpRequest());
	}
	
	private ISOCountry findLastCountryFallback(HttpServletRequest request) {
		// Requests built from an IP address alone have no cookie to consult.
		if (request == null) {
			return null;
		}
	
        TopLevelRequestCookie cookie = TopLevelRequestCookieManager.getInstance().findCookie(request);
		if (cookie != null) {
			return cookie.getCountry();
		}
		
		return null;
	}
	
	@Override
	public GeoOverride getPossibleIpOverride(String ipAddress) {
		// Lookups read whichever map the latest refresh published; before any refresh they find
		// nothing.
		return _overridesMap.get(OverrideType.IP).get(ipAddress);		
	}

	@Override
	public GeoOverride getPossibleEsnOverride(String esn, boolean isPreLoginEsn) {
		// Pre-login and post-login ESNs are kept in separate maps, so the same ESN can have
		// different overrides.
		return _overridesMap.get(isPreLoginEsn ? OverrideType.P_ESN : OverrideType.ESN).get(esn);		
	}
	
	@Override
	public GeoOverride getPossibleAccountIdOverride(String accountId) {
		return _overridesMap.get(OverrideType.ACCT_ID).get(accountId);
	}
	
	/**
	 * Tries the types in enum declaration order and bumps a per-type counter for the first match
	 * only.
	 */
	private GeoOverride getPossibleOverride(GeoRequest request) {
		for (OverrideType type : OverrideType.values()) {
			GeoOverride override = getPossibleOverride(type, request);
			if (override != null) {
				DynamicCounter.increment(String.format(COUNTER_FMT_OVERRIDE_APPLIED, type.toString()));
				return override;
			}
		}
		
		return null;
	}
	
	private GeoOverride getPossibleOverride(OverrideType type, GeoRequest request) {
		switch (type) {	
		case IP:
			if (request.getIPAddress() == null) {
				return null;
			}
			// Applies force-IP the same way as the lookup, so an IP override keyed on the forced
			// address matches.
			return getPossibleIpOverride(isForceCountryEnabled(request.getSettings())
					? checkForceIp(request.getHttpRequest(), request.getIPAddress()) : request.getIPAddress());		
		case ESN:
			String esn = request.getEsn();
			return esn !=null ? getPossibleEsnOverride(esn, false) : null;			
		case ACCT_ID:
			Visitor visitor = request.getVisitor();
			// Account overrides are keyed by the string form of the visitor id.
			return visitor != null ? getPossibleAccountIdOverride(visitor.getId().toString()) : null;							
		case P_ESN:
			esn = request.getEsn();
			return esn !=null ? getPossibleEsnOverride(esn, true) : null;			
		}
		return null;
	}
	
	/**
	 * Trace with retryCnt 1: the first pass leaves 0, a failure continues; the second pass leaves
	 * -1, and a failure then falls back or throws. A null primary result goes straight to SaaS
	 * without using a retry. A negative count skips the loop and returns null.
	 */
	private GeoData nativeGet(String ipAddress, GeoRequest.Settings settings) throws GeoClientException {
		int retryCnt = getRetryCnt(settings);

		GeoData response = null;
		
		while (response == null && retryCnt-- >= 0) {
			try {
				response = _daoPrimary.get(ipAddress, settings);

				if (response == null) {
					// never returns NULL, but it could.
					DynamicCounter.increment(COUNTER_NULL_RESPONSE);
					response = _dasSaaS.get(ipAddress);
				} 
			} catch (GeoClientException e) {
				if (retryCnt >= 0) {
					DynamicCounter.increment(COUNTER_RETRIED);

					continue;
				}

				// SaaS is used after the last attempt only when the settings explicitly enable it;
				// null means no fallback.
				if (isFallbackToSaaSEnabled(settings)) {
					DynamicCounter.increment(COUNTER_SASS_FALLBACK);
					return _dasSaaS.get(ipAddress);
				}

				// Counts the error per error code before rethrowing it.
				DynamicCounter.increment(String.format(COUNTER_ERROR, e.getErrorCode()));
				throw e;
			}
		}

		return response;
	}

	/**
	 * Remaps the country to its contract country and sets the logging context
	 */
	private void applyPostFilter(GeoData response) {

		// The country object is left as is; only the attributes change. For a mapping X to Y,
		// "real_country" becomes X's id and "country_code" becomes Y's id.
		ISOCountry remappedCountry = s_cntyToContractCnty.get(response.getCountry());
		
		if (remappedCountry != null) {
			response.getAttributeMap().put("real_country", response.getCountry().getId());
			response.getAttributeMap().put("country_code", remappedCountry.getId());
		}
		
		// A failure while setting the logging context is logged and never affects the returned
		// data.
		try {
			LoggingAspect.setLoggingContext("clientUTCOffset", response.getGMTOffset());
			LoggingAspect.setCountry(response.getCountry().getId());
		}
		catch(Throwable t) {
			LOGGER.warn("Error setting logging aspect", t);
		}
	}

	private boolean isNativeModeDisabled(GeoRequest.Settings requestSettings) {
		// Only an explicit false in the settings disables native mode; null leaves the choice to
		// the SaaS property.
		return Boolean.FALSE == requestSettings.isNativeModeEnabled() || SAAS_ENABLED.get();
	}

	/**
	 * A per-request retry count takes precedence over the property.
	 */
	private int getRetryCnt(GeoRequest.Settings requestSettings) {
		Integer retryCnt = requestSettings.getNumOfRetries();
		if (retryCnt != null) {
			return retryCnt;
		}

		return GENERAL_RETRY_CNT.get();
	}

	private boolean isFallbackToSaaSEnabled(GeoRequest.Settings requestSettings) {
		return Boolean.TRUE == requestSettings.isFallbackToSaaSEnabled();
	}

	private boolean isForceCountryEnabled(GeoRequest.Settings requestSettings) {
		// An explicit per-request value wins; null defers to the property.
		Boolean isEnabled = requestSettings.isForceCountryEnabled();
		if (isEnabled != null) {
			return isEnabled;
		}

		return PROP_FORCE_COUNTRY_ENABLED.get();
	}

	/**
	 * Gets Geographical Data based on default CountryData for the given country
	 *  
	 * @param country the country to get data for
	 * @return Geographical Data
	 */
	@Override
	public GeoData get(ISOCountry country) {
		// Returns default data without any lookup; it does not apply overrides, fallbacks or
		// post-filtering.
		return DefaultGeoData.getInstance().getDefaultData(country);
	}

	/**
	 * Shutdown.
	 */
	@Override
	public void shutdown() {				
		// A failure in any step is logged and skips the steps after it.
		try {
			_daoPrimary.shutdown();
			_dasSaaS.shutdown();
			_scheduledOverridesCacheExecutor.shutdown();
			Monitors.unregisterObject(_dasSaaS);
			Monitors.unregisterObject(_daoPrimary);
		} catch (Throwable t){
			LOGGER.error("Problems encountered during shutdown",t);
		}			
	}
	
	enum ResourceType {
		OVERRIDES,
		COUNTRIES;
	}
	
	/**
	 * Sends one request to the first UP instance of the discovered "geo" application and does not
	 * try other instances. It returns null when the application is absent or no instance is UP.
	 * Client and URI exceptions reach the caller.
	 */
	IClientResponse callGeoService(ResourceType type) throws NIWSClientException, URISyntaxException {
		IClientResponse response = null;
		
		Application app = DiscoveryManager.getInstance().getDiscoveryClient().getApplication("geo");

		NFMultivaluedMap<String,String> headers = new NFMultivaluedMap<String,String>();
		// Asks for a JSON body and names the payload converter the rest client uses to decode it.
		headers.add("Accept", "application/json");
		headers.add("x-netflix-niws-payloadconverter", "com.netflix.niws.XStreamPayloadConverter");
							
		if (app != null) {
			for (InstanceInfo info: app.getInstances()) {				
				if (info.getStatus() == InstanceInfo.InstanceStatus.UP) {					
					response =  _restClient.get(
								new URI(
									String.format(
											type == ResourceType.OVERRIDES ? URL_OVERRIDES_FMT : URL_COUNTRIES_FMT, 
													info.getHostName(), info.getPort())),
										headers);
					break;
				}
			}				
		}
		return response;
	}

	public List<GeoOverride> getOverrides() {
		return _overrides;
	}

	@Monitor(name="callsCnt", type = DataSourceType.COUNTER)
	public long getCnt(){
		return _callsCnt.get();
	}

	@Monitor(name="errorsCnt", type = DataSourceType.COUNTER)
	public long getErrorCnt(){
		return _errorsCnt.get();
	}

	/**
	 * Replaces the static reference in one step, so readers see either the old map or the new one;
	 * the map passed in is stored as is, without a copy.
	 */
	void updateCntyToContractCntyMap(Map<ISOCountry, ISOCountry> refreshedMap) {
		s_cntyToContractCnty = refreshedMap;
	}
	
	private class OverridesCacheRefreshThread implements Runnable {

		@Override
		public void run() {
			if (!PROP_OVERRIDES_ENABLED.get()) {
				return;
			}
			
			IClientResponse response = null;
			try {
				// A null response here means no UP geo node was found.
				response = callGeoService(ResourceType.OVERRIDES);
								
				if (response != null) {
					GeoOverrideResponse overrides = response.getEntity(GeoOverrideResponse.class);
					
					if (overrides != null && overrides.getOverrides() != null) {
						updateOverridesCache(overrides);
					}
				} else {
					LOGGER.error("Overrides cache refresh failed - couldn't find any healthy geo nodes to talk to");
				}			
			}  catch (Throwable t) {
				// Any failure is logged, and the override maps from the previous run stay in
				// effect.
				LOGGER.error("Overrides cache refresh failed", t);
				return;
			} finally {
				// Resources are released in finally, whether decoding succeeds or fails.
				if (response != null) {
					response.releaseResources();
				}
			}
		}
		
		/**
		 * Builds a full set of maps off to the side and publishes it with a single assignment, so
		 * lookups never see a half-filled map.
		 */
		private void updateOverridesCache(GeoOverrideResponse overrides) {
			Map<OverrideType, Map<String, GeoOverride>> newMap = 
							new HashMap<OverrideType, Map<String, GeoOverride>>();		

			for (OverrideType type : OverrideType.values()) {
				newMap.put(type, new HashMap<String, GeoOverride>());
			}
			
			List<GeoOverride> overridesList = overrides.getOverrides();
			// Sorts the list received from the response in place; with duplicate ids within a
			// type, the later one in sorted order overwrites the earlier.
			Collections.sort(overridesList);
			// Published before the map is rebuilt, so getOverrides can briefly show newer data
			// than the lookups use.
			_overrides = Collections.unmodifiableList(overridesList);
			
			for (GeoOverride override : _overrides) {
				try {
					OverrideType type = OverrideType.toType(override.getType());
					// Overrides with an unknown type or that fail isValid are logged and skipped;
					// any exception is limited to that one entry.
					if (type != null && override.isValid()) {
						Map<String, GeoOverride> idToCountryMap = newMap.get(type);
						if (idToCountryMap != null) {
							idToCountryMap.put(override.getId(), override);	
						}						
					} else {
						LOGGER.warn("Invalid override registered: " + override.getId());
					}
				} catch (Throwable t) {
					LOGGER.warn("Invalid country override: " + t.getMessage());	
				}
			}
			
			// The volatile write publishes the finished map to lookup threads.
			_overridesMap = newMap;
		}	
	}
}
