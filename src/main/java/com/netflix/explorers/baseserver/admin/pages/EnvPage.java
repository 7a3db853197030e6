/*
 * Declares the admin page with id env and display name Environment, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class EnvPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "env";
	public static final String NAME = "Environment";

	public EnvPage() {
		super(PAGE_ID, NAME);
	}
}
