/*
 * Keeps one report in memory as an app name and metrics keyed by name; close can append the
 * message to the static MESSAGES list, which all instances share.
 */
package com.netflix.monitoring.plugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryStatWriter implements IStatWriter {
	public static class Message {
		public String appName;
		public Map<String, Metric> metrics;

		public Message() {
			this.appName = null;
			this.metrics = new HashMap<String, Metric>();
		}

		@Override
		public String toString() {
			return String.format("Message(%s,%s)", appName, metrics.toString());
		}
	}

	/**
	 * Synchronized list shared across all writers and threads; it grows by one message per close
	 * of a writer built with addToList true.
	 */
	public static List<Message> MESSAGES = Collections.synchronizedList(new ArrayList<Message>());
	private final Message _message;
	private final boolean _addToList;

	public MemoryStatWriter() {
		this(false);
	}

	public MemoryStatWriter(boolean addToList) {
		_message = new Message();
		_addToList = addToList;
	}

	@Override
	public void writeSettings(final String appName) throws IOException {
		_message.appName = appName;
	}

	@Override
	public void writeValue(final Metric metric) throws IOException {
		// A later metric with the same name replaces the earlier one.
		_message.metrics.put(metric.name(), metric);
	}

	@Override
	public void close() throws IOException {
		// The default constructor passes false, so its message is reachable only through
		// getMessage.
		if (_addToList) {
			MESSAGES.add(_message);
		}
	}

	public Message getMessage() {
		// Returns the live message, which later writes keep changing.
		return _message;
	}
}
