/*
 * Renders the SLA status page: the HTML view shows whether SLA is enabled and a table of SLA
 * monitor attributes, and the JSON view writes an object mapping each SLA item name to an object
 * of attribute names and values. Both views build their data with getMBeanInformation. It scans
 * the monitors registered in Servo's default registry, keeps the composite monitors tagged as SLA,
 * and groups their sub-monitor values by the composite monitor's name. Nothing is cached, so every
 * request rebuilds the map.
 */
package com.netflix.status.renderers;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.CompositeMonitor;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.tag.TagList;
import com.netflix.sla.SLAManager;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SlaStatusRenderer extends BasePageRenderer {

    private ILog LOG = LogManager.getLogger(SlaStatusRenderer.class);
    
    public SlaStatusRenderer() {
        super("sla", "SLA Info");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>SLA Info</h2>");
        
        // Find out if SLA is enabled
        boolean slaEnabled = SLAManager.isSLAEnabled();
        String color = slaEnabled ? "green" : "red";
        String message = slaEnabled ? "SLA is ENABLED" : "SLA is DISABLED";
        out.println("<h3 style=\"color:" + color + "\">" + message + "</h3>");

        // Show all the data that could be retrieved from the SLA monitors
        try {
            // Any failure while collecting monitor data is caught below and only logged, so the
            // enabled/disabled header has already been written and the page still renders.
            Map<String, Map<String, String>> allInstancesMap = getMBeanInformation();
            if(!allInstancesMap.isEmpty()) {
                
                startTable(out, "SLA item", "Attribute", "value");
                // The row index keeps counting across all items and is never reset per item, so
                // the rows form one continuous sequence for appendRow.
                int i = 0;
                for(String instance : allInstancesMap.keySet()) {
                    Map<String, String> m = allInstancesMap.get(instance);
                    for(String attr : m.keySet()) {
                        appendRow(out, i++, instance, attr, m.get(attr));
                    }
                }
                endTable(out);
            } else {
        	out.println("<h3>There are no items tracked by the SLAManager to report!</h3>");
            }
        } catch (Throwable e) {
            LOG.warn("Unable to get SLA info", e);
        }

    }

    /**
     * Builds a map of item name to a map of attribute name to value string. Composite monitors
     * sharing a name share one inner map, so a later sub-monitor with the same name overwrites the
     * earlier value. Both maps are HashMaps, so items and attributes come out in no fixed order.
     */
    public Map<String, Map<String, String>> getMBeanInformation() throws ReflectionException, IntrospectionException,
    								InstanceNotFoundException {
    	Map<String, Map<String, String>> allInstancesMap = new HashMap<String, Map<String, String>>();
		
		for(Monitor<?> m : DefaultMonitorRegistry.getInstance().getRegisteredMonitors()) {
		    if(m instanceof CompositeMonitor) {
			CompositeMonitor<?> compositeMonitor = (CompositeMonitor<?>) m;
			MonitorConfig config = compositeMonitor.getConfig();
			TagList tagList = config.getTags();
			// Monitors without tags are skipped. Putting the constant first means a missing
			// "class" tag value simply fails the match instead of throwing.
			if(tagList!=null && "SLA".equals(tagList.getValue("class"))) {
			    String instance = compositeMonitor.getConfig().getName();
			    Map<String, String> instanceMap = allInstancesMap.get(instance);
			    if(instanceMap == null) {
				instanceMap = new HashMap<String, String>();
				allInstancesMap.put(instance, instanceMap);
			    }
			    for(Monitor<?> subMonitor : compositeMonitor.getMonitors()) {
				instanceMap.put(subMonitor.getConfig().getName(), subMonitor.getValue().toString());
			    }
			}
		    }
		}
	return allInstancesMap;
    }


	@Override
    public void renderJson(HttpServletRequest request, PrintWriter out)
	    throws JSONException, Throwable {

		JSONObject slasJson = new JSONObject();
		// Unlike renderHtml, this path lets exceptions from the monitor lookup propagate to the
		// caller rather than logging them.
		Map<String, Map<String, String>> allInstancesMap = getMBeanInformation();	
		if(!allInstancesMap.isEmpty()) {
		    for(String instance : allInstancesMap.keySet()) {
			Map<String, String> m = allInstancesMap.get(instance);
			JSONObject slaJson = new JSONObject();
			for(String attr : m.keySet()) {
			    slaJson.put(attr, m.get(attr));
			}
			slasJson.put(instance, slaJson);
		    }
		}
	
		// When no SLA monitors are found, the output is an empty JSON object.
		slasJson.write(out);
    }

}
