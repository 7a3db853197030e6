/*
 * Vip-address variant of PingDiscovery that reports every server alive.
 */
package com.netflix.loadbalancer;

/**
 * Ping implementation for a vipAddress which always reports a server as alive.
 */
@Deprecated
public class PingDiscoveryUsingVipAddress extends PingDiscovery {

    String vipAddress;
    boolean isSecure = false;

    private PingDiscoveryUsingVipAddress() {
    }

    public PingDiscoveryUsingVipAddress(String vipAddress, boolean isSecure) {
        super();
        this.vipAddress = vipAddress;
        // isSecure exists both here and in PingDiscovery; the constructor sets both, so this field
        // and isSecure() agree.
        this.isSecure = isSecure;
        setSecure(isSecure);
    }

    @Override
    public NFLoadBalancer getLb() {
        return lb;
    }

    @Override
    public void setLb(NFLoadBalancer lb) {
        this.lb = lb;
    }

    /*
     * @see com.netflix.loadbalancer.IPing#isAlive(com.netflix.loadbalancer.Server)
     */
    @Override
    public boolean isAlive(Server server) {
        return true;
    }
}
