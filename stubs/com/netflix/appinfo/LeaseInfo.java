/*
 * Stand-in for the outside appinfo LeaseInfo: how often an instance renews its registration and
 * how long the registration lasts without renewal.
 */
package com.netflix.appinfo;

public class LeaseInfo {

    private final int renewalIntervalInSecs;
    private final int durationInSecs;

    public LeaseInfo(int renewalIntervalInSecs, int durationInSecs) {
        this.renewalIntervalInSecs = renewalIntervalInSecs;
        this.durationInSecs = durationInSecs;
    }

    @Override
    public String toString() {
        return "renewal every " + renewalIntervalInSecs + "s, expires after " + durationInSecs + "s";
    }
}
