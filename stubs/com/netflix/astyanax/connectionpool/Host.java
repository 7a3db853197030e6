/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a Cassandra node.
 */
package com.netflix.astyanax.connectionpool;

/**
 * Keeps only name and port; the library's Host also holds an IP address.
 */
public class Host {
    private final String hostName;
    private final int port;

    public Host(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Host && ((Host) obj).hostName.equals(hostName) && ((Host) obj).port == port;
    }

    @Override
    public int hashCode() {
        return hostName.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return hostName + ":" + port;
    }
}
