/*
 * Declares the admin page with id hystrix and display name Hystrix, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage 
public class HystrixPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "hystrix";
	public static final String NAME = "Hystrix";

	public HystrixPage() {
		super(PAGE_ID, NAME);
	}
}
