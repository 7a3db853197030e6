package com.netflix.logging;

import com.netflix.logging.util.LoggingUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class caches a set of RTA patterns registered by the appender/aspect.
 * It tokenizes the rta request and checks the server name.
 */
public class RTARequestHandler {
	public final static String COUNTRY_ID = "COUNTRY_ID";

	public final static String RTA_KEY = "RTA_KEY";
	public final static String RTA_METADATA = "RTA_METADATA";
	
	private ILog logger = LogManager.getLogger(RTARequestHandler.class);
	
	public final static String RTA_NAME = "NAME";
	public final static String RTA_NAME_ASIS = "NAME_ASIS";
	public final static String EVENT_TYPE = "EVENT_TYPE";
	public final static String SERVER = "SERVER";
	public final static String SERVER_ASIS = "SERVER_ASIS";
	public final static String RTA_KEY_ATTRIBUTES_DELIMITER = "~";
	/**
	 * Regex-escaped star for replaceAll, since a bare "*" is not a valid regex on its own.
	 */
	final static String WILDCARD_CHARACTER = "\\*";
	/**
	 * Each star in a server entry becomes this group, so "web*" turns into "web(.)*" and matches
	 * any host name that starts with "web".
	 */
	final static String WILDCARD_REGEX = "(.)*";
	final static String WILDCARD = "*";
	public static final String RTA_ENCODING = "UTF-8"; 

	private RTARequestCache rtaRequestCache = new RTARequestCache();

	public final static String EVENT_TYPE_PING = "PING";
	
	public final static String RTA_CONTEXT_ASIS = "CONTEXT_ASIS";
	public final static String RTA_CONTEXT = "CONTEXT";

	private Map<String, String> rtaMetaDataMap = new ConcurrentHashMap<String, String>();

