package com.netflix.logging.aspects;

import com.netflix.blitz4j.LoggingContext;
import com.netflix.config.FastProperty;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.aspectj.lang.annotation.Aspect;

/**
 * Keeps logging context values in log4j MDC and records, per thread, which keys were put there
 * through this class. That record lets the values be read back, copied and cleared together.
 */
@Aspect
public class LoggingAspect {     
    private static final String CONTEXT_PREFIX_DELIMITER = ".";

    private static final String ISO_COUNTRY_CODE_KEY = "isoCountryCode";

    private static final String LOGGING_CONTEXT_COUNTRY_ID_DEPRECATED = "netflix.appinfo.countryId";

    private static final FastProperty.IntProperty countryIdProperty;

    private final static FastProperty.StringProperty loggingContextPrefix;

    // Store the Set of keys that were stored in MDC using the set Logging
    // Context api
    private static ThreadLocal<Set<String>> contextSet;

    public static enum ContextType {
        INTERNAL, EXTERNAL, NAMED_LOGGER
    };

    static {
        try {
            // A failure creating either property is printed and rethrown, so the class fails to
            // initialize rather than run with unset properties.
            countryIdProperty = new FastProperty.IntProperty(LOGGING_CONTEXT_COUNTRY_ID_DEPRECATED,  0);
            loggingContextPrefix = new FastProperty.StringProperty("netflix.logging.contextPrefix", "loggingcontext");
        } catch (Throwable e) {
            System.err.println("Failed while initializing LoggingAspect");
            e.printStackTrace();
            throw new RuntimeException(e);
        }        
        contextSet = new ThreadLocal<Set<String>>();        
    }
    
    
	/**
	 * Returns the first frame after a frame of stackClass or wrapperClassName, which is the caller
	 * of the logging code. Gives null when neither class is on the stack or no frame follows it.
	 * Timing is recorded only when Tracer is available.
	 */
	public static StackTraceElement getStackTraceElement(Class stackClass, String wrapperClassName ) {
        StackTraceElement st = null;
        Tracer t1 = null;
        if ( Tracer.isAvailableForUse() ) {
            t1 = Tracer.startNanoTracer("Logging-Throwable");            
        }        
        Throwable t = new Throwable();
        StackTraceElement [] stArray = t.getStackTrace();
        if ( t1 != null ) {
            t1.stopAndLogTracer();
        }
        int stackSize = stArray.length;
        boolean matched = false;
        // Return the first frame after the frames of the logging class or its wrapper
        for (int i = 0; i < stackSize; i++) {
        	if (stArray[i].getClassName().equals(stackClass.getName()) || stArray[i].getClassName().equals(wrapperClassName)) {
                matched = true;
                continue;
            } if ( matched) {
                st = stArray[i];
                break;
            }
        }
        return st;
	}

    /**
     * Will clear all the keys that ware set in MDC using the setLogging
     * Context api
     */
    public static void clearLoggingContext() {
        // Removes only the keys recorded for this thread, and other MDC entries stay. The set is
        // emptied but kept, and the context level is reset as well.
        Set<String> contextKeys = contextSet.get();
        if (contextKeys == null) {
            return;
        }
        for (String contextKey : contextKeys) {
            MDC.remove(contextKey);
        }
        contextKeys.clear();
        LoggingContext.getInstance().clearContextLevel();
    }

    /**
     * Will clear the given key if it was set using the setLoggingContext api
     *
     * @param name
     */
    public static void clearLoggingContext(String name) {
        // Does nothing on a thread that never set a context. Only the MDC entry is removed, and
        // the key stays in the thread's recorded set.
        Set<String> contextSetMap = contextSet.get();
        if (contextSetMap == null) {
            return;
        }
        // The prefix is always applied here, so a key set with usePrefix false is not matched by
        // this call.
        MDC.remove(getKeyWithContext(loggingContextPrefix.get(), name));
    }

    /**
     * Sets the ISO country code in the logging context.  The country code can
     * be retrieved using {@link #getLoggingContext(String)} with "isoCountryCode".
     * @param isoCountryCode
     */
    public static void setCountry(String isoCountryCode) {
        // Stored under the prefixed key, "loggingcontext.isoCountryCode" with the default prefix,
        // which getOrSetCountryId reads.
        setLoggingContext(ISO_COUNTRY_CODE_KEY, isoCountryCode);
    }

    /**
     * With usePrefix false, name is used unchanged as the MDC key.
     */
    public static void setLoggingContext(String name, Object value, boolean usePrefix) {
        if (usePrefix) {
            LoggingAspect.setLoggingContext(loggingContextPrefix.get(), name, value);
        } else {
            LoggingAspect.setLoggingContext(null, name, value);
        }
    }

