/*
 * Declares the admin page with id discovery and display name Discovery, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class DiscoveryPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "discovery";
	public static final String NAME = "Discovery";

	public DiscoveryPage() {
		super(PAGE_ID, NAME);
	}
}
