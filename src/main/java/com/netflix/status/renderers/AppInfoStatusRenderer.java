/*
 * Reports the local instance's registration details, read from the ApplicationInfoManager
 * singleton, as either an HTML table or a JSON object. Both render methods read the same
 * InstanceInfo fields in the same order. Each adds the plain and secure ports only when that port
 * type is enabled, so the two outputs carry matching content under different key spellings. Table
 * markup and row numbering come from the inherited BasePageRenderer helpers.
 */
package com.netflix.status.renderers;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AppInfoStatusRenderer extends BasePageRenderer {
    public AppInfoStatusRenderer() {
        super("appinfo", "App Info");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>Application Info</h2>");
        InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
        // count is passed to each appendRow and then incremented, so the index is positional: when
        // a port is disabled, every later row simply moves up by one.
        int count = 0;
        startTable(out, new String[]{"Configuration", "Value"});
        appendRow(out, count++, new Object[]{"AppName", info.getAppName()});
        appendRow(out, count++, new Object[]{"HostName", info.getHostName()});
        appendRow(out, count++, new Object[]{"HostID", info.getId()});
        appendRow(out, count++, new Object[]{"IP", info.getIPAddr()});
        // A disabled port gets no row at all rather than an empty one; the secure port is checked
        // the same way just below.
        if (info.isPortEnabled(InstanceInfo.PortType.UNSECURE)) {
            appendRow(out, count++, new Object[]{"Port", info.getPort()});
        }
        if (info.isPortEnabled(InstanceInfo.PortType.SECURE)) {
            appendRow(out, count++, new Object[]{"SecurePort", info.getSecurePort()});
        }
        appendRow(out, count++, new Object[]{"Country", info.getCountryId()});
        appendRow(out, count++, new Object[]{"Version", info.getVersion()});
        appendRow(out, count++, new Object[]{"Status", info.getStatus()});
        appendRow(out, count++, new Object[]{"DC", info.getDataCenterInfo()});
        appendRow(out, count++, new Object[]{"Lease", info.getLeaseInfo()});
        // Single URLs go through makeLink and the collection of health-check URLs through
        // makeLinks, and renderJson uses the same helpers, so both outputs hold the same link
        // text.
        appendRow(out, count++, new Object[]{"HomePage", makeLink(info.getHomePageUrl())});
        appendRow(out, count++, new Object[]{"StatusPage", makeLink(info.getStatusPageUrl())});
        appendRow(out, count++, new Object[]{"HealthPages", makeLinks(info.getHealthCheckUrls())});
        appendRow(out, count++, new Object[]{"VIP Addr", info.getVIPAddress()});
        appendRow(out, count++, new Object[]{"Secure VIP Addr", info.getSecureVipAddress()});
        endTable(out);
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws JSONException {
        JSONObject json = new JSONObject();
        InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
        json.put("appName", info.getAppName());
        json.put("hostName", info.getHostName());
        json.put("hostID", info.getId());
        json.put("ip", info.getIPAddr());
        // These are the same port conditions as in renderHtml, so a disabled port's key is absent
        // from the JSON object rather than present with an empty value.
        if (info.isPortEnabled(InstanceInfo.PortType.UNSECURE)) {
            json.put("port", info.getPort());
        }
        if (info.isPortEnabled(InstanceInfo.PortType.SECURE)) {
            json.put("securePort", info.getSecurePort());
        }
        json.put("country", info.getCountryId());
        json.put("version", info.getVersion());
        json.put("status", info.getStatus());
        json.put("dc", info.getDataCenterInfo());
        json.put("lease", info.getLeaseInfo());
        json.put("homePage", makeLink(info.getHomePageUrl()));
        json.put("statusPage", makeLink(info.getStatusPageUrl()));
        json.put("healthPages", makeLinks(info.getHealthCheckUrls()));
        json.put("vipAddr", info.getVIPAddress());
        json.put("secureVipAddr", info.getSecureVipAddress());
        // The whole object is written in one call; the writer is neither flushed nor closed here,
        // so the caller keeps ownership of it.
        json.write(out);
    }
}
