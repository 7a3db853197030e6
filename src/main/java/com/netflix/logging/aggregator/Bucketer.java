package com.netflix.logging.aggregator;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.dto.FlushableEntry;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bucketer has as an internal structure, a set of entries 
 * indexed by a time interval. This is to allow for quick rotation 
 * of the entries; at "flush" time, these are handed off in their 
 * entirety to "logEvent" for logging purposes. On flush each of
 * the entries gets the flush timestamp and the timestamp of its bucket.
 * 
 * Calculation for bucket index:     elapsedIntervals % numberOfBuckets; 
 * Calculation for bucket timestamp: getBaseTime() + elapsedIntervals * bucketIntervalMs;
 */
public abstract class Bucketer {
    private static final ILog LOGGER =  LogManager.getLogger(Bucketer.class);
    
    /**
     * A ring of per-bucket maps. currentBucket picks the one being written, and mBucketTimestamp
     * holds the start time of each slot.
     */
    protected ConcurrentHashMap[] mBucketMap;
    protected long[] mBucketTimestamp;
    /**
     * Volatile so writer threads see the rotation made on the timer thread. It stays -1 until init
     * runs.
     */
    protected volatile int currentBucket = -1;
    protected Object lock = new Object();
    private int numberOfBuckets; 
    private long bucketIntervalMs = -1l;
    private long flushIntervalMs = -1l;
    private int bucketInitialCapacity = 500;
    private long bucketAssignmentIntervalMs = 60000L;
    private FlushTask flushTask = new FlushTask();
    private BucketAssignmentTask bucketAssignmentTask = new BucketAssignmentTask();
    private Timer timer;
    private final String TIME_ZONE = "GMT";
    private final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    protected final DateFormat mLocalDateFormat = new SimpleDateFormat(DATE_FORMAT);
    private TimeZone tz = TimeZone.getTimeZone(TIME_ZONE);

    protected Bucketer() {

    }

    public void accept(Visitor visitor) {
        visitor.beginBucketer(this);
        for (int i = 0; i < mBucketMap.length; i++) {
            ConcurrentHashMap bucket = mBucketMap[i];
            // Formatted in GMT, but only after init has set the time zone.
            String hour = mLocalDateFormat.format(Long.valueOf(mBucketTimestamp[i]));
            Object[] entries = bucket.values().toArray();
            Arrays.sort(entries, createEntryComparator());
            for (Object entry : entries) {
                visitor.beginEntry(entry, hour);
                visitor.endEntry(entry);
            }
        }
        visitor.endBucketer(this);
    }

    protected abstract Comparator createEntryComparator();

    /**
     * We break off the hashtables of entries every "bucketIntervalMs"
     */
    protected void init(long bucketIntervalMs, long flushIntervalMs) {
        mLocalDateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        this.bucketIntervalMs = bucketIntervalMs;
        this.flushIntervalMs = flushIntervalMs;
        LOGGER.info("Bucket interval set to:"+bucketIntervalMs);
        LOGGER.info("Flush interval set to:"+flushIntervalMs);
        
        // With hourly buckets and a 15 minute flush, 900000/3600000 + 1 gives 1, which is raised
        // to 2. There are always at least two slots, so rotation moves to a different map.
        numberOfBuckets = (int) (flushIntervalMs / bucketIntervalMs) + 1;
        if(numberOfBuckets < 2)
        	numberOfBuckets = 2;
        
        mBucketMap = new ConcurrentHashMap[numberOfBuckets];
               
        for( int i = 0; i < mBucketMap.length; i++) {
        	mBucketMap[i] = new ConcurrentHashMap(bucketInitialCapacity);
        }
        
        mBucketTimestamp = new long[numberOfBuckets];

        long numberOfIntervalsElapsed = getElapsedIntervalsSoFar();
        
        LOGGER.info("Number of intervals for :"+bucketIntervalMs+" " + numberOfIntervalsElapsed);
        long bucketTime = getBaseTime().getTimeInMillis() + (numberOfIntervalsElapsed * bucketIntervalMs);
        // The cast binds before %, so the elapsed count is narrowed to int first. The index stays
        // exact while the count fits in an int.
        int whichBucket = (int)numberOfIntervalsElapsed%numberOfBuckets;
        currentBucket = whichBucket;
        mBucketTimestamp[currentBucket] = bucketTime;
        LOGGER.info("bucket "+ whichBucket + " : " + new Date(mBucketTimestamp[whichBucket]));
        // Now do the rest
        for( int i = 1 ; i < numberOfBuckets ; i++ ) {
        	bucketTime = getBaseTime().getTimeInMillis() + ((numberOfIntervalsElapsed + i) * bucketIntervalMs);
            whichBucket = (int)(numberOfIntervalsElapsed + i)%numberOfBuckets;
            mBucketTimestamp[whichBucket] = bucketTime;
            LOGGER.info("bucket "+ whichBucket + " : " + new Date(mBucketTimestamp[whichBucket]));
        }
        
        // A daemon timer, so it does not keep the JVM alive.
        timer = new Timer("Bucketer",true); // should be daemon timer
        flushTask = new FlushTask();
        bucketAssignmentTask = new BucketAssignmentTask();
        timer.scheduleAtFixedRate(flushTask,new Date(System.currentTimeMillis() + flushIntervalMs),flushIntervalMs);
        // The first rotation fires at the end of the current bucket, which keeps rotations on
        // interval boundaries.
        timer.scheduleAtFixedRate(bucketAssignmentTask,new Date(mBucketTimestamp[currentBucket] + bucketIntervalMs),bucketIntervalMs);
    }
    
