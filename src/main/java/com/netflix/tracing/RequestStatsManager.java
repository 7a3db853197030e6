package com.netflix.tracing;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.components.ComponentException;
import com.netflix.platform.components.IComponent;
import com.netflix.server.context.RequestInfo;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility for tracking request statistics such as response time distributions
 * and number of failures.  The name is arbitrary but generally will be the 
 * request type name.
 * 
 *
 */
public final class RequestStatsManager implements IComponent
{	 
	private static final ILog LOGGER = LogManager.getLogger(RequestStatsManager.class);
	
    /**
     * This is the aggregate key that every request is also recorded under. A request whose own
     * name equals it would be counted twice into the same stats.
     */
    private static final String ALL_REQUESTS_NAME = "-all-requests-";

    private static final RequestStatsManager INSTANCE = new RequestStatsManager();  
    
    private ConcurrentHashMap<String, CallStats> allStats = null;
	private Status status = Status.UNTOUCHED;    
    
    public final static String REQUESTSTATS = "REQUESTSTATS";
    
    private RequestStatsManager()
    {
        allStats = new ConcurrentHashMap<String, CallStats>();
    }
    
    public static RequestStatsManager getInstance()
    {
    	return INSTANCE;
    }

	/**
	 * Initializes the component.
	 */
    public synchronized void initComponent()
	{
        status = Status.INITIALIZED;
	}
    
    /**
     * Finalizes the component.
     */
    public synchronized void shutdownComponent()
    {
        // Each CallStats is shut down so its publisher stops and it leaves the monitor registry. A
        // record() after this point creates and initializes new entries.
        for (String name : this.allStats.keySet())
        {
            CallStats stats = this.allStats.remove(name);
            if (stats != null)
            {
                stats.shutdown();
            }
        }

        status = Status.SHUTDOWN;
    }

    public void setProperties(Properties props) throws ComponentException {
    }

    /**
     * Records session info. This will use the session info's request name
     * and an aggregated name. 
     */
    public void record(RequestInfo info)
    {
        // Every request lands in two CallStats: one under its own name and one under the shared
        // aggregate name.
        record(info.getName(), info);
        record(ALL_REQUESTS_NAME, info);
    }


    private void record(String name, RequestInfo info)
    {
        // Exceptions never propagate, so a stats failure cannot fail the request being recorded.
        try
        {
            //find the appropriate stats instance and update it.
            CallStats stats = this.getStats(name);
            if (stats != null)
            {
                stats.completed(info);
            }
        }
        catch (Exception e)
        {
            //log only the first occurrence of each distinct error
            String msg = "Error while record stats: " + e.toString();
            if (Counter.increment(msg) == 1)
            {
                LOGGER.error(e);
            }
        }
    }


    private CallStats getStats(String name)
    {
        //get or make stats.
        CallStats stats = this.allStats.get(name);
        if (stats == null)
        {
            CallStats newStats = new CallStats(name);
            // putIfAbsent decides a race between threads creating the same name. Only the winner's
            // instance is initialized, and a losing instance is dropped without starting a
            // publisher or being registered.
            stats = this.allStats.putIfAbsent(name, newStats);
            if (stats == null)
            {
                stats = newStats;
                stats.initialize();
            }
        }

        return stats;
    }
   
    public String getName()
    {
	    return REQUESTSTATS;
    }
    
    /**
     * Return null as there are no properties to save.
     */
    public Properties getProperties()
    {
 	    return null;
    }

  
    public Status getStatus() 
    { 
    	return status; 
    }
}
