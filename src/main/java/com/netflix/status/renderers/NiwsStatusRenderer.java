/*
 * Inspects platform MBeans in MonitorRegistry's PLATFORM namespace for HTTP and REST client
 * instances and reports their attribute values. getClientBeans builds a map from instance name to
 * attribute names and string values, and writes a one-letter type tag per instance into the
 * annotationMap that each renderer creates and passes in. The HTML page prints a link bar of all
 * clients. When a restClientName parameter is present it adds a table for all clients or one
 * client, narrowed to the load-balancer attribute when a loadBalancer parameter is also present.
 * The JSON view emits one object per instance with its name, type tag and attributes.
 */
package com.netflix.status.renderers;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jettison.json.JSONObject;

public class NiwsStatusRenderer extends BasePageRenderer {
    private static ILog LOG = LogManager.getLogger(NiwsStatusRenderer.class);

    private static final String REST_CLIENT_NAME_PARAM_NAME = "restClientName";
    private static final String ALL_REST_CLIENT_NAME_PARAMETER_VALUE = "all";
    /**
     * Attribute names that are matched case-insensitively when values are formatted and filtered.
     */
    private static final String REST_CLIENT_NIWS_CLIENT_CONFIG_ATTR_NAME = "RestClient-NiwsClientConfig";
    private static final String REST_CLIENT_LOAD_BALANCER_ATTR_NAME = "RestClient-LoadBalancer";
    private static final String LOAD_BALANCER_PARAM_NAME = "loadBalancer";
    /**
     * Values of the ObjectName "name" key that select MBeans; the first is tagged H, and the other
     * two are tagged R.
     */
    private static final String NFHTTPCLIENT_OBJECTNAME_NAME_ATTR = "NFHttpClient";
    private static final String RESTCLIENT_OBJECTNAME_NAME_ATTR = "RestClient";
    private static final String HTTP_CLIENT_4_RESTCLIENT_OBJECTNAME_NAME_ATTR = "HttpClient4BasedRestClient";

    public NiwsStatusRenderer() {
        super("niws", "NIWS Info");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>NIWS Info</h2>");
        Map<String, String> annotationMap = new HashMap<String, String>();
        try {
            // annotationMap is filled as a side effect of this call and read afterwards by
            // displayRestClientInfo.
            Map<String, Map<String, String>> restClientBeanAttrMap = getClientBeans(annotationMap);
            if (restClientBeanAttrMap.isEmpty()) {
                out.println("<h3>There is no information on Rest Clients to report!</h3>");
                return;
            }
            String clientName = request.getParameter(REST_CLIENT_NAME_PARAM_NAME);
            // The request URL is HTML-escaped because it goes into link hrefs, and getName()
            // follows the "?", so client links take the form root?name&restClientName=x.
            String rootUrl = StringEscapeUtils.escapeHtml(request.getRequestURL().toString()) + "?" + getName();
            out.println("<h4>Click on a client name below for more details about only that client.</h4>");
            displayRestClientInfo(request, clientName, out, restClientBeanAttrMap, annotationMap, rootUrl);
        } catch (Throwable e) {
            // Any failure, including one from the MBean server, is only logged, and the page keeps
            // whatever was already written.
            LOG.warn("Unable to get NIWS info", e);
        }
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        Map<String, String> annotationMap = new HashMap<String, String>();
        JSONObject clients = new JSONObject();
        try {
            Map<String, Map<String, String>> restClientBeanAttrMap = getClientBeans(annotationMap);
            for (Map.Entry<String, Map<String, String>> clientBean : restClientBeanAttrMap.entrySet()) {
                String instanceName = clientBean.getKey();
                JSONObject attrs = new JSONObject();
                for (Map.Entry<String, String> e : clientBean.getValue().entrySet()) {
                    attrs.put(e.getKey(), e.getValue());
                }
                JSONObject client = new JSONObject();
                client.put("name", clientBean.getKey());
                // The type is the H or R tag recorded by getClientBeans.
                client.put("type", annotationMap.get(instanceName));
                client.put("attr", attrs);
                clients.put(instanceName, client);
            }
            clients.write(out);
        } catch (Throwable e) {
            LOG.warn("Unable to get NIWS info", e);
            // Unlike renderHtml, this rethrows after logging so that the caller sees the failure.
            throw e;
        }
    }


