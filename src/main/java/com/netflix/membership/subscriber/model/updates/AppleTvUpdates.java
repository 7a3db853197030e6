package com.netflix.membership.subscriber.model.updates;

import java.util.List;

public class AppleTvUpdates  extends UpdatesContainer{

	/**
	 * The unique appletv id
	 */
	public static String APPLETV_ID = "appletvid";
	
	/**
	 * The connection status string
	 */
	public static final String CONN_STATUS = "constat";

	public AppleTvUpdates() {
		super();
	}
	
	/**
	 * The given list is kept as is, not copied, so later changes to it show up here.
	 */
	public AppleTvUpdates(List<VisitableVariant> upds) {
		super(upds);
	}
	
}
