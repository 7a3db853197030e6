/*
 * Declares the admin page with id tracers and display name Tracers, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage 
public class TracersPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "tracers";
	public static final String NAME = "Tracers";

	public TracersPage() {
		super(PAGE_ID, NAME);
	}
}
