/*
 * Represents a server endpoint whose identity is the "host:port" id built once in the constructor.
 * equals, hashCode and toString all go through that id, so two instances with the same host and
 * port count as one server whatever their zone or alive flag.
 */
package com.netflix.loadbalancer;

/**
 * A server a load balancer can choose: host, port and zone, identified by "host:port".
 */
public class Server {

    public static final String UNKNOWN_ZONE = "UNKNOWN";

    private String host;
    private int port = 80;
    private String id;
    private String zone = UNKNOWN_ZONE;
    /**
     * Volatile, so a setAlive on one thread is seen by isAlive on others without locking; a new
     * server starts as not alive.
     */
    private volatile boolean isAliveFlag;

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
        this.id = host + ":" + port;
        isAliveFlag = false;
    }

    public void setAlive(boolean isAliveFlag) {
        this.isAliveFlag = isAliveFlag;
    }

    public boolean isAlive() {
        return isAliveFlag;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getHostPort() {
        return host + ":" + port;
    }

    public String getId() {
        return id;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Server)) {
            return false;
        }
        // Only ids are compared; for example, two servers built with ("a", 80) are equal even when
        // one has zone "us-east" and the other UNKNOWN.
        return getId().equals(((Server) obj).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