	/**
	 * Caches the RTA request if the SERVER entry of the given map matches
	 * this host's name. A * in the server entry is treated as a wildcard.
	 * If the request is already cached, only its last access time is updated.
	 * 
	 * @param rtaRequestMap tokens of the rta request
	 */
	public void ccRTARequestIfServerMatches(Map<String, String> rtaRequestMap) {
		if (rtaRequestMap != null) {
			String rtaRequest = rtaRequestMap.get(RTA_KEY);
			String server = rtaRequestMap.get(SERVER);
			// A cached request only gets its access time refreshed; the server is not checked
			// again.
			RTARequest rtaPatternData = rtaRequestCache.get(rtaRequest);
			if (rtaPatternData == null) {
				logger.debugf("My server name: %s", LoggingUtil.getHostName());
				// SERVER must be present, because escaping a null server throws
				// NullPointerException. All but the star is quoted, so only the star is a wildcard.
				String serverPatternString = escapeString(server).replaceAll(WILDCARD_CHARACTER,WILDCARD_REGEX);
				logger.debugf("Server Pattern to be matched for this RTA request : %s", serverPatternString);
				Pattern serverPattern = Pattern.compile(serverPatternString);
				Matcher serverMatcher = serverPattern.matcher(LoggingUtil.getHostName());
				// matches() needs the whole host name to fit the pattern, not just part of it.
				if (serverMatcher.matches()) {
					logger.debugf("Server Pattern %s matches the incoming RTA request %s", LoggingUtil.getHostName(),serverPattern);
					rtaRequestCache.put(rtaRequest, new RTARequest(rtaRequest));
				}
			} else {
				rtaPatternData.setLastAccessInMs(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Caches the RTA request together with its token map. If the request is
	 * already cached, only its last access time is updated.
	 * 
	 * @param rtaRequestMap tokens of the rta request
	 * @return true if the request was cached for the first time
	 */
	public boolean ccRTARequest(Map<String, String> rtaRequestMap) {
		if (rtaRequestMap != null) {
			String rtaRequest = rtaRequestMap.get(RTA_KEY);
			RTARequest rtaPatternData = rtaRequestCache.get(rtaRequest);
			if (rtaPatternData == null) {
				// Unlike ccRTARequestIfServerMatches, this stores the token map so
				// getCachedRTATokenMap can return it.
				rtaRequestCache.put(rtaRequest, new RTARequest(rtaRequest,rtaRequestMap));
				//Request was put in the cache for the first time
				return true;
			} else {
				rtaPatternData.setLastAccessInMs(System.currentTimeMillis());
			}
		}
		return false;
	}




	/**
	 * For a given rta key performs a lookup in the rta cache.
	 * If the cache contains the RTA request object it returns its token map,
	 * otherwise null is returned.
	 * @param rtaRequest
	 * @return
	 */
	public Map<String, String> getCachedRTATokenMap(String rtaRequest) {
		RTARequest rtaRequestObject = rtaRequestCache
		.get(rtaRequest);
		if (rtaRequestObject != null)  {
			return rtaRequestObject.getRtaRequestMap();
		}
		return null;
	}
	
	/**
	 * This method separates out the tilde delimited tokens in the
	 * rtaRequest string. 
	 * 
	 * The expected order is [event type~]name~server~metadata~context.
	 * The event type token is only read when eventTypeinRequest is true.
	 * Missing tokens become empty strings. The RTA_KEY entry is built as
	 * name~server~~context.
	 * 
	 * @param rtaRequest
	 * @return Map object with the tokens for the rtaRequest
	 */
	public static Map<String, String> getRTATokenMap(String rtaRequest, boolean eventTypeinRequest) {
		// String.split drops trailing empty tokens, so a string made only of "~" gives zero tokens
		// and returns null. An empty string gives one empty token.
		String token[] = rtaRequest.split(RTA_KEY_ATTRIBUTES_DELIMITER);
		int tokenLength = token.length;
		if (tokenLength < 1) {
			return null;
		}
		int ctr = 0;
		Map<String,String> m = new HashMap<String,String>();
		if (eventTypeinRequest) {
			// The length check above guarantees token[0] exists.
			String eventType = token[ctr++];
			m.put(EVENT_TYPE, eventType);
		}
		String name = "";
		if (tokenLength > ctr) {
			name = token[ctr];
		}
		ctr ++;
		String server = "";
		if (tokenLength > ctr) {
			server = token[ctr];
		}
		ctr++;
		
		String metadataRequest = "";
		
		if (tokenLength > ctr) {			
			metadataRequest = token[ctr];
		}

		ctr++;
		String context = "";
		if (tokenLength > ctr) {
			context = token[ctr];
		}
		m.put(RTA_NAME,name);
		m.put(SERVER,server);
		// Metadata is left out of the key, so requests that differ only in metadata share one
		// cache entry. For example "PING~login~web*~m1~ctx", read with an event type, gives
		// "login~web*~~ctx".
		m.put(RTA_KEY, name + RTA_KEY_ATTRIBUTES_DELIMITER + server + RTA_KEY_ATTRIBUTES_DELIMITER + RTA_KEY_ATTRIBUTES_DELIMITER + context);
		m.put(RTA_METADATA, metadataRequest);
		m.put(RTA_CONTEXT, context);
		return m;
	}

	/**
	 * Escapes the entire input string with the following constraints. If the
	 * input character is a * that character is not escaped. Every other
	 * run of characters is quoted with Pattern.quote.
	 * 
	 * @param inputString
	 * @return
	 */
	public static String escapeString(String inputString) {
		// With returnDelims set, each star comes back as its own token and is kept bare, while all
		// other text is quoted. "a.b*c" becomes "\Qa.b\E*\Qc\E", and empty input returns "".
		StringTokenizer tokenizer = new StringTokenizer(inputString,
				WILDCARD, true);
		String outputString = "";
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (WILDCARD.equals(token)) {
				outputString = outputString + WILDCARD;
			} else {
				outputString = outputString + Pattern.quote(token);
			}
		}
		return outputString;
	}

	/**
	 * Returns true only the first time a non-null value is stored. The map is used as a set, and
	 * every value is "".
	 */
	public boolean storeRTAMetadata(String rtaMetadata) {
		//If the rta metdata is null or if it already exists in the local cache
		if ((rtaMetadata == null) || (rtaMetaDataMap.containsKey(rtaMetadata))) {
			return false;
		}
		return rtaMetaDataMap.putIfAbsent(rtaMetadata, "") == null;
	}
	
	public void clearRTAMetadata() {
		this.rtaMetaDataMap.clear();
	}
	
	/**
	 * This is a live view of the keys, so later stores and clearRTAMetadata show through it.
	 */
	public Set<String> getCachedMetadata() {
		return rtaMetaDataMap.keySet();
	}
	
	public boolean matchesAtleastOneRTARequestPattern(Map m) {
		// A missing RTA_KEY means no match. A value that is not a String throws
		// ClassCastException.
		String key = (String) m.get(RTA_KEY);
        if (key == null) {
            return false;
        }

        //do an exact match first
        if (rtaRequestCache.get(key) != null) {
            return true;
        }

        //fall back on pattern match
        Collection<Map.Entry<String, Pattern>> patternList = rtaRequestCache
                                                                .getAllPatterns();
        Tracer t = Tracer.startNanoTracer("Logging:PatternMatch:" + patternList.size());
        for (Map.Entry<String, Pattern> patternMap : patternList) {
            Pattern pattern = patternMap.getValue();
            logger.debugf("Match RTA pattern %s against %s", pattern,key);
            Matcher match = pattern.matcher(key);
            if (match.matches()) {
                logger.debugf("The RTA pattern %s matches positively against %s",pattern,key);
                t.stopAndLogTracer();
                return true;
            }
        }
        t.stopAndLogTracer();
        return false;
    }

	/**
	 * Creates a Matcher for the incoming data against all the pattern strings.
	 * 
	 * @param m
	 * @return A Set of RTA Patterns that match the incoming data.
	 */
	public Set<String> getAllMatchingPatternStrings(Map<Object, Object> m) {
		Set<String> matchedPatternSet = new LinkedHashSet<String>();
		String key = (String) m.get(RTA_KEY);
		if (key == null) {
			return matchedPatternSet;
		}
		Collection<Map.Entry<String,Pattern>> patternList = rtaRequestCache.getAllPatterns();
		Tracer t = Tracer.startNanoTracer("Logging:PatternMatch:" + patternList.size());
		for(Map.Entry<String,Pattern> patternMap : patternList) {
			Pattern pattern = patternMap.getValue();
			String requestKey = patternMap.getKey();
			logger.debugf("Match RTA pattern %s against %s", pattern,key);
			Matcher match = pattern.matcher(key);
			if (match.matches()) {
				logger.debugf("The key %s matched for data %s",pattern, key);
				matchedPatternSet.add(requestKey);
			}
		}
		t.stopAndLogTracer();
		return matchedPatternSet;

	}
	
	public Collection<String> getAllRequestKeys() {
		return rtaRequestCache.getAllRequestKeys();
	}
	

}
