/*
 * Declares the admin page with id appinfo and display name Info, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class AppInfoPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "appinfo";
	public static final String NAME = "Info";

	public AppInfoPage() {
		super(PAGE_ID, NAME);
	}
}
