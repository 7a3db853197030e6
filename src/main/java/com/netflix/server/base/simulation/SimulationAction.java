package com.netflix.server.base.simulation;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.NetflixConfigurationListener;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.base.NFFilter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.event.ConfigurationEvent;

/**
 * class that provides functionality to fail HTTP requests for testing purposes
 * 
 */
public class SimulationAction {
	/**
	 * Returned by shouldSimulateResponse whenever a rule must not fire.
	 */
	static private final boolean DONT_SIMULATE = false;

	/**
	 * mechanism to monitor properties that specify fault injection information. The
	 * property VALUES must have the following format:
	 * requestUriRegEx,responseCodeOrMilliSecondDelay
	 * 
	 * the property NAME must start with the simulation property prefix and
	 * contain one of the Type suffixes, for example:
	 * {appId}.netflix.server.base.simulation.uri.response.code.0 = /foo,403 <br>
	 * {appId}.netflix.server.base.simulation.uri.response.code.1 = /bar,404 <br>
	 * 
	 * The share of matching requests to simulate is read from the property named
	 * like the simulation property with ".percent" inserted before the optional
	 * numeric index suffix, e.g.
	 * {appId}.netflix.server.base.simulation.uri.response.code.percent.0 = 60
	 * {appId}.netflix.server.base.simulation.uri.response.code.percent.1 = 40
	 * 
	 * Without such a percent property no simulation is applied.
	 * 
	 * Simulation for specified uris (FIRST MATCHED) is done for percentage of the
	 * requests as specified by the ".percent" property.
	 *
	 */
	static class ConfigListener implements NetflixConfigurationListener {
		private static enum EventType {
			ADD_OR_SET, CLEAR
		};

		@Override
		public void addProperty(Object source, String name, Object value, boolean beforeUpdate) {
			// Nothing to do on the before event
			if (!beforeUpdate) {
				handlePropertyEvent(name, EventType.ADD_OR_SET);
			}
		}

		/**
		 * A whole-configuration clear is ignored, so tracked entries stay in the map.
		 */
		@Override
		public void clear(Object source, boolean beforeUpdate) {
		}

		@Override
		public void clearProperty(Object source, String name, Object value, boolean beforeUpdate) {
			// Nothing to do on the before event
			if (!beforeUpdate) {
				handlePropertyEvent(name, EventType.CLEAR);
			}
		}

		@Override
		public void configSourceLoaded(Object source) {
		}

		@Override
		public void configurationChanged(ConfigurationEvent event) {
		}

		/**
		 * Only names under the simulation prefix are tracked. Each add or set replaces the entry
		 * with a fresh property whose default is null, and a clear drops it.
		 */
		private void handlePropertyEvent(String name, EventType eventType) {
			if (name.startsWith(SIMULATION_PROP_PREFIX)) {
				switch (eventType) {
				case ADD_OR_SET:
					propertyMap.put(name, new FastProperty.StringProperty(name, null));
					break;
				case CLEAR:
					propertyMap.remove(name);
					break;
				}
			}
		}

		@Override
		public void setProperty(Object source, String name, Object value, boolean beforeUpdate) {
			// Nothing to do on the before event
			if (!beforeUpdate) {
				handlePropertyEvent(name, EventType.ADD_OR_SET);
			}
		}
	};

	/**
	 * what type of action is to be simulated.
	 *
	 */
	public static enum Type {
		/**
		 * Declaration order matters. The key comparator sorts by it first, so every response-code
		 * rule is tried before any delay rule. getSimulationActionType also returns the first
		 * suffix that a key contains.
		 */
		RESPONSE_CODE(".uri.response.code"), ADDITIONAL_DELAY(".uri.response.additional.delay.millis"),
		NORMAL_RESPONSE("some.unkown.suffix");

		private String propSuffix;
		private String headerValue;

		Type(String propSuffix) {
			this.propSuffix = propSuffix;
			// For example, RESPONSE_CODE sends "NFFILTER_SIMULATION_RESPONSE_CODE".
			this.headerValue = "NFFILTER_SIMULATION_" + name();
		}

