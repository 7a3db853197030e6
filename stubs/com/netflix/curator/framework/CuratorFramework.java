/*
 * Stand-in for the ZooKeeper client framework (com.netflix.curator): a started client, handing
 * on to Apache Curator's client.
 */
package com.netflix.curator.framework;

public class CuratorFramework {
    private final org.apache.curator.framework.CuratorFramework client;

    public CuratorFramework(org.apache.curator.framework.CuratorFramework client) {
        this.client = client;
    }

    public org.apache.curator.framework.CuratorFramework getClient() {
        return client;
    }
}
