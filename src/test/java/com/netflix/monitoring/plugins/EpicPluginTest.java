/*
 * Registers one SearchStats object, with hits 42 as a counter and queue depth 7 as a gauge, before
 * each test and unregisters it afterwards. Cleanup also shuts the REST clients and clears the
 * configuration, so tests share no settings. The cloud test builds an Amazon InstanceInfo and
 * reads values off the collector by key: plugin name, instance id, then class, id and source name
 * joined by underscores. The data-center test reads the raw line protocol off a socket, and the
 * middle test passes if logStat throws nothing while no writer is open.
 */
package com.netflix.monitoring.plugins;

import com.netflix.appinfo.CloudInstanceConfig;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.aws.AWSManager;
import com.netflix.config.ConfigurationManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.niws.client.RestClientFactory;

import epicproxy.MetricsCollector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * EpicPlugin collects, on its schedule, the values of the objects registered with MonitorRegistry
 * and sends them to the metrics collector: in the cloud as a JSON POST through the "epicplugin"
 * REST client (here to the loopback collector stand-in), elsewhere in the line protocol on
 * netflix.epic.dc.host:port (here a loopback listener).
 */
public class EpicPluginTest {

    static class SearchStats {
        @MonitorId
        private final String name = "search";

        @Monitor(dataSourceName = "hits", type = DataSourceType.COUNTER)
        private final AtomicLong hits = new AtomicLong(42);

        @Monitor(dataSourceName = "queueDepth", type = DataSourceType.GAUGE)
        private final AtomicLong depth = new AtomicLong(7);
    }

    private final SearchStats stats = new SearchStats();

    @Before
    public void setUp() {
        // A period of 1 makes collections come soon after construction, well within the 15 s
        // limits below.
        ConfigurationManager.getConfigInstance().setProperty("netflix.epic.period", 1);
        // The plugin name leads each metric key and appears twice in the login line.
        ConfigurationManager.getConfigInstance().setProperty("netflix.epic.plugin.name", "epictest");
        ConfigurationManager.getConfigInstance().setProperty("netflix.monitoring.gc_collection.enabled", false);
        MonitorRegistry.getInstance().registerObject(stats);
    }

    @After
    public void cleanup() {
        MonitorRegistry.getInstance().unRegisterObject(stats);
        RestClientFactory.shutdownRestClients();
        // clear() drops every property set in setUp and the tests, so the next test starts from an
        // empty configuration.
        ConfigurationManager.getConfigInstance().clear();
    }

    @Test
    public void inTheCloudPostsTheRegisteredMonitorsToTheCollector() throws Exception {
        MetricsCollector collector = new MetricsCollector(0);
        // The epicplugin client is pointed straight at the collector's loopback port instead of
        // using a load balancer.
        ConfigurationManager.getConfigInstance().setProperty("epicplugin.niws.client.InitializeNFLoadBalancer", "false");
        ConfigurationManager.getConfigInstance().setProperty("epicplugin.niws.client.DeploymentContextBasedVipAddresses", "127.0.0.1:" + collector.getPort());
        // This instance id appears in the metric keys checked below.
        ConfigurationManager.getConfigInstance().setProperty("EC2_INSTANCE_ID", "i-epictest");
        InstanceInfo cloudInstance = new InstanceInfo(new CloudInstanceConfig("eureka"));
        // Confirms the instance counts as Amazon before the plugin is built.
        Assert.assertEquals(DataCenterInfo.Name.Amazon, cloudInstance.getDataCenterInfo().getName());
        EpicPlugin plugin = new EpicPlugin(new WriterFactory(AWSManager.getInstance()), cloudInstance, null);
        Double hits = null;
        Double depth = null;
        try {
            long deadline = System.currentTimeMillis() + 15000;
            // Polls every 200 ms, for at most 15 s, until both keys have appeared with values.
            while ((hits == null || depth == null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                for (Map.Entry<String, Double> e : collector.getResource().getValues().entrySet()) {
                    if (e.getKey().equals("epictest/i-epictest/SearchStats_search_hits")) {
                        hits = e.getValue();
                    } else if (e.getKey().equals("epictest/i-epictest/SearchStats_search_queueDepth")) {
                        depth = e.getValue();
                    }
                }
            }
        } finally {
            plugin.shutdown();
            collector.stop();
        }
        // Both values come back as Doubles: 42 and 7, as set in SearchStats.
        Assert.assertEquals(Double.valueOf(42), hits);
        Assert.assertEquals(Double.valueOf(7), depth);
    }

    @Test
    public void aStatLoggedWhileNoWriterIsOpenIsDropped() throws Exception {
        InstanceInfo dcInstance = new InstanceInfo(new MyDataCenterInstanceConfig("eureka", new DataCenterInfo() {
            public Name getName() {
                return Name.Netflix;
            }
        }));
        // The test passes if logStat returns without throwing; the stat is dropped.
        EpicPlugin plugin = new EpicPlugin(new WriterFactory(AWSManager.getInstance()), dcInstance, null);
        try {
            // between collection cycles (keepalive off) the plugin holds no writer
            plugin.logStat("SearchStats_search_queueDepth", DataSourceType.GAUGE, 7L);
        } finally {
            plugin.shutdown();
        }
    }

    @Test
    public void outsideTheCloudSendsTheLineProtocolToTheConfiguredHost() throws Exception {
        // Binds loopback with a backlog of 5. Accepting and reading time out after 15 s, so a
        // silent plugin fails the test instead of hanging it.
        ServerSocket collector = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        collector.setSoTimeout(15000);
        ConfigurationManager.getConfigInstance().setProperty("netflix.epic.dc.host", "127.0.0.1");
        ConfigurationManager.getConfigInstance().setProperty("netflix.epic.dc.port", collector.getLocalPort());
        InstanceInfo dcInstance = new InstanceInfo(new MyDataCenterInstanceConfig("eureka", new DataCenterInfo() {
            public Name getName() {
                return Name.Netflix;
            }
        }));
        EpicPlugin plugin = new EpicPlugin(new WriterFactory(AWSManager.getInstance()), dcInstance, null);
        List<String> lines = new ArrayList<String>();
        try {
            // Only the first connection is read, and its lines end when the plugin closes it.
            Socket socket = collector.accept();
            socket.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // the plugin closes the connection at the end of each collection
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            socket.close();
        } finally {
            plugin.shutdown();
            collector.close();
        }
        // The session opens with a login line naming the plugin name twice.
        Assert.assertEquals("login epictest epictest", lines.get(0));
        String all = lines.toString();
        // Each value line gives varName, node, type, interval and the value with six decimals. The
        // type of hits is left open, while queueDepth's type must be GAUGE.
        Assert.assertTrue(all, all.matches(".*Object varName=SearchStats_search_hits; node=[^;]*; type=\\w+; interval=\\d+; value=42\\.000000.*"));
        Assert.assertTrue(all, all.matches(".*Object varName=SearchStats_search_queueDepth; node=[^;]*; type=GAUGE; interval=\\d+; value=7\\.000000.*"));
    }
}
