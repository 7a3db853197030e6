package com.netflix.logging.aggregator;

import com.netflix.logging.dto.CountEntry;

/**
 * Counts per category. Both increment forms return an int, and getValue can also take a
 * subcategory.
 */
public interface ICounterAggregator {
	/**
	 * Method to add to a Counter instance
	 */
	int increment(String category, int amount);
	
	/**
	 * No arg which increments by 1
	 */
	int increment(String category);

	/**
	 * Method to get the value against the category name
	 */
	CountEntry getValue(String category);
	
	/**
	 * Accepting both category and subcategory
	 */
	CountEntry getValue(String category, String subcategory);
	
	/**
	 * Will start the Aggregator
	 */
	void start();
	
	/**
	 * Will clear the data structure that holds the aggregated data
	 */
	void clear();
	
	/**
	 * Stop method to stop the aggregation interval
	 */
	void stop();
}