		public String getPropSuffix() {
			return propSuffix;
		}

		public String getHttpHeaderValue() {
			return headerValue;
		}
	};

	/**
	 * The static block below registers this instance with MonitorRegistry. It already exists by
	 * then, because static initializers run in textual order.
	 */
	final static private SimulationAction singletonInstance = new SimulationAction();
	final static private boolean DO_NOT_CONTINUE_TO_NORMAL_HANDLING = false;
	private final static boolean CONTINUE_TO_NORMAL_HANDLING = true;

	/**
	 * Shared by all request threads; java.util.Random is thread-safe.
	 */
	private static Random randomNumGenerator = new Random();

	static private ConfigListener configListener = new ConfigListener();
	/**
	 * The prefix group is greedy, so only the last numeric segment is split off: "a.code.1.2"
	 * gives "a.code.1" and ".2".
	 */
	public static final Pattern PATTERN_FOR_PROPERTY_WITH_NUMBER_SUFFIX = Pattern.compile("(.*)(\\.\\d+)$");
	/**
	 * Built from the lower-cased app id, e.g. "myapp.netflix.server.base.simulation". The
	 * startsWith checks are case-sensitive, so names spelled with a differently cased app id are
	 * not tracked.
	 */
	public static final String SIMULATION_PROP_PREFIX;
	public static final String PROPERTY_VALUE_SEPARATOR = ",";
	public static final String PERCENT_SUFFIX = ".percent";
	private static final String COUNTER_PREFIX = "NFFILTER_SIMULATION";

	@Monitor(dataSourceName = COUNTER_PREFIX + "_RESPONSE_CODE", type = DataSourceType.COUNTER)
	private static AtomicLong responseCodeSimulationCounter = new AtomicLong();

	@Monitor(dataSourceName = COUNTER_PREFIX + "_ADDITIONAL_DELAY", type = DataSourceType.COUNTER)
	private static AtomicLong additionalDelaySimulationCounter = new AtomicLong();

	final static String SIMULATION_HTTP_HEADER_NAME = "X-Netflix.simulation.type";
	/**
	 * Keys are ordered by Type, then by plain string order, so ".code.10" is tried before
	 * ".code.2". The comparator returns 0 only for equal strings, so distinct keys never merge.
	 * The concurrent map lets listener updates run while requests iterate over it.
	 */
	private static ConcurrentSkipListMap<String, FastProperty.StringProperty> propertyMap = new ConcurrentSkipListMap<String, FastProperty.StringProperty>(
			new Comparator<String>() {
				@Override
				public int compare(String key1, String key2) {
					int typeComparisonResult = getSimulationActionType(key1).compareTo(getSimulationActionType(key2));
					if (typeComparisonResult == 0)
						return key1.compareTo(key2);
					else
						return typeComparisonResult;
				}
			});

	private static NetflixConfiguration configInstance = NetflixConfiguration.getConfigInstance();
	/**
	 * Assigned last in the static block, so it is still null during the earlier static setup.
	 */
	private static ILog LOG;

	static {
		// application id will be used as property prefix
		SIMULATION_PROP_PREFIX = new StringBuilder().append(NetflixConfiguration.getAppId().toLowerCase()).append(".")
				.append("netflix.server.base").append(".simulation").toString();

		// Loads the properties present at startup. Later changes arrive through the listener
		// registered below.
		Iterator<?> it = getKeysFromPrefix(SIMULATION_PROP_PREFIX, configInstance);

		if (it != null) {
			while (it.hasNext()) {
				final String name = (String) it.next();
				final FastProperty.StringProperty p = new FastProperty.StringProperty(name, null);
				propertyMap.put(name, p);
			}
		}
		configInstance.addConfigurationListener(configListener);

		MonitorRegistry.getInstance().registerObject(singletonInstance);

		LOG = LogManager.getLogger(SimulationAction.class);
	}

