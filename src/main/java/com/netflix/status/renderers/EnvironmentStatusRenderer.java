/*
 * Lists the process environment variables as an HTML properties table or as JSON. Values whose
 * names are in MaskedResourceHelper's masked set are replaced by a fixed placeholder. Both
 * renderers use getEnvironmentVariables; the HTML path silently drops any exception after printing
 * its heading, while the JSON path lets it propagate.
 */
package com.netflix.status.renderers;

import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.status.resources.MaskedResourceHelper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class EnvironmentStatusRenderer extends BasePageRenderer {
    public EnvironmentStatusRenderer() {
        super("env", "Environment");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>Environment</h2>");
        try {
            appendPropertiesHtml(out, getEnvironmentVariables());
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        appendPropertiesJson(out, getEnvironmentVariables());
    }

    private Map<String, String> getEnvironmentVariables() {
        // System.getenv() returns an unmodifiable map, so it is copied and the masking writes only
        // into the copy.
        Map<String, String> envVarsMap = new HashMap<String, String>(System.getenv());
        Set<String> maskedResources = MaskedResourceHelper.getMaskedEnvSet();
        Iterator<String> maskedResourcesIter = maskedResources.iterator();
        while (maskedResourcesIter.hasNext()) {
            String maskedResource = maskedResourcesIter.next();
            // Only names that are actually present get masked; a masked name that is missing from
            // the environment is not added as an entry.
            if (envVarsMap.containsKey(maskedResource)) {
                envVarsMap.put(maskedResource, "**** MASKED ****");
            }
        }
        return envVarsMap;
    }

}
