/*
 * Lists two Apple TV connection states, each carrying a lowercase name that getName returns.
 */
package com.netflix.custeng.subscriber.model;

public enum AppleTvConnectionStatus {
    ENABLED("enabled"),
    DISABLED("disabled");

    private String name;

    private AppleTvConnectionStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
