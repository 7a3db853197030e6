/*
 * Indexes applications in a concurrent map by their upper-cased name. Lookups therefore ignore
 * case, and adding an application whose name matches an existing one in any case replaces it.
 */
package com.netflix.discovery.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered applications, by name (names are upper case).
 */
public class Applications {

    private final Map<String, Application> applications = new ConcurrentHashMap<String, Application>();

    public void addApplication(Application app) {
        applications.put(app.getName().toUpperCase(), app);
    }

    /**
     * Returns a new list of the current values, in the map's order rather than sorted.
     */
    public List<Application> getRegisteredApplications() {
        return new ArrayList<Application>(applications.values());
    }

    public Application getRegisteredApplications(String appName) {
        // A null name returns null instead of reaching ConcurrentHashMap.get, which rejects null
        // keys.
        return appName == null ? null : applications.get(appName.toUpperCase());
    }

    public int size() {
        return applications.size();
    }

    @Override
    public String toString() {
        return "Applications" + applications.values();
    }
}
