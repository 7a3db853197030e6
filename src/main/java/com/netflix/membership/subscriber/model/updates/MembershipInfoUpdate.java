/*
 * Holds membership updates for a customer, keyed by the subscriber id, subscription id and
 * membership status names.
 */
package com.netflix.membership.subscriber.model.updates;

public class MembershipInfoUpdate extends UpdatesContainer {

	public final static String SUBSCRIBER_ID = "subscriber_id";
	public final static String SUBSCRIPTION_ID = "subscrip_id";
	public final static String MEMBERSHIP_STATUS = "memstatus";
	
	public MembershipInfoUpdate() {
		super();
	}
}
