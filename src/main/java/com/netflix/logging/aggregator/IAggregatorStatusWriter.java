package com.netflix.logging.aggregator;

import java.io.PrintWriter;

/**
 * A interface that provides methods for a status page to print.
 */
public interface IAggregatorStatusWriter {
	/**
	 * Writes the status as html.
	 * @param out
	 */
	void writeToHtml(PrintWriter out, boolean showKey);
	/**
	 * Wites the status as json.
	 * @param out
	 */
	void writeToJson(PrintWriter out, boolean showKey);
}
