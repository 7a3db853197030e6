/*
 * Declares the admin page with id props and display name Properties, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class PropertiesPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "props";
	public static final String NAME = "Properties";

	public PropertiesPage() {
		super(PAGE_ID, NAME);
	}
}
