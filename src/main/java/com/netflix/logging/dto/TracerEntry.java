/*
 * Accumulates timing samples for one named tracer. addPoint updates count, total, min and max,
 * then files the value into one of eight fixed buckets, keeping a hit count and a running sum for
 * each bucket. The @Column getters report bucket counts, extremes, mean and percentiles, each
 * percentile being the average of the bucket that holds the target rank. Min and max change under
 * the instance lock, while the total and the buckets change outside it, so a reader running
 * alongside addPoint can see the new count before the bucket update.
 */
package com.netflix.logging.dto;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.EventType;
import com.netflix.logging.annotations.StaticColumn;
import com.netflix.logging.annotations.Table;
import com.netflix.logging.util.LoggingUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * An Entry recording a tracer measurement.
 */

@EventType(value = "TRACER_EVENTS")
@Table(value = "WEB_TRACERS")
public class TracerEntry extends FlushableEntry implements Annotatable {

	public static final int  numHistogramPoints = 8;
	
	private AtomicInteger mNumPoints = new AtomicInteger(0);
	private AtomicLong mTotal = new AtomicLong(0);
	private AtomicLong mMax = new AtomicLong(0);
	private AtomicLong mMin = new AtomicLong(0);
	/**
	 * Bucket i counts the values that fell in its range; mHistogramTotal holds their sum, so sum
	 * divided by count gives the bucket's average.
	 */
	public AtomicInteger mHistogram[] = new AtomicInteger[numHistogramPoints];
	private AtomicLong mHistogramTotal[] = new AtomicLong[numHistogramPoints];
	private String mName;
	@StaticColumn(value = "SERVER")
	public static String hostName = LoggingUtil.getHostName();
	@StaticColumn(value = "SID")
	public static int serverId;
	@Deprecated
	public static int countryId;
	public static int tracerTest;
	private int countryIdnew;
	public TracerEntry(String name,int countryId) {
		// The arrays start with null slots, so every bucket is filled here before addPoint or a
		// getter touches it.
		for(int i=0;i<numHistogramPoints;i++){
			mHistogram[i] = new AtomicInteger(0);
			mHistogramTotal[i] = new AtomicLong(0);
		}
		mName = name;
		this.countryIdnew=countryId;
		
	}

	public void addPoint(long value) {

		synchronized(this){
			int numPoints = mNumPoints.incrementAndGet();

			// mMin and mMax start at 0, so the first point sets both whatever its value; otherwise
			// a series of positive values would keep a min of 0.
			if(value > mMax.get() || numPoints == 1){
				mMax.set(value);
			}
			if(value < mMin.get() || numPoints == 1){
				mMin.set(value);
			}
		}

		mTotal.addAndGet(value);
		
		int pointIndex = 0;
		// Upper bounds are exclusive: 10, 50, 100, 500, 1000, 5000 and 10000. For example, 75
		// lands in bucket 2 (HIST3), 10000 and above go to bucket 7, and negative values go to
		// bucket 0.
		if(value < 10){
			pointIndex = 0;
		}
		else if(value < 50){
			pointIndex = 1;
		}
		else if(value < 100){
			pointIndex = 2;
		}
		else if(value < 500){
			pointIndex = 3;
		}
		else if(value < 1000){
			pointIndex = 4;
		}
		else if(value < 5000){
			pointIndex = 5;
		}
		else if(value < 10000){
			pointIndex = 6;
		}
		else {
			pointIndex = 7;
		}
		
		mHistogram[pointIndex].incrementAndGet();
		mHistogramTotal[pointIndex].addAndGet(value);
	}

	public static int getNumHistogramPoints() {
		return numHistogramPoints;
	}

	@Column(value = "HIST1")
	public int getHist1(){
		return mHistogram[0].get();
	}
	
	@Column(value = "HIST2")
	public int getHist2(){
		return mHistogram[1].get() ;
	}
	