    private class FlushTask extends TimerTask {
        @Override
        public void run() {
            LOGGER.debug("Flushing Bucket");
            try {
                flush();
            } catch( Throwable t ) {
            	LOGGER.error(t);
            }
        }
    }
    
    private class BucketAssignmentTask extends TimerTask {
        @Override
        public void run() {
            try {
                // The next start time comes from the previous slot plus the interval, not the
                // clock, so bucket times stay on the grid.
                long newBucketTime = mBucketTimestamp[currentBucket] + bucketIntervalMs;
                currentBucket = (currentBucket + 1) % numberOfBuckets;
                mBucketTimestamp[currentBucket] = newBucketTime;
            } catch(Throwable t) {
                LOGGER.error(t);
            }
        }
    }
    
    private void flush() {
        Timestamp flushTimestamp = new Timestamp(System.currentTimeMillis());
        FlushableEntry newEntry = null;
        // Loop through all of our buckets and for each
        // bucket, flush all of the aggregated global messages
        // that have been addded to the hashtable
        for( int tableNum = 0; tableNum < mBucketMap.length; tableNum++) {
            Timestamp bucketTimestamp = new Timestamp(mBucketTimestamp[tableNum]);

            // Now for each global entry in that hashtable, set the corresponding
            // entries' flush/bucket times and hand them to logEvent
            Iterator iter = mBucketMap[tableNum].values().iterator();
            FlushableEntry entry = null;
            
            while( iter.hasNext() ){
            	// Timestamps are set before the entry leaves the map. The entry is handed to
            	// logEvent only after it has been removed.
            	entry = (FlushableEntry)iter.next();
            	entry.setFlushTimestamp(flushTimestamp);
                entry.setCacheIntervalMs(bucketIntervalMs);
                entry.setBucketTimestamp(bucketTimestamp);
                
                synchronized(entry) {
                	try {
                		iter.remove();
                	} catch ( Exception e ) {
                    	LOGGER.error(e);
                    }
                }   
                logEvent(entry);
            }
        }
    }

    abstract void logEvent(FlushableEntry entry);

    /**
     * Requires init to have run, because the timer is created there. The final flush logs pending
     * entries before the tasks stop.
     */
    public void stop() {
    	LOGGER.info("Stopping " + getClass().getName());
        flush();
        flushTask.cancel();
        bucketAssignmentTask.cancel();
        timer.cancel(); //Terminates the timer thread.
     }

    public void clear() {
    	// Drops all entries without logging them, unlike stop.
    	synchronized (mBucketMap) {
            // Loop through all of our buckets and for each
            // bucket, clear global messages that have been addded to the hashtable
			for (int i = 0; i < numberOfBuckets; i++) {
				mBucketMap[i].clear();
			}
    	}
    }
    
    public abstract void start();
    
    public interface Visitor {
        void beginBucketer(Bucketer bucketer);
        void endBucketer(Bucketer counter);
        void beginEntry(Object entry,String timestamp);
        void endEntry(Object entry);
    }
    
    /*
     * Fixed starting point to base our intervals from.
     * @return January 1, 2008 00:00:000
     */
    private Calendar getBaseTime(){
        Calendar localCalendar = Calendar.getInstance(tz);
        localCalendar.set(2008,0, 1, 0, 0, 0);
        localCalendar.set(Calendar.MILLISECOND,0);   
        return localCalendar;
    }

    /*
     * Get the current time
     * @return Calendar representing the current time in GMT
     */
    private Calendar getCurrentTime()  {   
        return Calendar.getInstance(tz);
    }

    /*
     * Get the number of time intervals that have elapsed
     * since our base time
     * @return number of intervals (buckets)
     */
    private long getElapsedIntervalsSoFar() {
        return ((getCurrentTime().getTimeInMillis() - getBaseTime().getTimeInMillis())/bucketIntervalMs);
    }

}
