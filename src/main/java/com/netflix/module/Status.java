/*
 * Module lifecycle states; ModuleImpl.status() returns UNKNOWN when no annotated status method
 * yields a value.
 */
package com.netflix.module;

public enum Status {
	UNKNOWN,
	REGISTERED,
	CONFIGURING,
	CONFIGURED,
	INITIALIZING,
	INITIALIZED,
	SHUTTINGDOWN,
	SHUTDOWN;
}
