/*
 * Declares the admin page with id counters and display name Counters, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class CountersPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "counters";
	public static final String NAME = "Counters";

	public CountersPage() {
		super(PAGE_ID, NAME);
	}
}
