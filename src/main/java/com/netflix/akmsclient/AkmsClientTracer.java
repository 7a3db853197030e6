/*
 * Named timing tracers for key validation, retrieval and notification. Every method appends the
 * account name to the enum's base name, so timings are kept separately per account.
 */
package com.netflix.akmsclient;

import com.netflix.logging.Tracer;

public enum AkmsClientTracer {
	
	KEY_VALIDATION_SUCCESS("akmsclient.key.validation.success"),
	KEY_VALIDATION_FAILURE("akmsclient.key.validation.failure"),
	KEY_RETRIEVAL_SUCCESS("akmsclient.key.retrieval.success"),
	KEY_RETRIEVAL_FAILURE("akmsclient.key.retrieval.failure"),
	KEY_NOTIFICATION("akmsclient.key.notification");

	
	private String name;
	
	private AkmsClientTracer(String name) {
		this.name = name;
	}
	
	/**
	 * Logs a duration the caller measured itself, by creating a tracer with that value and
	 * stopping it at once.
	 */
	public void logDuration(String accountName, long duration) {
		String fullTracerName = String.format("%s.%s", name, accountName);
		new Tracer(fullTracerName, duration).stopAndLogTracer();
	}
	
	public Tracer startTracer(String accountName) {
		String fullTracerName = String.format("%s.%s", name, accountName);
		return Tracer.startNewTracer(fullTracerName);
	}

	/**
	 * Adds a ".micro" suffix, so for account prod the name becomes
	 * akmsclient.key.notification.prod.micro, separate from the plain tracer.
	 */
	public Tracer startMicroTracer(String accountName) {
		String fullTracerName = String.format("%s.%s.micro", name, accountName);
		return Tracer.startMicroTracer(fullTracerName);
	}
}