	@Column(value = "HIST3")
	public int getHist3(){
		return mHistogram[2].get() ;
	}
	
	@Column(value = "HIST4")
	public int getHist4(){
		return mHistogram[3].get() ;
	}
	
	@Column(value = "HIST5")
	public int getHist5(){
		return mHistogram[4].get() ;
	}
	
	@Column(value = "HIST6")
	public int getHist6(){
		return mHistogram[5].get() ;
	}
	
	@Column(value = "HIST7")
	public int getHist7(){
		return mHistogram[6].get() ;
	}
	
	@Column(value = "HIST8")
	public int getHist8(){
		return mHistogram[7].get() ;
	}
	
	@Column(value = "MAX_VALUE")
	public long getMax(){
		return mMax.get();
	}
	
	@Column(value = "MIN_VALUE")
	public long getMin(){
		return mMin.get();
	}
	
	@Column(value = "TRACER_NAME")
	public String getName() {
		return mName;
	}
	
	@Column(value = "NUM_POINTS")
	public long getNumPoints() {
		return mNumPoints.get();
	}
	
	@Column(value = "MEAN_VALUE")
	public long getMean() {
		// Integer division truncates, e.g. a total of 25 over 4 points gives 6; with no points the
		// long division throws ArithmeticException.
		return mTotal.get() / mNumPoints.get();
	}
	
	public double getTotal(){
		return mTotal.get();
	}
	
	@Column(value = "PERCENTILE_99")
	public long getPercentile99() {
		return calculatePercentile(99);
	}
	
	@Column(value = "PERCENTILE_95")
	public long getPercentile95() {
		return calculatePercentile(95);
	}
	
	@Column(value = "MEDIAN")
	public long getMedian() {
		return calculatePercentile(50);
	}	
	
	@Column(value = "COUNTRY_ID")
	public int getCountryId() {
		return countryIdnew;
	}
	
	// Estimates the percentile from the histogram buckets' average values
	private long calculatePercentile(int p){
		try{
		
	        // p times (count + 1) is computed in int before dividing by 100.0; e.g. p 50 with 10
	        // points gives 5.5, so intPos is 5, and with no points intPos is 0.
	        double pos = p * (mNumPoints.get() + 1) / 100.0;
	        double fpos = Math.floor(pos);
	        int intPos = (int) fpos;
	        
	        int lowerIndex = -1;
	        int upperIndex = -1;
	        int cumulativeHistPoints = 0;
	        int histLength = mHistogram.length;
	        
	        for(int i=0;i<histLength;i++){
	        	cumulativeHistPoints += mHistogram[i].get();
	        	// lowerIndex is the first bucket whose running count reaches intPos - 1, and
	        	// upperIndex the first that reaches intPos. Continuing the example with bucket
	        	// counts 3 and 4, both become bucket 1 once the running count hits 7.
	        	if(cumulativeHistPoints >= (intPos - 1) && lowerIndex == -1){
	        		lowerIndex = i;
	        	}
	        	if(cumulativeHistPoints >= intPos && upperIndex == -1){
	        		upperIndex = i;
	        	}
	        	if(lowerIndex != -1 && upperIndex != -1){
	        		break;
	        	}
	        }
	        
	        long upper = 0;
	        if(mHistogram[upperIndex].get() != 0){
	        	upper = mHistogramTotal[upperIndex].get() / mHistogram[upperIndex].get();
	        }
	        // Only lower is returned; it keeps the upper bucket's average when the lower bucket is
	        // empty, and stays 0 when both are empty, as with no points.
	        long lower = upper;
	        
	        if(lowerIndex != -1){
	        	if(mHistogram[lowerIndex].get() != 0 && mHistogram[lowerIndex].get() != 0){
	        		lower = mHistogramTotal[lowerIndex].get() / mHistogram[lowerIndex].get();
	        	}
	        }
	       
	        return lower;
	        
	    }
		catch(Throwable th){
			th.printStackTrace();
			return -1;
		}	        
	}
}
