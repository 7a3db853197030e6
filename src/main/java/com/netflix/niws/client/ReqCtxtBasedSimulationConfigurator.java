package com.netflix.niws.client;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;
import com.netflix.simulation.SimulationAction;

/**
 * Every setting is stored in the current request context, so it applies only while that context is
 * current. With no context, each call logs a warning and changes nothing.
 */
public class ReqCtxtBasedSimulationConfigurator {
	private static final ILog LOG = LogManager.getLogger(ReqCtxtBasedSimulationConfigurator.class);
	
	private static final String CTXT_NULL_ERROR = "Current Request Context was null, simulation will not be enabled/disabled";
	
	/**
	 * method to be used by the test program/downstream client application when
	 * a client wishes to turn on Client Simulator. Note: It is completely up to
	 * the test program to turn the client simulator on/off to specify the actual 
	 * duration in which a failure may be generated. 
	 * 
	 * For eg. If a test program has a loop that sends single request per iteration, 
	 * then the fault may be generated only in say 10 iteration (assuming the program 
	 * intends to have 10% failure rate). Then in that case it will be good enough to 
	 * turn simulation on/off per iteration. 
	 * 
	 * However, if the test program uses multiple threads, each one of them doing it's
	 * part of the request sending then it is tricky to turn on/off simulation working
	 * at a global level. For such a scenario it would be better to simulate failure rate
	 * by simply randomly dropping connections.
	 * 
	 * While you are at it, please make sure you have disabled the simulation after you
	 * are done. 
	 */	
	public static void enableSimulation() {
		// This key is not tied to a target app. disableSimulation removes the key instead of
		// setting it to "false".
		putIntoRequestCtxt("niws.client.sim.request.context.enable", "true");
	}
	
	/**
	 * method to be used by the test program/downstream client application when
	 * it wishes to disable simulation.
	 */
	public static void disableSimulation() {
		removeFromRequestCtxt("niws.client.sim.request.context.enable");
	}
	
	public static void enableConnectTimeout(String targetAppName, int timeoutMillis) {
		// A null name is logged and ignored, so toLowerCase() is never called on null.
		if (targetAppName != null) {
			// Key is the lowercased app name, then ".niws.client.sim", then the connect-timeout
			// suffix; for example "MyApp" starts the key with "myapp.niws.client.sim". Lowercasing
			// lets enable and disable match whatever case callers use.
			putIntoRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
									.append(".niws.client.sim")
									.append(SimulationAction.Type.CONNECT_TIMEOUT.getRequestContextBasedSuffix())
									.toString(), 
							   Integer.toString(timeoutMillis));
		} else {
			LOG.warn("targetAppName passed in was null, connection timeout simulation will not be enabled");
		}
	}
	
	public static void disableConnectTimeout(String targetAppName) {
		if (targetAppName != null) {
			// Must build the key exactly as enableConnectTimeout does, or the entry it set is not
			// removed.
			removeFromRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
									.append(".niws.client.sim")
									.append(SimulationAction.Type.CONNECT_TIMEOUT.getRequestContextBasedSuffix())
									.toString());
		} else {
			LOG.warn("targetAppName passed in was null, connection timeout simulation will not be disabled");			
		}
	}
	
	public static void enableReadTimeout(String targetAppName, int timeoutMillis) {
		if (targetAppName != null) {
			// Same key layout as the connect-timeout case, but with the read-timeout suffix, so
			// the two can be set independently.
			putIntoRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
									.append(".niws.client.sim")
									.append(SimulationAction.Type.READ_TIMEOUT.getRequestContextBasedSuffix())
									.toString(), 
							   Integer.toString(timeoutMillis));
		} else {
			LOG.warn("targetAppName passed in was null, read timeout simulation will not be enabled");
		}
	}
	
	public static void disableReadTimeout(String targetAppName) {
		if (targetAppName != null) {
			removeFromRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
									.append(".niws.client.sim")
									.append(SimulationAction.Type.READ_TIMEOUT.getRequestContextBasedSuffix())
									.toString());
		} else {
			LOG.warn("targetAppName passed in was null, read timeout simulation will not be disabled");			
		}
	}
	
	public static void enableResponseCode(String targetAppName, int responseCode) {
		if (targetAppName != null) {
			// The status code is stored as text; for example 503 becomes "503".
			putIntoRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
			 						.append(".niws.client.sim")
			 						.append(SimulationAction.Type.RESPONSE_CODE.getRequestContextBasedSuffix())
			 						.toString(), 
			 				   Integer.toString(responseCode));
		} else {
			LOG.warn("targetAppName passed in was null, response codesimulation will not be enabled");
		}
	}
	
	public static void disableResponseCode(String targetAppName) {
		if (targetAppName != null) {
			// Must match the key built in enableResponseCode.
			removeFromRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
										.append(".niws.client.sim")
					 					.append(SimulationAction.Type.RESPONSE_CODE.getRequestContextBasedSuffix())
					 					.toString());
		} else {
			LOG.warn("targetAppName passed in was null, response codesimulation will not be disabled");			
		}
	}
	
	public static void enableDelay(String targetAppName, int minimumDurationMillis) {
		if (targetAppName != null) {
			// The value is a minimum delay in milliseconds, stored as text.
			putIntoRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
									.append(".niws.client.sim")
									.append(SimulationAction.Type.DELAYED_RESPONSE.getRequestContextBasedSuffix())
									.toString(), 
							   Integer.toString(minimumDurationMillis));			
		} else {
			LOG.warn("targetAppName passed in was null, delaysimulation will not be enabled");
		}
	}
	
	public static void disableDelay(String targetAppName) {
		if (targetAppName != null) {
			// Must match the key built in enableDelay.
			removeFromRequestCtxt(new StringBuilder(targetAppName.toLowerCase())
										.append(".niws.client.sim")
										.append(SimulationAction.Type.DELAYED_RESPONSE.getRequestContextBasedSuffix())
										.toString());						
		} else {
			LOG.warn("targetAppName passed in was null, delaysimulation will not be disabled");			
		}
	}
	
	
	private static void putIntoRequestCtxt(String key, String value) {
		// The check avoids building the message string when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Setting key-value pair into current request context:{")
			.append(key).append("=").append(value)
			.append("}").toString());
		}

		// Looked up on every call, so the entry goes into whichever context is current on the
		// calling thread.
		RequestContext ctxt = CurrentRequestContext.get();
		if (ctxt != null) {
			ctxt.put(key, value);
		} else {
			LOG.warn(CTXT_NULL_ERROR);
		}
	}
	
	private static void removeFromRequestCtxt(String key) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removing key from current request context: " + key);
		}

		// With no current context the key is not removed and a warning is logged.
		RequestContext ctxt = CurrentRequestContext.get();
		if (ctxt != null) {
			ctxt.remove(key);
		} else {
			LOG.warn(CTXT_NULL_ERROR);
		}
	}
}
