/*
 * Declares the admin page with id debugdata and display name Debug Data, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class DebugDataPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "debugdata";
	public static final String NAME = "Debug Data";

	public DebugDataPage() {
		super(PAGE_ID, NAME);
	}
}