    private void displayRestClientInfo(HttpServletRequest request, String clientName, PrintWriter out, Map<String, Map<String, String>> restClientBeanAttrMap, Map<String, String> annotationMap, String rootUrl) {
        Set<String> keySet = restClientBeanAttrMap.keySet();
        // The link bar is always printed; the "all" link selects every client.
        out.print("<p><b>Clients (total:" + keySet.size() + "): ");
        out.print(getRestClientLink(rootUrl, ALL_REST_CLIENT_NAME_PARAMETER_VALUE, "ALL CLIENTS") + "</b>");
        for (String instanceName : keySet) {
            String annotation = annotationMap.get(instanceName);
            out.print(" | " + getRestClientLink(rootUrl, instanceName, (annotation == null ? "" : "(" + annotation + ") ") + instanceName));
        }
        out.println("<br><b>[H = NFHttpClient, R = RestClient]</b></p><br>");

        // Only presence counts, so any value, even an empty one, turns on load-balancer mode.
        boolean hasLoadBalancerFlag = request.getParameter(LOAD_BALANCER_PARAM_NAME) != null;
        if (hasLoadBalancerFlag) {
            out.println("<h3>Load Balancer Information</h3>");
        }

        // Without restClientName, only the link bar is shown.
        if (clientName != null) {
            startTable(out, new String[]{"Client Name", "Attribute", "Current Value"});
            int count = 0;
            for (String instanceName : keySet) {
                for (Map.Entry<String, String> e : restClientBeanAttrMap.get(instanceName).entrySet()) {
                    // Matching is exact and case-sensitive; a client actually named "all" is shown
                    // together with every other client.
                    if (clientName.equals(ALL_REST_CLIENT_NAME_PARAMETER_VALUE) || clientName.equals(instanceName)) {
                        String key = e.getKey();
                        // The inner flag test is already true here, so the condition means: in
                        // load-balancer mode, skip every attribute except RestClient-LoadBalancer
                        // (ignoring case).
                        if (hasLoadBalancerFlag &&
                                !(hasLoadBalancerFlag && key.equalsIgnoreCase(REST_CLIENT_LOAD_BALANCER_ATTR_NAME))) {
                            continue;
                        }
                        appendRow(out, count++,
                                new Object[] {
                                        getRestClientLink(rootUrl, instanceName, instanceName),
                                        key,
                                        hasLoadBalancerFlag ? e.getValue().replaceAll(",", "<br>") : getValueToDisplay(getRestClientUrl(rootUrl, instanceName), key, e.getValue())
                                }
                        );
                    }
                }
            }
            endTable(out);
        }
    }

    private String getRestClientLink(String rootUrl, String clientName, String text) {
        return makeLink(getRestClientUrl(rootUrl, clientName), text);
    }

