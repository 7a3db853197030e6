/*
 * Collects diagnostic key/value pairs per thread and files them under a category in shared ring
 * buffers. Each thread gets its own instance from a ThreadVariable, and put adds to that
 * instance's current map. record moves that map into the category's buffer and starts a fresh one.
 * The category map is static and shared by all threads.
 */
package com.netflix.server.base;

import com.google.common.collect.MapMaker;
import com.netflix.lang.ThreadVariable;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DiagnosticData {
	private static final ThreadVariable<DiagnosticData> CURRENT = new ThreadVariable<DiagnosticData>(){
		@Override
		protected DiagnosticData initialValue()
		{
			return new DiagnosticData();
		}
	};
	
	private static final ILog LOG = LogManager.getLogger(DiagnosticData.class);

	/**
	 * Guava soft values let a category's buffer be reclaimed under memory pressure; the next
	 * record for that category then starts a new, empty buffer.
	 */
	private static ConcurrentMap<String, RingBuffer<Map<String, String>>> categoryMap = new MapMaker().softValues().makeMap();	
	private Map<String, String> dataMap = new ConcurrentHashMap<String, String>();
	
	private DiagnosticData(){};
	
	public static DiagnosticData get()
	{
		return CURRENT.get();
	}
	
	public void put(String key, String value)
	{
		dataMap.put(key, value);
	}
	
	/**
	 * Records the data already stored into a list associated to
	 * a context name (category) in a ring buffer of a finite size.
	 * If the <code>category</code> is <code>null</code>, no data is stored.
	 * 
	 * @param category The category associated to data.
	 */
	public void record(String category)
	{
		try {
			if (category != null) {
                RingBuffer<Map<String, String>> ringBuffer = null;

                ringBuffer = categoryMap.get(category);
                if (ringBuffer == null) {
                    RingBuffer<Map<String, String>> newRingBuffer = new RingBuffer<Map<String, String>>();
                    // When two threads race, putIfAbsent returns the buffer that won, and the
                    // losing thread's new buffer is discarded.
                    ringBuffer = categoryMap.putIfAbsent(category, newRingBuffer);
                    if (ringBuffer == null) {
                        ringBuffer = newRingBuffer;
                    }
                }

                ringBuffer.add(dataMap);
                // Replacing the map keeps later puts out of the recorded entry. With a null
                // category nothing is replaced, so the pairs carry over to the next record.
                dataMap = new ConcurrentHashMap<String, String>();
            }
		} catch (Throwable t) {
			LOG.error("Unable to record diagnostic data", t);
		}
	}
	
	
	@Override
	public String toString()
	{
		// Prints every category from every thread, not this instance's pending map.
		return categoryMap.toString();
	}
	
	@Deprecated
	public static Map<String, RingBuffer<Map<String, String>>> getCategoryMap()
	{
		return categoryMap;
	}
	
}
