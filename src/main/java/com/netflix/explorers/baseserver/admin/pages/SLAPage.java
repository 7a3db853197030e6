/*
 * Declares the admin page with id sla and display name SLA, passing both to the base constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage 
public class SLAPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "sla";
	public static final String NAME = "SLA";

	public SLAPage() {
		super(PAGE_ID, NAME);
	}
}
