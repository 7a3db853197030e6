/*
 * Declares the admin page with id jmx and display name JMX, passing both to the base constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage 
public class JmxPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "jmx";
	public static final String NAME = "JMX";

	public JmxPage() {
		super(PAGE_ID, NAME);
	}
}
