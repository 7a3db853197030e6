package com.netflix.server.base;

import javax.servlet.ServletRequest;

/**
 * Pluggable policy that decides, per servlet request, whether it is traced.
 */
public interface ICustomTraceChecker {
	
	/**
	 * Checks whether a request should be traced.
	 */
	CustomTraceDecision shouldRequestBeTraced(ServletRequest request);
}
