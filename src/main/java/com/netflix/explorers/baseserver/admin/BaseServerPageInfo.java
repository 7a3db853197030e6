package com.netflix.explorers.baseserver.admin;

/**
 * Describes one admin page. Each page's id should differ from every other page's id, because the
 * id alone identifies the page.
 */
public interface BaseServerPageInfo {
    
    /**
     * @return a unique id that identifies the page. Note that this should conform 
     * to valid url characters.
     */
    public String getPageId();

    /**
     * @return human readable name of the page.
     */
    public String getName();
    
    /**
     * @return page template (not including the extensions).
     */
    public String getPageTemplate();

    /**
     * @return a comma delimited list of packages to be scanned by Jersey if
     *         this page exposes Rest end-points.
     */
    public String getJerseyResourcePackageList();


    /**
     * @return if the page is enabled or not.
     */
    public boolean isEnabled();
    
}
