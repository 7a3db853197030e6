/*
 * Declares the admin page with id diagnosticdata and display name Diagnostics, passing both to the
 * base constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class DiagnosticDataPage extends AbstractBaseServerPageInfo {

	public static final String PAGE_ID = "diagnosticdata";
	public static final String NAME = "Diagnostics";

	public DiagnosticDataPage() {
		super(PAGE_ID, NAME);
	}
}