	/**
	 * Our main API.
	 * 
	 * This gets called to determine if the request for uri should be failed at this
	 * point. Additionally, based on the injection specifications a delay may be
	 * applied.
	 * 
	 * Two types of simulations: - RESPONSE_CODE: set the given http status on the
	 * response and stop normal handling - ADDITIONAL_DELAY: this is a delay that
	 * is injected in addition to the normal processing time for the request. The
	 * content of the response is not pertinent. This is meant to help exercise
	 * the infrastructure that acts upon client-side perceived errors, i.e
	 * fallbacks/retries etc.
	 * 
	 * @param uri
	 *            - the uri string for which the check is being made
	 * @param response
	 *            - The response in context that may be influenced by the
	 *            simulation, affects flow and the http status of the response.
	 * 
	 *            IMPORTANT NOTE: This param may get modified by the simulation
	 *            action.
	 * 
	 * @return true if and only if the request for the specified uri should
	 *         proceeded as normal.
	 */
	static public boolean shouldContinueNormalHandling(String uri, HttpServletResponse response) {
		try {
			// Rules are tried in map order. The first one that matches the uri and passes its
			// percentage ends the loop.
			for (String propertyKey : propertyMap.keySet()) {
				// A key containing ".percent" anywhere is skipped, not only one that ends with it.
				if (!propertyKey.contains(PERCENT_SUFFIX) // skip over percent properties since they only affect
															// property NOT on it.
						&& !propertyKey.equals(NFFilter.SIMULATION_ENABLED_PROP_NAME)) {// skip over property
																						// specifying if simulation is
																						// enabled
					Type simulationType = getSimulationActionType(propertyKey);
					if (simulationType == Type.NORMAL_RESPONSE) {
						LOG.warn("Simulation property (" + propertyKey + ") is not one of the recognized simulation "
								+ "properties, will be ignored");
						continue;
					}
					String propertyValue = propertyMap.get(propertyKey).get();
					// A null value means the rule is registered but currently unset, so it is
					// skipped.
					if (propertyValue != null) {
						// The value is split at every comma, so a regex that contains one, e.g.
						// "/a{1,3},404", yields three parts and the rule is dropped. The first
						// part must match the whole uri: "/foo" does not match "/foo/bar", but
						// "/foo.*" does.
						String[] parts = propertyValue.split(PROPERTY_VALUE_SEPARATOR);
						if (parts.length != 2) {
							LOG.warn("Simulation property (" + propertyKey + ") incorrectly specified with value ("
									+ propertyValue + "), will be ignored");
							continue;
						}
						// if the uri matches the specified property value,
						// check if a number in the second part of the property value.
						if (uri.matches(parts[0].trim())) {
							int value;
							try {
								value = Integer.parseInt(parts[1].trim());
							} catch (NumberFormatException e) {
								LOG.warn("Simulation property (" + propertyKey + ") incorrectly specified with value ("
										+ propertyValue + "), will be ignored");
								continue;
							}

							// if is a valid value, and we should indeed simulate the response code.
							if (isValidValue(value, simulationType) && shouldSimulateResponse(propertyKey)) {
								return handleAction(simulationType, value, uri, response);
							}
						}
					}
				}
			}
			return CONTINUE_TO_NORMAL_HANDLING;
		} catch (Throwable e) {
			// Any failure lets the request proceed normally, so simulation errors never fail a
			// request.
			LOG.warn("Encountered exception while checking if request should be simulated", e);
			return CONTINUE_TO_NORMAL_HANDLING;
		}
	}

	private static boolean isValidValue(int value, Type type) {
		if (type == Type.RESPONSE_CODE) {
			// Only codes 400 to 599 pass; 399 and 600 are rejected. A rule with an invalid value
			// falls through to the next rule without drawing a random number. Delays accept any
			// integer, and a non-positive delay later does nothing.
			if (value < 400 || value >= 600)
				return false;
		}
		return true;
	}

