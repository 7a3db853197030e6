package com.netflix.explorers.baseserver.admin.pages;

import com.netflix.explorers.baseserver.admin.BaseServerPageInfo;

/**
 * An admin page of the base server explorer: its template is
 * {@code /baseserver/<page id>/index}, its resources are in the base server resources package.
 */
public abstract class AbstractBaseServerPageInfo implements BaseServerPageInfo {

    private final String pageId;
    private final String name;

    protected AbstractBaseServerPageInfo(String pageId, String name) {
        this.pageId = pageId;
        this.name = name;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPageTemplate() {
        return "/baseserver/" + pageId + "/index";
    }

    @Override
    public String getJerseyResourcePackageList() {
        return "com.netflix.explorers.baseserver.resources";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