    private String getRestClientUrl(String rootUrl, String clientName) {
        // The client name is UTF-8 URL-encoded, so "my client" becomes "my+client".
        return new StringBuilder(rootUrl).append("&").append(REST_CLIENT_NAME_PARAM_NAME).append("=").append(encodeParam(clientName)).toString();
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Commas in the client-config value become line breaks. The load-balancer value is replaced by
     * a link that reloads the same client with loadBalancer added, which then shows the raw value.
     * Other values, and any null key or value, are returned unchanged.
     */
    private String getValueToDisplay(String restClientUrl, String key, String value) {
        if (key != null && value != null) {
            if (key.equalsIgnoreCase(REST_CLIENT_NIWS_CLIENT_CONFIG_ATTR_NAME)) {
                return value.replaceAll(",", "<br>");
            } else if (key.equalsIgnoreCase(REST_CLIENT_LOAD_BALANCER_ATTR_NAME)){
                return makeLink(new StringBuilder().append(restClientUrl).append("&").append(LOAD_BALANCER_PARAM_NAME).toString(), "Load Balancer Information");
            }
        }
        return value;
    }


    /**
     * The JMX exceptions come from getMBeanInfo and getAttributes; both renderers catch Throwable
     * around this call.
     */
    public static Map<String, Map<String, String>> getClientBeans(Map<String, String> annotationMap)
            throws IntrospectionException, InstanceNotFoundException, ReflectionException {

        Map<String, Map<String, String>> restClientBeanAttrMap = new HashMap<String, Map<String, String>>();

        // 1. Get a list of mbean objectNames
        ObjectName[] objNames = MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM);

        for (ObjectName objName : objNames) {
            String name = objName.getKeyProperty("name");

            // 2. Get instances
            String instance = objName.getKeyProperty("instance");
            // MBeans without an "instance" key property are ignored.
            if (instance == null) {
                continue;
            }

            // H is stored only when the instance has no tag yet, whereas R always overwrites, so
            // an instance seen under both kinds ends up tagged R whichever MBean comes first.
            if (name.equalsIgnoreCase(NFHTTPCLIENT_OBJECTNAME_NAME_ATTR)) {
                String annotation = annotationMap.get(instance);
                if (annotation == null) {
                    annotationMap.put(instance, "H");
                }
            } else if (name.equalsIgnoreCase(RESTCLIENT_OBJECTNAME_NAME_ATTR) || name.equalsIgnoreCase(HTTP_CLIENT_4_RESTCLIENT_OBJECTNAME_NAME_ATTR)) {
                annotationMap.put(instance, "R");
            } else {
                // Any other MBean name is skipped before its attributes are read.
                continue;
            }

            // Attributes of all MBeans that share an instance name are merged into one map; if two
            // MBeans have the same attribute name, the later one wins.
            Map<String, String> instanceMap = restClientBeanAttrMap.get(instance);
            if (instanceMap == null) {
                instanceMap = new HashMap<String, String>();
                restClientBeanAttrMap.put(instance, instanceMap);
            }

            // 3. Get Beans Info
            MBeanInfo mBeanInfo = ManagementFactory.getPlatformMBeanServer().getMBeanInfo(objName);

            MBeanAttributeInfo[] attrs = mBeanInfo.getAttributes();
            // The instance entry already exists at this point, so an MBean without attributes
            // still lists the instance, with an empty map.
            if (attrs == null) {
                continue;
            }
            // 4. Get all the attributes
            List<String> attrNames = new ArrayList<String>(attrs.length);
            for (MBeanAttributeInfo attr : attrs) {
                attrNames.add(attr.getName());
            }

            // 5. Store their current values
            AttributeList attrList = ManagementFactory.getPlatformMBeanServer().getAttributes(objName, attrNames.toArray(new String[0]));

            for (Attribute attr : attrList.asList()) {
                Object value = attr.getValue();
                String attrName = attr.getName();
                if (attrName == null) {
                    continue;
                }
                // For composite data only the "CurrentValue" item is stored. A null value, whether
                // composite or plain, is stored as the string "null".
                if (value instanceof CompositeDataSupport) {
                    CompositeDataSupport compositeValue = (CompositeDataSupport) value;
                    if (compositeValue != null) {
                        Object curValue = compositeValue.get("CurrentValue");
                        instanceMap.put(attrName, curValue == null ? "null" : curValue.toString());
                    }
                } else {
                    instanceMap.put(attrName, value == null ? "null" : value.toString());
                }
            }
        }
        // The map is a HashMap, so the order of clients in the link bar and the tables can differ
        // between requests.
        return restClientBeanAttrMap;
    }
}
