/*
 * Declares the admin page with id astyanax and display name Astyanax, passing both to the base
 * constructor.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class AstyanaxPage extends AbstractBaseServerPageInfo {

    public static final String PAGE_ID = "astyanax";
    public static final String NAME = "Astyanax";

    public AstyanaxPage() {
        super(PAGE_ID, NAME);
    }
}
