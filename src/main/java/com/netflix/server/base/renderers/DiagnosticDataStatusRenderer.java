/*
 * Renders the per-category diagnostic records held by DiagnosticData as HTML or JSON. Each
 * category maps to a RingBuffer of string maps. Both paths walk the categories, then each buffered
 * record, then each key/value pair, and skip any category whose buffer or element collection is
 * null. HTML nests one inner table per record inside a two-column outer table. JSON emits one
 * object keyed by category, each value an array of record objects.
 */
package com.netflix.server.base.renderers;

import com.netflix.server.base.DiagnosticData;
import com.netflix.server.base.RingBuffer;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * <p>
 * Class that implements the renderer for all diagnostic data.
 * </p>
 */
public class DiagnosticDataStatusRenderer extends BasePageRenderer {

    public DiagnosticDataStatusRenderer() {
        super("diagnostic", "Diagnostic Data");
    }

    @Override
    public void renderHtml(final HttpServletRequest request, final PrintWriter out) {
        out.println("<h2>Diagnostic Data</h2>");

        final Map<String, RingBuffer<Map<String, String>>> categoryMap =
            DiagnosticData.getCategoryMap();
        // An empty map prints a notice instead of the outer table, so the startTable and endTable
        // calls below stay paired.
        if (categoryMap.isEmpty()) {
            out.println("<h3>No Data available </h3>");
        } else {
            startTable(out, new String[] {"Category Name", "Diagnostic Data"});

            for (String category : categoryMap.keySet()) {
                final RingBuffer<Map<String, String>> rb = categoryMap.get(category);
                if (rb != null) {
                    final Collection<Map<String, String>> collection = rb.elements();
                    if (collection != null) {
                        for (Map<String, String> m : collection) {
                            // Each buffered record gets its own outer row, so a category holding
                            // three records shows up in three rows, each repeating the category
                            // name.
                            out.print("<tr><td>" + category + "</td><td>");
                            startTable(out, false);
                            // The counter restarts for every record and is handed to appendRow
                            // along with each key/value pair.
                            int rowCounter = 0;
                            for (String key : m.keySet()) {
                                appendRow(out, rowCounter++, key, m.get(key));
                            }
                            endTable(out);
                            out.println("</td></tr>");
                        }
                    }
                }
            }
            endTable(out);
        }
    }


    public void renderJson(final HttpServletRequest request, final PrintWriter out)
        throws Throwable {
        final Map<String, RingBuffer<Map<String, String>>> categoryMap =
            DiagnosticData.getCategoryMap();
        // This path has no empty case: an empty category map writes an empty JSON object.
        final JSONObject topLevel = new JSONObject();
        for (String category : categoryMap.keySet()) {
            final RingBuffer<Map<String, String>> rb = categoryMap.get(category);
            if (rb != null) {
                final Collection<Map<String, String>> collection = rb.elements();
                if (collection != null) {
                    final JSONArray array = new JSONArray();
                    for (Map<String, String> m : collection) {
                        JSONObject data = new JSONObject();
                        for (String key : m.keySet()) {
                            data.put(key, m.get(key));
                        }
                        array.put(data);
                    }
                    // A category whose buffer holds no records still gets an entry, with an empty
                    // array.
                    topLevel.put(category, array);
                }
            }
        }
        topLevel.write(out);
    }

}
