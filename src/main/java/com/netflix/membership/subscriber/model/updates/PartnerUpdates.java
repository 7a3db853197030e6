package com.netflix.membership.subscriber.model.updates;

public class PartnerUpdates extends UpdatesContainer {

	/**
	 * Updates to partner acquisition fields
	 */
	public final static String PARTNER_NAME = "pname";
	/**
	 * CONN_STATUS equals AppleTvUpdates.CONN_STATUS; separate containers keep them apart.
	 */
	public final static String PARTNER_ID = "pid";

	/**
	 * The connection status string
	 */
	public final static String CONN_STATUS = "constat";
	
	public PartnerUpdates() {
		super();
	}
	
}
