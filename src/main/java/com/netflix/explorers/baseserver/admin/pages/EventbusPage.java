/*
 * Declares the admin page with id eventbus and display name Eventbus, and overrides the package
 * list so Jersey scans com.netflix.eventbus for its REST endpoints.
 */
package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;

@BaseServerAdminPage
public class EventbusPage extends AbstractBaseServerPageInfo {

    public static final String PAGE_ID = "eventbus";
    public static final String NAME = "Eventbus";

    public EventbusPage() {
        super(PAGE_ID, NAME);
    }
    
    @Override
    public String getJerseyResourcePackageList() {
        return "com.netflix.eventbus";
    }
}
