/*
 * Carries an app's lookup details (name, version and security) plus a balancer reference, but
 * isAlive ignores all of them and reports every server alive.
 */
package com.netflix.loadbalancer;

/**
 * Ping implementation that holds the discovery lookup details of an app
 * and always reports a server as alive.
 */
public class PingDiscovery implements IPing {

    String appName;
    String version;
    boolean isSecure;
    NFLoadBalancer lb = null;

    public PingDiscovery() {

    }

    public PingDiscovery(String appName, String version, boolean isSecure) {
        super();
        this.appName = appName;
        this.version = version;
        this.isSecure = isSecure;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    public NFLoadBalancer getLb() {
        return lb;
    }

    public void setLb(NFLoadBalancer lb) {
        this.lb = lb;
    }

    /*
     * @see com.netflix.loadbalancer.IPing#isAlive(com.netflix.loadbalancer.Server)
     */
    @Override
    public boolean isAlive(Server server) {

        // No check is made here, so whether a server is used depends on the server list it arrives
        // in, not on this ping.
        return true;

    }
}
