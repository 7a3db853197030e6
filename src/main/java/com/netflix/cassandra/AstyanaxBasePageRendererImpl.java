/*
 * Renders a status page for Astyanax client contexts as HTML or JSON, first for every keyspace
 * context and then for every cluster context. renderHtml gives each context a left column with its
 * configuration and a right column with its host ring, its pool monitor counters and, for
 * keyspaces only, its token topology. renderJson builds a single object holding the same kinds of
 * data, keyed by "cluster:keyspace" or by cluster name. Every table is drawn with the inherited
 * startTable, appendRow and endTable helpers, and each table keeps its own running row counter for
 * appendRow.
 */
package com.netflix.cassandra;

import com.google.common.collect.Lists;
import com.netflix.astyanax.AstyanaxConfiguration;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Cluster;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.HostStats;
import com.netflix.astyanax.connectionpool.impl.TokenHostConnectionPoolPartition;
import com.netflix.astyanax.connectionpool.impl.Topology;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AstyanaxBasePageRendererImpl extends BasePageRenderer {
    private static final ILog LOG = LogManager.getLogger(AstyanaxBasePageRendererImpl.class); 
    /**
     * Shared pattern for the Score and Mean columns; renderRingHtml formats with a per-call clone
     * rather than with this instance, because DecimalFormat holds mutable state and concurrent
     * page requests could otherwise share it.
     */
    private static DecimalFormat TIME_FORMATTER = new DecimalFormat(".00");
    /**
     * Contexts keyed by caller-chosen names; only the values are iterated, so these keys never
     * reach the output.
     */
    private final Map<String, AstyanaxContext<Keyspace>> keyspaces;
    private final Map<String, AstyanaxContext<Cluster>> clusters;

    /**
     * Both maps are kept by reference, so contexts the caller adds to or removes from them later
     * appear on the next render.
     */
    public AstyanaxBasePageRendererImpl(Map<String, AstyanaxContext<Keyspace>> keyspaces, 
            Map<String, AstyanaxContext<Cluster>> clusters) {
        super("astyanax", "Astyanax");
        this.keyspaces = keyspaces;
        this.clusters  = clusters;
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h3>Astyanax Cassandra Client</h3>");

        // Each keyspace becomes one block cleared below the previous one, with a 25% config column
        // floated beside a 70% stats column.
        for (AstyanaxContext<Keyspace> ks : keyspaces.values()) {
            out.println("<div style='clear:both;'>");
            out.append("<h2>")
               .append(ks.getClusterName() + ":" + ks.getKeyspaceName())
               .append("</h2>");
            out.append("<div style='width:25%;float:left;padding:5px'>");
            renderConfigHtml(ks.getAstyanaxConfiguration(), ks.getConnectionPoolConfiguration(), out);
            out.append("</div>");
            out.append("<div style='width:70%;float:left;padding:5px'>");
            out.println("<div>");
            // The host stats are copied into a new list because renderRingHtml sorts its argument
            // in place, which leaves the monitor's own map untouched.
            renderRingHtml(new ArrayList<HostStats>(ks.getConnectionPoolMonitor().getHostStats().values()), out);
            out.println("</div>");
            out.println("<div>");
            renderMonitorStatsHtml(ks.getConnectionPoolMonitor(), out);
            out.println("</div>");
            out.println("<div>");
            // Topology is read from the keyspace's connection pool; the cluster loop below has no
            // such call and renders no topology section.
            renderTopologyAsHtml(ks.getConnectionPool().getTopology(), out);
            out.println("</div>");

            out.println("</div>");
            out.println("</div>");
        }

        // Same layout as the keyspace loop, titled by cluster name alone and without the topology
        // section.
        for (AstyanaxContext<Cluster> cl : clusters.values()) {
            out.println("<div style='clear:both;'>");
            out.append("<h2>")
               .append(cl.getClusterName())
               .append("</h2>");
            out.append("<div style='width:25%;float:left;padding:5px'>");
            renderConfigHtml(cl.getAstyanaxConfiguration(), cl.getConnectionPoolConfiguration(), out);
            out.append("</div>");
            out.append("<div style='width:70%;float:left;padding:5px'>");
            out.println("<div>");
            renderRingHtml(new ArrayList<HostStats>(cl.getConnectionPoolMonitor().getHostStats().values()), out);
            out.println("</div>");
            out.println("<div>");
            renderMonitorStatsHtml(cl.getConnectionPoolMonitor(), out);
            out.println("</div>");
            out.println("</div>");
            out.println("</div>");
        }
    }
    
    /**
     * Lists each token partition with the names of the hosts whose pools serve it, one row per
     * token in the map's key order.
     */
    private void renderTopologyAsHtml(Topology<?> topology, PrintWriter out) {
        out.append("<h3>Topology</h3>");
        
        int count = 0;
        startTable(out, false, "Token", "Hosts");
        Map<String, ?> partitions = topology.getPartitions();
        for (String token : partitions.keySet()) {
            // The cast throws ClassCastException if the topology holds any partition of another
            // type.
            TokenHostConnectionPoolPartition<?> partition = (TokenHostConnectionPoolPartition<?>) partitions.get(token);
            partition.getPools();
            List<String> hosts = Lists.newArrayList();
            for (HostConnectionPool<?> host : partition.getPools()) {
                hosts.add(host.getHost().getHostName());
            }
            // Sorting gives a stable comma-joined host list in the cell, e.g. pools for "b" and
            // "a" print as "a,b".
            Collections.sort(hosts);
            
            appendRow(out, count++, 
                token, 
                StringUtils.join(hosts, ",")
                );
        }
        endTable(out);
    }

    /**
     * Emits the table CSS inline, sorts the hosts, writes one row of pool and host counters for
     * each, and ends with a one-line summary.
     */
    private void renderRingHtml(List<HostStats> hosts, PrintWriter out) {
        out.println("<style type='text/css'>");
        out.println("table.list {border:1px solid black;}");
        out.print  ("th.list,td.list,th.rightmost,td.rightmost");
        out.print  (" {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;");
        out.println("font-size:9pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
        out.println("th.list,th.rightmost {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
        out.println("th.rightmost,td.rightmost {border-right:none}");
        out.println("tr.even {background-color:#ffffff}");
        out.println("tr.odd {background-color:#eeeeff}");
        out.println("</style> ");

        out.append("<h3>Ring</h3>");
        // In-ring hosts come before the others, and within each group hosts are ordered by the
        // text of their Host; e.g. an out-of-ring "a" sorts after an in-ring "z".
        Collections.sort(hosts, new Comparator<HostStats>() {
            @Override
            public int compare(HostStats arg0, HostStats arg1) {
                if (arg0.isInRing() == arg1.isInRing())
                    return arg0.getPool().getHost().toString().compareTo(arg1.getPool().getHost().toString());
                if (arg0.isInRing())
                    return -1;
                return 1;
            }
        });
        startTable(out, false, 
            "Host", 
            "Created",
            "Uptime",
            "State",
            "Reconnecting",
            "Score",
            "Mean",
            "Success",
            "Errors",
            "Up count",
            "Down count",
            "Open",
            "Idle",
            "Created",
            "Closed",
            "Failed",
            "Attempt"
            );

        int upCount = 0;
        int inRingCount = 0;
        int activeCount = 0;
        int reconnectingCount = 0;

        int counter = 0;
        // Clones are DecimalFormat instances, so the cast only restores the type that clone()
        // drops.
        DecimalFormat timeFormatter = (DecimalFormat) TIME_FORMATTER.clone();
        for (HostStats stats : hosts) {
            HostConnectionPool<?> pool = stats.getPool();
            // Column values must stay in the same order as the header names passed to startTable
            // above.
            appendRow(out, counter++, 
                pool.getHost().getHostName(), 
                stats.getTimeCreated(),
                formatUpTimeString(stats.getUpTime() / 1000),
                pool.isActive() ? (stats.isUp() ? "UP" : "DOWN") : "OOS",
                pool.isReconnecting() ? "YES" : "NO",
                timeFormatter.format(pool.getScore()), 
                timeFormatter.format(TimeUnit.MILLISECONDS.convert((long)pool.getScore(), TimeUnit.NANOSECONDS)),
                stats.getSuccessCount(),
                stats.getErrorCount(),
                stats.getTimesUp(), 
                stats.getTimesDown(), 
                pool.getActiveConnectionCount(), 
                pool.getIdleConnectionCount(), 
                stats.getConnectionsCreated(),
                stats.getConnectionsClosed(),
                stats.getConnectionsCreateFailed(),
                pool.getConnectAttemptCount()
            );
            
            // The tallies are taken independently, so one host can add to the up, active and
            // reconnecting counts at once.
            if (stats.isUp()) 
                upCount++;
    		if (pool.isActive()) 
    		    activeCount++;
            if (pool.isReconnecting())
                reconnectingCount++;
        }
        endTable(out);


        // The total is the number of rows written, which equals the number of hosts passed in.
        out.println("Total: " + counter + " Active: " + activeCount + " Up: " + upCount + " Reconnecting: " + reconnectingCount);
    }
    
    /**
     * Shows the monitor's cumulative counters together with two values derived from them.
     */
    private void renderMonitorStatsHtml(ConnectionPoolMonitor monitor, PrintWriter out) {
        out.append("<h3>Stats</h3>");
        
        int count = 0;
        startTable(out, false, 
            "Name", 
            "Value"
            );
        // Returned is read before borrowed, and both locals feed the Busy row so its difference
        // comes from the same two readings shown above it.
        long returned = monitor.getConnectionReturnedCount();
        long borrowed = monitor.getConnectionBorrowedCount();
        appendRow(out, count++, 
            "Connections Returned", 
            returned
        );
        appendRow(out, count++, 
            "Connections Borrowed", 
            borrowed
        );
        // Busy is borrowed minus returned; e.g. 10 borrowed and 7 returned shows 3 connections
        // currently out.
        appendRow(out, count++, 
            "Connections Busy", 
            borrowed - returned
        );
        // Open is created minus closed, read again from the monitor rather than from the rows
        // below, so this row and the two that follow come from separate reads.
        appendRow(out, count++, 
            "Connections Open", 
            monitor.getConnectionCreatedCount() - monitor.getConnectionClosedCount()
        );
        appendRow(out, count++, 
            "Connections Created", 
            monitor.getConnectionCreatedCount()
        );
        appendRow(out, count++, 
            "Connections Closed", 
            monitor.getConnectionClosedCount()
        );
        appendRow(out, count++, 
            "Connections Create Failed", 
            monitor.getConnectionCreateFailedCount()
        );
        appendRow(out, count++, 
            "Operation Sucess", 
            monitor.getOperationSuccessCount()
        );
        appendRow(out, count++, 
            "Operation Failure", 
            monitor.getOperationFailureCount()
        );
        appendRow(out, count++, 
            "Operation Timeout", 
            monitor.getOperationTimeoutCount()
        );
        appendRow(out, count++, 
            "No hosts", 
            monitor.getNoHostCount()
        );
        appendRow(out, count++, 
            "Failover Count", 
            monitor.getFailoverCount()
        );
        appendRow(out, count++, 
            "Exhausted Timeout", 
            monitor.getPoolExhaustedTimeoutCount()
        );
        endTable(out);
    }
    
    /**
     * Shows a fixed subset of the client and pool settings; the JSON form also includes seeds and
     * the latency-aware settings.
     */
    private void renderConfigHtml(AstyanaxConfiguration asConfig, ConnectionPoolConfiguration cpConfig, PrintWriter out) {
        out.append("<h3>Config</h3>");
        int count = 0;
        startTable(out, false, 
            "Name", 
            "Value"
            );
        // Consistency levels are shown by enum name, and the enum-like settings by toString().
        appendRow(out, count++, "CL Read",              asConfig.getDefaultReadConsistencyLevel().name());
        appendRow(out, count++, "CL Write",             asConfig.getDefaultWriteConsistencyLevel().name());
        appendRow(out, count++, "Clock",                asConfig.getClock());
        appendRow(out, count++, "DiscoveryType",        asConfig.getDiscoveryType().toString());
        appendRow(out, count++, "DiscoveryInterval",    asConfig.getDiscoveryDelayInSeconds());
        appendRow(out, count++, "PoolType",             asConfig.getConnectionPoolType().toString());
        appendRow(out, count++, "Port",                 cpConfig.getPort());
        appendRow(out, count++, "MaxConnsPerHost",      cpConfig.getMaxConnsPerHost());
        appendRow(out, count++, "InitConnsPerHost",     cpConfig.getInitConnsPerHost());
        appendRow(out, count++, "MaxConns",             cpConfig.getMaxConns());
        appendRow(out, count++, "ExhaustedTimeout",     cpConfig.getMaxTimeoutWhenExhausted());
        appendRow(out, count++, "ConnectTimeout",       cpConfig.getConnectTimeout());
        appendRow(out, count++, "SocketTimeout",        cpConfig.getSocketTimeout());
        appendRow(out, count++, "FailoverCount",        cpConfig.getMaxFailoverCount());
        appendRow(out, count++, "RetryStrategy",        cpConfig.getRetryBackoffStrategy().toString());
        appendRow(out, count++, "ScoringStrategy",      cpConfig.getLatencyScoreStrategy());
        endTable(out);
    }
    
    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        JSONObject json = new JSONObject();
        for (AstyanaxContext<Keyspace> ks : keyspaces.values()) {
            // JSONObject.put replaces any earlier value, so a later context whose key matches an
            // earlier one overwrites it.
            json.put(ks.getClusterName() + ":" + ks.getKeyspaceName(), new JSONObject()
                    .put("type", "keyspace")
                    .put("config", getConfigAsJson(ks.getAstyanaxConfiguration(), ks.getConnectionPoolConfiguration()))
                    .put("hosts",  getHostsAsJson(ks.getConnectionPoolMonitor().getHostStats()))
                    .put("monitor", getMonitorAsJson(ks.getConnectionPoolMonitor())));
        }
        
        for (AstyanaxContext<Cluster> cl : clusters.values()) {
            json.put(cl.getClusterName(), new JSONObject()
                    .put("type", "cluster")
                    .put("config", getConfigAsJson(cl.getAstyanaxConfiguration(), cl.getConnectionPoolConfiguration()))
                    .put("hosts",  getHostsAsJson(cl.getConnectionPoolMonitor().getHostStats()))
                    .put("monitor", getMonitorAsJson(cl.getConnectionPoolMonitor())));
        }
        // Writes the compact form of the object directly to the response writer.
        json.write(out);
    }

    /**
     * Returns the monitor counters as a flat object, or an empty object if any put fails.
     */
    private JSONObject getMonitorAsJson(ConnectionPoolMonitor monitor) {
        try {
            return new JSONObject()
                .put("operationFailure", monitor.getOperationFailureCount())
                .put("operationSuccess", monitor.getOperationSuccessCount())
                .put("connCreated",      monitor.getConnectionCreatedCount())
                .put("connClosed",       monitor.getConnectionClosedCount())
                .put("connCreateFailed", monitor.getConnectionCreateFailedCount())
                .put("connBorrowed",     monitor.getConnectionBorrowedCount())
                .put("connReturned",     monitor.getConnectionReturnedCount())
                .put("poolExhaustedTimeout", monitor.getPoolExhaustedTimeoutCount())
                .put("operationTimeout", monitor.getOperationTimeoutCount())
                .put("failover",         monitor.getFailoverCount())
                .put("noHosts",          monitor.getNoHostCount());
        }
        catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Builds one object per host; a host whose object cannot be built is reported by a stack trace
     * and left out, while the rest are still returned.
     */
    private JSONArray getHostsAsJson(Map<Host, HostStats> hostStats) {
        JSONArray response = new JSONArray();
        
        for (Map.Entry<Host, HostStats> host : hostStats.entrySet()) {
            HostStats stats = host.getValue();
            HostConnectionPool<?> pool = stats.getPool();

            try {
                response.put(new JSONObject()
                    .put("hostname",  host.getKey())
                    .put("isUp",      stats.isUp())
                    .put("isInRing",  stats.isInRing())
                    .put("timeCreated", stats.getTimeCreated().getTime())
                    .put("upTime",    stats.getUpTime() / 1000)
                    .put("successCount", stats.getSuccessCount())
                    .put("errorCount", stats.getErrorCount())
                    .put("connClosed",  stats.getConnectionsClosed())
                    .put("connCreated",  stats.getConnectionsCreated())
                    .put("connCreateFailed",  stats.getConnectionsCreateFailed())
                    .put("upCount",   stats.getTimesUp())
                    .put("dnCount",   stats.getTimesDown()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
    
    /**
     * Puts are made one by one into an object created before the try, so after a failure the
     * entries added so far are still returned and the error is only logged.
     */
    private JSONObject getConfigAsJson(AstyanaxConfiguration asConfig, ConnectionPoolConfiguration cpConfig) {
        JSONObject jsonConfig = new JSONObject();
        try {
            jsonConfig.put("clRead", asConfig.getDefaultReadConsistencyLevel().name());
            jsonConfig.put("clWrite", asConfig.getDefaultWriteConsistencyLevel().name());
            jsonConfig.put("clock", asConfig.getClock());
            jsonConfig.put("discoveryType", asConfig.getDiscoveryType().toString());
            jsonConfig.put("discoveryInterval", asConfig.getDiscoveryDelayInSeconds());
            jsonConfig.put("poolType", asConfig.getConnectionPoolType().toString());
            jsonConfig.put("port", cpConfig.getPort());
            jsonConfig.put("maxConnsPerHost", cpConfig.getMaxConnsPerHost());
            jsonConfig.put("initConnsPerHost", cpConfig.getInitConnsPerHost());
            jsonConfig.put("maxConns", cpConfig.getMaxConns());
            jsonConfig.put("exhaustedTimeout", cpConfig.getMaxTimeoutWhenExhausted());
            jsonConfig.put("failoverCount", cpConfig.getMaxFailoverCount());
            jsonConfig.put("retryStrategy", cpConfig.getRetryBackoffStrategy().toString());
            jsonConfig.put("seeds", cpConfig.getSeeds());
            jsonConfig.put("socketTimeout", cpConfig.getSocketTimeout());
            jsonConfig.put("connectTimeout", cpConfig.getConnectTimeout());
            
            // These latency-aware settings appear only in the JSON output, not in the HTML config
            // table.
            jsonConfig.put("PHIWindowSize", cpConfig.getLatencyAwareWindowSize());
            jsonConfig.put("PHISentialCompare", cpConfig.getLatencyAwareSentinelCompare());
            jsonConfig.put("PHIReset", cpConfig.getLatencyAwareResetInterval());
            jsonConfig.put("PHIUpdate", cpConfig.getLatencyAwareUpdateInterval());
            jsonConfig.put("PHIBadnessThreshold", cpConfig.getLatencyAwareBadnessThreshold());
            jsonConfig.put("latencyStrategy", cpConfig.getLatencyScoreStrategy().toString());
        } catch (JSONException e) {
            LOG.warn(e);
        }
        return jsonConfig;
    }

    /**
     * Splits whole seconds into days, hours, minutes and seconds; e.g. 90061 gives 1 day, 3661
     * seconds left for 1 hour, 61 seconds for 1 minute, and 1 second, printed as "1 days 1:01:01".
     */
    private static String formatUpTimeString(long s) {
        return String.format("%s days %d:%02d:%02d", (s / 86400), 
                (s % 86400 / 3600),
                (s % 3600 / 60),
                (s % 60));
      }
}