    /**
     * Sets the key value pair in MDC but also stores the corresponding key in
     * a ThreadLocal. This allows the getLoggingContext api to return the
     * corresponding values. Also this allows in clearing all the keys that were
     * set in MDC.
     *
     * @param name
     * @param value
     */
    public static void setLoggingContext(String name, Object value) {
        setLoggingContext(loggingContextPrefix.get(), name, value);
    }

    /**
     * A null value is ignored, and any earlier value for the key stays in MDC. The per-thread key
     * set is created on first use.
     */
    private static void setLoggingContext(String prefix, String name, Object value) {
        String key = getKeyWithContext(prefix, name);
        if ((key == null) || (value == null)) {
            return;
        } else {
            if (contextSet.get() == null) {
                contextSet.set(new HashSet<String>());
            }
            contextSet.get().add(key);
            MDC.put(key, value);
        }
    }

    /**
     * Gets the value for logging context given a key
     *
     * @param name
     * @return
     */
    public static Object getLoggingContext(String name) {
        return getLoggingContext(name, true);
    }

    /**
     * Gets the value for logging context given a key
     *
     * @param name
     * @return
     */
    public static Object getLoggingContext(String name, boolean usePrefix) {
        // Returns null on a thread that never set a context, even if MDC holds the key.
        Set<String> contextSetMap = contextSet.get();
        if (contextSetMap == null) {
            return null;
        }
        if(usePrefix) {
            return MDC.get(getKeyWithContext(loggingContextPrefix.get(), name));
        } else {
            return MDC.get(name);
        }
    }

    /**
     * Retrieve the full key name from a shortened logging context name using
     * the configured logging context prefix
     * @param name shortened logging context key name, without the prefix
     * @return key name with configurable logging context prefix ( by default loggingcontext.)
     * prepended
     */
    public static String getKeyWithLoggingContext(String name) {
        return getKeyWithContext(loggingContextPrefix.get(), name);
    }

    /**
     * Checks three sources in order: the ISO code in the context, decoded through CountryUtil,
     * then the deprecated MDC id, then the property. A property value is also put in MDC, outside
     * the recorded keys, so clearLoggingContext leaves it. Any error, such as a value of the wrong
     * type, is swallowed and yields 0.
     */
    public static int getOrSetCountryId()  {
        Integer countryId = 0;
        try {
            String country = (String) MDC.get(getKeyWithContext(loggingContextPrefix.get(), "isoCountryCode"));
            if( country != null ) {
                countryId = CountryUtil.decodeCountryId(country);
            } else {
                countryId = (Integer) MDC.get(LOGGING_CONTEXT_COUNTRY_ID_DEPRECATED);
                if (countryId == null) {
                    // Check if the countryID property has been set
                    countryId = countryIdProperty.get();
                    MDC.put(LOGGING_CONTEXT_COUNTRY_ID_DEPRECATED, countryId);
                }
            }
        } catch (Throwable ignore) {}
        return countryId;
    }

    public static void setUserContextInfo() {
        getOrSetCountryId();
    }

    /**
     * Returns this thread's live set, or null if none exists. Callers that set context while
     * iterating it should copy it first.
     */
    public static Set<String> getContextSet() {
        return contextSet.get();
    }

    public static void setContextLevel(LogManager.Level level) {
        LoggingContext.getInstance().setContextLevel(convertLevel(level));
    }

    /**
     * A null, empty or blank prefix returns name unchanged. Otherwise "loggingcontext" and "a"
     * give "loggingcontext.a".
     */
    private static String getKeyWithContext(String prefix, String name) {
        return (prefix == null || prefix.trim().length() == 0) ? name : prefix + CONTEXT_PREFIX_DELIMITER + name;
    }

    /**
     * Any other level, null included, maps to INFO.
     */
    private static org.apache.log4j.Level convertLevel(LogManager.Level level) {
        if (LogManager.Level.DEBUG.equals(level)) {
            return org.apache.log4j.Level.DEBUG;
        } else if (LogManager.Level.INFO.equals(level)) {
            return org.apache.log4j.Level.INFO;
        } else if (LogManager.Level.WARN.equals(level)) {
            return org.apache.log4j.Level.WARN;
        } else if (LogManager.Level.ERROR.equals(level)) {
            return org.apache.log4j.Level.ERROR;
        } else if (LogManager.Level.FATAL.equals(level)) {
            return org.apache.log4j.Level.FATAL;
        } else {
            return org.apache.log4j.Level.INFO;
        }
    }
}
