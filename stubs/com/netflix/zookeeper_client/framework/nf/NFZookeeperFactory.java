/*
 * Stand-in for the platform's ZooKeeper client factory (com.netflix.zookeeper_client): one
 * started Apache Curator client per namespace, connected to zookeeper.connectString, or, when that
 * is unset, to an in-process ZooKeeper test server (Curator's TestingServer) on a free loopback port.
 */
package com.netflix.zookeeper_client.framework.nf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.TestingServer;

import com.netflix.config.NetflixConfiguration;
import com.netflix.curator.framework.CuratorFramework;

public class NFZookeeperFactory {
    private static final ConcurrentMap<String, CuratorFramework> clients = new ConcurrentHashMap<String, CuratorFramework>();
    private static TestingServer server;

    private static synchronized String getConnectString() throws Exception {
        String connectString = NetflixConfiguration.getConfigInstance().getString("zookeeper.connectString", null);
        if (connectString != null) {
            return connectString;
        }
        if (server == null) {
            server = new TestingServer(true);
        }
        return server.getConnectString();
    }

    public static synchronized CuratorFramework getClientFramework(String namespace) throws Exception {
        CuratorFramework client = clients.get(namespace);
        if (client == null) {
            org.apache.curator.framework.CuratorFramework curator = CuratorFrameworkFactory.builder().connectString(getConnectString())
                    .namespace(namespace).retryPolicy(new ExponentialBackoffRetry(100, 3)).build();
            curator.start();
            client = new CuratorFramework(curator);
            clients.put(namespace, client);
        }
        return client;
    }
}
