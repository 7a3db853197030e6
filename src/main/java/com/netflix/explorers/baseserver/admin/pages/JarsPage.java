/*
 * Declares the admin page with id jars and display name Jars, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class JarsPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "jars";
	public static final String NAME = "Jars";

	public JarsPage() {
		super(PAGE_ID, NAME);
	}
}
