/*
 * Counts named events per country in the current time bucket of the Bucketer base. On each flush
 * it hands every non-zero count to LogManager's counter logging. Keys are "name:countryId", and
 * increments take the country id from LoggingAspect's thread context. One shared instance is
 * exposed, and start must run before increment or getValue, because it creates the bucket array
 * and sets currentBucket that both index into.
 */
package com.netflix.logging.aggregator;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.LogManager;
import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.FlushableEntry;

import java.util.Comparator;

/**
 * Aggregates counters per name and country into time buckets.
 * 
 */
public class CounterAggregator extends Bucketer implements ICounterAggregator
{
    /**
     * With the defaults, init computes 900000 / 3600000 + 1 = 0 + 1 = 1 bucket, which is then
     * raised to the minimum of 2.
     */
    private static final FastProperty.StringProperty BUCKET_INTERVAL_MS =
    	new FastProperty.StringProperty("netflix.logging.counter.bucketIntervalMs", "3600000"); //1 Hour
    private static final FastProperty.StringProperty FLUSH_INTERVAL_MS =
    	new FastProperty.StringProperty("netflix.logging.counter.flushIntervalMs", "900000"); //15 Minutes

    private static CounterAggregator counterAggregator = new CounterAggregator();
    

    protected CounterAggregator() {
        super();
    }

    public static CounterAggregator getInstance() {
        return counterAggregator;
    }

    /**
     * Increment counter by specified value
     */
    public int increment( String name, int increment ) {
    	// Null or empty names are ignored and report a count of 0.
    	if (name == null || name.isEmpty()) {
    		return 0;
    	}
    	int countryId = LoggingAspect.getOrSetCountryId();
    	
    	// The key joins the name and country id with a ':' separator, for example "plays" with
    	// country 12 gives "plays:12".
    	String entryName = name+ ":" + countryId;
    	// If two threads create the same key at once, putIfAbsent keeps one entry and the other
    	// thread adopts it, so no increment is lost on a discarded object.
    	CountEntry entry = (CountEntry)mBucketMap[currentBucket].get(entryName);
    	if ( entry == null ) {
    		CountEntry newEntry = createCountEntry(name,countryId);
    		entry = (CountEntry)mBucketMap[currentBucket].putIfAbsent(entryName,newEntry);
    		if( entry == null ) {
    			entry = newEntry;
    		}
    	} 
        return entry.addValue( increment );
    }
    
    /**
     * Subclasses override this to count with a different entry type while reusing the same keying
     * and bucketing.
     */
    protected CountEntry createCountEntry(String name,int countryId) {
    	return new CountEntry(name, 0, countryId);
    }

    /**
     * Increment counter by 1
     */
    public int increment( String name ) {
        return increment( name, 1 );
    }

    /**
     * Get value for this entry based on the current country context
     */
    public CountEntry getValue(String name ) {
        return (CountEntry) mBucketMap[currentBucket].get(name + ":" +
                                                                LoggingAspect.getOrSetCountryId());
    }
    
    public CountEntry getValue(String name, NetflixConfiguration.CountryEnum country ) {
        return (CountEntry) mBucketMap[currentBucket].get(name + ":" +
        		country.key());
    }
    
    /*
     * Get value for this entry for the country with the given ISO code.
     */
    public CountEntry getValue(String name, String isoCountryCode ) {
        // The ISO code is decoded to the numeric country id so the key has the same "name:id" form
        // that increment builds.
        return (CountEntry)mBucketMap[currentBucket].get(name + ":" + CountryUtil.decodeCountryId(isoCountryCode));
    }

    @Override
    void logEvent(FlushableEntry entry) {
    	CountEntry countEntry = (CountEntry)entry;
    	// Entries with a zero count are skipped, so a flush does not log idle counters.
    	if(countEntry == null || countEntry.getValue() == 0) {
    		return;
    	}
    	LogManager.getLogManager().logCounter(countEntry);
    }
    
    @Override
    protected Comparator createEntryComparator() {
        return new Comparator() {

            @Override
            public int compare(Object e1, Object e2) {
                return ((CountEntry) e1).getName().compareToIgnoreCase(((CountEntry) e2).getName());
            }
        };
    }

    @Override
    public void start() {
       // Both intervals are read as strings and parsed with Long.valueOf, so a non-numeric
       // property value throws NumberFormatException and start fails.
       super.init(Long.valueOf(BUCKET_INTERVAL_MS.get()),Long.valueOf(FLUSH_INTERVAL_MS.get()));
    }

}