	/**
	 * Given a prefix, returns all property keys with that prefix.
	 * 
	 * @param propertyKeyPrefix
	 *            of the property that we wish to get the keys for
	 * @return an iterator over the set of property keys having that prefix.
	 */
	private static Iterator<?> getKeysFromPrefix(String propertyKeyPrefix, NetflixConfiguration configInstance) {
		Iterator<?> it = configInstance.getKeys(propertyKeyPrefix);
		// If the exact prefix key is set, it is listed first. The LinkedHashMap-backed set keeps
		// that order and drops duplicates among the prefixed keys.
		if (configInstance.containsKey(propertyKeyPrefix)) {
			Set<String> keys = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>());
			keys.add(propertyKeyPrefix);
			if (it != null) {
				while (it.hasNext())
					keys.add((String) it.next());
			}
			it = keys.iterator();
		}
		return it;
	}

	/**
	 * Given the property key, returns the name of the property containing the
	 * percentage used to apply the simulation.
	 *
	 * Given a property key: (a) split off the numeric index suffix, if any, (b)
	 * append the PERCENT_SUFFIX to the rest, (c) append the index suffix again.
	 * 
	 * Example:
	 * 
	 * input: "platform.common.web.uri.response.code.1"
	 * 
	 * output: "platform.common.web.uri.response.code.percent.1"
	 * 
	 * @param propertyKey
	 *            - the property of interest
	 * @return the name of the property that can be queried to retrieve the sampling
	 *         percentage used in making the decision to apply the simulation.
	 */
	public static String getPercentPropertyKey(String propertyKey) {
		// get the property key without the suffix that specifies index, if any.
		Matcher m = PATTERN_FOR_PROPERTY_WITH_NUMBER_SUFFIX.matcher(propertyKey);
		// Without an index, "...simulation.uri.response.code" becomes
		// "...simulation.uri.response.code.percent".
		String propertyKeyPrefix = propertyKey;
		String numberSuffix = null;
		if (m.find()) {
			propertyKeyPrefix = m.group(1);
			numberSuffix = m.group(2);
		}

		// create a new property key consisting of that property key without the suffix
		// that specifies value index
		// along with the number suffix added, PLUS the PERCENT SUFFIX.
		return propertyKeyPrefix + PERCENT_SUFFIX + (numberSuffix != null ? numberSuffix : "");
	}

	/**
	 * Given a Simulation property key, determines what type it is (response code or
	 * additional delay)
	 *
	 * @param propertyKey
	 * @return the Type of the Simulation property (NORMAL_RESPONSE if not valid)
	 */
	private static Type getSimulationActionType(String propertyKey) {
		for (Type type : Type.values()) {
			// This is a substring match anywhere in the key. A key matching no suffix maps to
			// NORMAL_RESPONSE, which the caller warns about and skips.
			if (propertyKey.contains(type.getPropSuffix())) {
				return type;
			}
		}
		return Type.NORMAL_RESPONSE;
	}

	/**
	 * Given the particulars for a property, provides the logic for what to do.
	 * 
	 * @param simulationType
	 *            of the simulation
	 * @param value
	 *            - the numeric value associated with the simulation. E.g., if the
	 *            simulation is to return a certain http response code, e.g. 503,
	 *            the value would be 503. If the simulation is to slow down the
	 *            response, the value would represent the number of additional
	 *            millis to waste on top of the normal response.
	 * @param uri
	 *            the uri for which the response simulation will be performed
	 * @param response
	 *            - The http response object - key for us to influence the response.
	 *
	 * @return a boolean flag that indicates whether the normal handling of a
	 *         request should continue
	 */
	private static boolean handleAction(Type simulationType, int value, String uri, HttpServletResponse response) {
		int delay = 0;

		// only if actual simulation
		if (simulationType != Type.NORMAL_RESPONSE) {
			recordSimulation(simulationType, value, uri);

			// add header for client to identify a synthetic response. Probably only useful
			// in case of an additional delay
			response.setHeader(SIMULATION_HTTP_HEADER_NAME, simulationType.getHttpHeaderValue());
		}

		// the response type specifies what to do.
		// we either trick the client into treating a synthesized response as having a
		// response code.
		// OR slow down normal processing. Both represent a challenge to the
		// infrastructure on client-side.
		switch (simulationType) {
		case RESPONSE_CODE: // need to set the response code that client interprets.
			//
			// NOTE: the hope is that the client-side logic should interpret the response
			// code.
			//
			// We dont specify the exact contents for the response body here, rather we rely
			// on infrastructure
			// not peeking at the actual response content to determine whether to fall
			// back/retry - at least
			// for error stati.
			//
			response.setStatus(value);
			// Normal handling is skipped, so the response carries only this status and the
			// simulation header. No body is written here.
			return DO_NOT_CONTINUE_TO_NORMAL_HANDLING;
		case ADDITIONAL_DELAY:
		case NORMAL_RESPONSE:
			delay = value;
			break;
		default:
			break;
		}

		// if the value is < 1 we dont do anything at all. No point in wasting time
		// unproductively either.
		if (delay > 0) {
			try {
				// Blocks the request thread for the whole delay, e.g. a value of 2000 adds two
				// seconds, then handling continues.
				TimeUnit.MILLISECONDS.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return CONTINUE_TO_NORMAL_HANDLING;
	}

	/**
	 * record the occurrence of the simulated event.
	 *
	 * @param simulationType
	 *            - the simulation type being exercised
	 * @param value
	 *            - the specific value being simulated - may be a certain http
	 *            status code (e.g. 400, 404, 503 etc) for which we simulate the
	 *            response event, OR the additional delay we pad on top.
	 * @param uri
	 *            the request to which the simulation is being applied.
	 */
	public static void recordSimulation(Type simulationType, int value, String uri) {
		switch (simulationType) {
		case RESPONSE_CODE:
			responseCodeSimulationCounter.incrementAndGet();
			break;
		case ADDITIONAL_DELAY:
			additionalDelaySimulationCounter.incrementAndGet();
			break;
		default:
			break;
		}

		// Keeps one counter per type and value, e.g. "NFFILTER_SIMULATION_RESPONSE_CODE_503".
		com.netflix.logging.Counter.increment(COUNTER_PREFIX + "_" + simulationType.name() + "_" + value);
		LOG.warn("Simulating " + simulationType.name() + " (with value=" + value + ") for uri:" + uri);
	}

	/**
	 * given a key representing the property used to inject the fault, fetch the
	 * appropriate sampling percentage and determine if the simulation should be
	 * applied.
	 * 
	 * while doing so take into account the fact that ZERO percentage means DO NOT
	 * apply.
	 * 
	 * @param propertyKey
	 * 
	 * @return TRUE if we should simulate, FALSE otherwise.
	 */
	private static boolean shouldSimulateResponse(String propertyKey) {
		final String percentPropertyKey = getPercentPropertyKey(propertyKey);
		String percentPropertyValue = null;

		/////////////////////////////
		// What percentage should be applied?
		final FastProperty.StringProperty sp = propertyMap.get(percentPropertyKey);
		// The percent property is looked up in the tracked map, so it must carry the simulation
		// prefix too. Without it, the rule never fires.
		if (sp != null) {
			percentPropertyValue = sp.get();
		} else {
			return DONT_SIMULATE; // no percentage given
		}

		if (percentPropertyValue != null) {
			// Draws 1 to 100, so percent p fires for draws 1..p. A value of 60 fires 60% of the
			// time, and a value of 100 fires on every request. Zero or a negative value never fires.
			final int nextInt = randomNumGenerator.nextInt(100) + 1;

			int percent = 0;
			try {
				percent = Integer.parseInt(percentPropertyValue.trim());
			} catch (NumberFormatException e) {
				LOG.warn("Value for " + percentPropertyKey + " (" + percentPropertyValue
						+ ") is not a number!, property ignored");
				return DONT_SIMULATE;
			}
			return nextInt <= percent;
		}
		return DONT_SIMULATE;
	}
}
