/*
 * Declares the admin page with id niws and display name NIWS, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class NIWSPage extends AbstractBaseServerPageInfo {

    public static final String PAGE_ID = "niws";
    public static final String NAME = "NIWS";

    public NIWSPage() {
        super(PAGE_ID, NAME);
    }
}
