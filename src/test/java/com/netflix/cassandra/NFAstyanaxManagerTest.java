/*
 * Tests NFAstyanaxManager keyspaces configured entirely from properties named
 * cluster.keyspace.astyanax.*. One has a server list and writes, reads, slices and deletes
 * columns, then reports itself in JSON and HTML. Others have no hosts or no discovery, or are
 * wrapped by the operation monkey that injects failures and latency. A registry snapshot taken
 * before the class and restored after it removes the monitors these keyspaces register.
 */
package com.netflix.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.astyanax.util.RangeBuilder;
import com.netflix.config.ConfigurationManager;

public class NFAstyanaxManagerTest {
    /**
     * Set in setUp and used in tearDown; it is static because JUnit class-level hooks are static.
     */
    private static MonitorRegistrySnapshot monitors;

    @BeforeClass
    public static void setUp() throws Exception {
        monitors = new MonitorRegistrySnapshot();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Unregisters every monitor added since setUp, so later tests in the same JVM see the
        // registry as it was.
        monitors.restore();
    }

    /**
     * Row keys, column names and column values are all strings.
     */
    private static final ColumnFamily<String, String> CF = new ColumnFamily<String, String>("things", StringSerializer.get(),
            StringSerializer.get());

    @Test
    public void keyspaceFromPropertiesStoresReadsSlicesAndDeletesAndIsMonitored() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("mgrcl.mgrks.astyanax.servers", "127.0.0.1:9160");
        // Without this, getKeyspace fails when the cluster is not found, as
        // keyspaceWithoutHostsOrDiscoveryFails shows for the default.
        ConfigurationManager.getConfigInstance().setProperty("mgrcl.mgrks.astyanax.failOnClusterNotFound", "false");
        NFAstyanaxManager manager = NFAstyanaxManager.getInstance();
        manager.initLibrary();
        Keyspace ks = manager.getKeyspace("mgrcl", "mgrks");

        MutationBatch m = ks.prepareMutationBatch();
        // Columns are put out of name order, and the reversed slice below still returns c, so
        // columns are read back in name order.
        m.withRow(CF, "row").putColumn("b", "two", null).putColumn("a", "one", null).putColumn("c", "three", null);
        m.execute();

        assertEquals("one", ks.prepareQuery(CF).getKey("row").getColumn("a").execute().getResult().getStringValue());
        ColumnList<String> last = ks.prepareQuery(CF).getKey("row")
                .withColumnRange(new RangeBuilder().setReversed(true).setLimit(1).build()).execute().getResult();
        assertEquals(1, last.size());
        assertEquals("c", last.getColumnByIndex(0).getName());

        m = ks.prepareMutationBatch();
        m.withRow(CF, "row").deleteColumn("a");
        m.execute();
        try {
            ks.prepareQuery(CF).getKey("row").getColumn("a").execute();
            fail("deleted column still read");
        } catch (NotFoundException expected) {
        }
        // Only b and c remain after a is deleted.
        assertEquals(2, ks.prepareQuery(CF).getKey("row").execute().getResult().size());

        // the same keyspace is handed out again, and the status page shows its host and counts
        assertTrue(ks == manager.getKeyspace("mgrcl", "mgrks"));
        StringWriter json = new StringWriter();
        manager.writeToJson(new PrintWriter(json));
        assertTrue(json.toString(), json.toString().contains("127.0.0.1"));
        // the missing column is counted apart, not as a failure
        assertTrue(json.toString(), json.toString().contains("\"operationSuccess\":5"));
        assertTrue(json.toString(), json.toString().contains("\"operationFailure\":0"));
        StringWriter html = new StringWriter();
        manager.writeToHtml(new PrintWriter(html));
        // The HTML view names the keyspace as cluster:keyspace.
        assertTrue(html.toString(), html.toString().contains("mgrcl:mgrks") && html.toString().contains("Topology"));
    }

    @Test
    public void keyspaceWithoutHostsOrDiscoveryFails() throws Exception {
        NFAstyanaxManager manager = NFAstyanaxManager.getInstance();
        // failOnClusterNotFound defaults to true, and there is no discovery client
        try {
            manager.getKeyspace("nodiscoverycl", "ks");
            fail("keyspace made without discovery");
        } catch (RuntimeException expected) {
        }
        ConfigurationManager.getConfigInstance().setProperty("nohostcl.ks.astyanax.failOnClusterNotFound", "false");
        // With failure on a missing cluster turned off, the keyspace is created without hosts, so
        // the first query fails instead.
        Keyspace ks = manager.getKeyspace("nohostcl", "ks");
        try {
            ks.prepareQuery(CF).getKey("row").execute();
            fail("read without hosts");
        } catch (NoAvailableHostsException expected) {
        }
    }

    @Test
    public void operationMonkeyFailsOperationsWithTheConfiguredProbability() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("monkeycl.ks.astyanax.servers", "127.0.0.1:9160");
        ConfigurationManager.getConfigInstance().setProperty("monkeycl.ks.astyanax.failOnClusterNotFound", "false");
        // Probability 1.0 makes every operation fail with MonkeyException.
        ConfigurationManager.getConfigInstance().setProperty("monkeycl.ks.astyanax.monkey.errorProbability", "1.0");
        Keyspace ks = NFAstyanaxManager.getInstance().getKeyspace("monkeycl", "ks");
        try {
            ks.prepareQuery(CF).getKey("row").execute();
            fail("the monkey let an operation through");
        } catch (MonkeyException expected) {
        }
        // Setting the property to 0 on the same keyspace stops the injection without rebuilding
        // it, and a read of a row never written comes back empty.
        ConfigurationManager.getConfigInstance().setProperty("monkeycl.ks.astyanax.monkey.errorProbability", "0");
        assertTrue(ks.prepareQuery(CF).getKey("row").execute().getResult().isEmpty());
    }

    @Test
    public void operationMonkeyInjectsFailuresAlsoWhenItInjectsLatency() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.servers", "127.0.0.1:9160");
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.failOnClusterNotFound", "false");
        // Latency is injected on every operation, and the bounds of 1 and 5 keep the delay small.
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.monkey.latencyProbability", "1.0");
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.monkey.latencyMin", "1");
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.monkey.latencyMax", "5");
        // Error probability is also 1.0, so the test checks that a delayed operation still fails
        // rather than only being slowed.
        ConfigurationManager.getConfigInstance().setProperty("slowmonkeycl.ks.astyanax.monkey.errorProbability", "1.0");
        Keyspace ks = NFAstyanaxManager.getInstance().getKeyspace("slowmonkeycl", "ks");
        try {
            ks.prepareQuery(CF).getKey("row").execute();
            fail("the monkey let an operation through");
        } catch (MonkeyException expected) {
        }
    }
}
