/*
 * Shows what the discovery client currently knows about registered applications and their
 * instances. The HTML view walks the applications from getApplications(), groups each
 * application's instances by status, and has getStatusGroup render each group as a nested table
 * into a string that fills the application's row. The JSON view instead walks every known region
 * and emits a flat table: a "names" array of ten column headers and a "rows" array of ten-element
 * arrays in the same column order. Both views throw a RuntimeException when DiscoveryManager has
 * no client.
 */
package com.netflix.status.renderers;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

public class DiscoveryStatusRenderer extends BasePageRenderer {
    public DiscoveryStatusRenderer() {
        super("discovery", "Discovery");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>Discovery</h2>");
        DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
        // Throwing here stops the page before any table markup has been started.
        if (discoveryClient == null) {
            throw new RuntimeException("Failed to create discovery client");
        }
        startTable(out, new String[]{"App", "Status"});
        // i numbers the outer rows, one per application.
        int i = 0;
        Applications apps = discoveryClient.getApplications();
        for (Application app : apps.getRegisteredApplications()) {
            // Categorize by status.
            HashMap<InstanceInfo.InstanceStatus, List<InstanceInfo>> statusInstances = new HashMap<InstanceInfo.InstanceStatus, List<InstanceInfo>>();
            for (InstanceInfo inst : app.getInstances()) {
                InstanceInfo.InstanceStatus status = inst.getStatus();
                if (!statusInstances.containsKey(status)) {
                    statusInstances.put(status, new ArrayList<InstanceInfo>());
                }
                statusInstances.get(status).add(inst);
            }
            StringBuilder status = new StringBuilder();
            // HashMap iteration order is unspecified, so the status groups within one cell are in
            // no fixed order. Each group's HTML is followed by a closing paragraph tag.
            for (Map.Entry<InstanceInfo.InstanceStatus, List<InstanceInfo>> s : statusInstances.entrySet()) {
                status.append(getStatusGroup(s.getKey(), s.getValue())).append("</p>");
            }
            // The status cell is raw HTML built above, passed like any other cell object.
            appendRow(out, i++, new Object[]{app.getName(), status.toString()});
        }
        endTable(out);
    }

    /**
     * Generates the HTML for a status group with a table of instances active
     * for the status.
     */
    public String getStatusGroup(InstanceInfo.InstanceStatus status,
                                 List<InstanceInfo> instances) {
        // The group is rendered into a StringWriter so that the inherited table helpers, which
        // write to a PrintWriter, can build a nested table that is returned as a string.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        try {
            // Sorts the caller's list in place, newest first: timestamps 100, 300, 200 end up as
            // 300, 200, 100. Equal timestamps compare as 0 and keep their order because
            // Collections.sort is stable.
            Collections.sort(instances, new Comparator<InstanceInfo>() {
                @Override
                public int compare(InstanceInfo arg0, InstanceInfo arg1) {
                    // Order by last updated.
                    if (arg0.getLastUpdatedTimestamp() > arg1.getLastUpdatedTimestamp()) {
                        return -1;
                    } else if (arg0.getLastUpdatedTimestamp() < arg1.getLastUpdatedTimestamp()) {
                        return 1;
                    }
                    return 0;
                }
            });
            // The heading is the status name followed by the count, for example "UP (3)" for three
            // instances.
            out.append(status.name()).append(" (").append(Integer.toString(instances.size())).append(")");
            startTable(out, false, new String[]{"Id", "Hostname", "LastUpdated"});
            for (InstanceInfo inst : instances) {
                // Every nested row is passed index 0, unlike the outer table's counter. The
                // millisecond timestamp is wrapped in a Joda DateTime so that it prints as a
                // date-time.
                appendRow(out, 0, new Object[]{inst.getId(), inst.getHostName(), new DateTime(inst.getLastUpdatedTimestamp())});
            }
            endTable(out);
            // The text is read out before the finally block closes the writers.
            return sw.getBuffer().toString();
        } finally {
            // Closing a StringWriter has no effect, so the empty catch only satisfies the declared
            // IOException.
            try {
                sw.close();
            } catch (IOException e) {
            }
            out.close();
        }
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        JSONArray instances = new JSONArray();
        DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
        if (discoveryClient == null) {
            throw new RuntimeException("Failed to create discovery client");
        }
        // Unlike renderHtml, this covers every region the client knows. Each row records the
        // region it came from, so one instance can appear once per region.
        Set<String> allKnownRegions = discoveryClient.getAllKnownRegions();
        for (String aKnownRegion : allKnownRegions) {
            Applications apps = discoveryClient.getApplicationsForARegion(aKnownRegion);
            for (Application app : apps.getRegisteredApplications()) {
                for (InstanceInfo inst : app.getInstances()) {
                    // The ten values must stay in the same order as the "names" array below;
                    // adding a column means changing both.
                    instances.put(
                            new JSONArray()
                                    .put(inst.getAppName())
                                    .put(inst.getId())
                                    .put(inst.getStatus().name())
                                    .put(inst.getIPAddr())
                                    .put(inst.getVIPAddress())
                                    .put(inst.getSecureVipAddress())
                                    .put(inst.getHostName())
                                    .put(getAvailabilityZone(inst))
                                    .put(aKnownRegion)
                                    .put(new DateTime(inst.getLastUpdatedTimestamp()).toString())
                    );
                }
            }
        }
        JSONObject json = new JSONObject();
        // These headers match the row arrays built above by position.
        json.put("names", new JSONArray().put("app").put("instance").put("status").put("ip").put("vip").put("svip").put("hostname").put("availabilityzone").put("region").put("updated"));
        json.put("rows", instances);
        json.write(out);
    }

    /**
     * Returns the zone from the instance metadata only when the data center info is an AmazonInfo;
     * any other kind, including null, yields "N/A". If the metadata map has no entry for that key,
     * the result is null rather than "N/A".
     */
    private static String getAvailabilityZone(InstanceInfo inst) {
        final DataCenterInfo dataCenterInfo = inst.getDataCenterInfo();
        if (dataCenterInfo instanceof AmazonInfo) {
            final AmazonInfo amazonInfo = (AmazonInfo) dataCenterInfo;
            return amazonInfo.getMetadata().get(AmazonInfo.MetaDataKey.availabilityZone.getName());
        } else {
            return "N/A";
        }
    }

}
