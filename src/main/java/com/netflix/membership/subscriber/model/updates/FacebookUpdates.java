/*
 * Holds a customer's Facebook field updates; its constants are the key names that callers pass to
 * the inherited mutate and delete methods, which append typed values to the shared update list.
 */
package com.netflix.membership.subscriber.model.updates;

public class FacebookUpdates extends UpdatesContainer {
	/**
	 * Field names for Facebook updates
	 */
	public final static String ID = "fbid";
	public final static String ACC_TOKEN = "acctok";
	public final static String FIRST_NAME = "fn";
	public final static String LAST_NAME  = "ln";
	public final static String PERM_VERSION = "permv";
	public final static String LARGE_IMAGE = "lg";
	public final static String SQUARE_IMAGE = "sq";
	public final static String PRIMARY_IMAGE = "pr";
	
	public FacebookUpdates() {
		super();
	}
}
