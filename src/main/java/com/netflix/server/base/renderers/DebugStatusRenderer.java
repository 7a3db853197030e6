/*
 * Renders captured debug data as an HTML page or a JSON array. The request parameter named by
 * getName() serves as an optional id. The HTML path goes through a BaseStatusPage subclass, while
 * the JSON path reads DebugData directly.
 */
package com.netflix.server.base.renderers;

import com.netflix.server.base.BaseStatusPage;
import com.netflix.server.base.DebugData;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * <p>
 * Class that implements the renderer for the debug data status page.
 * </p>
 */
public class DebugStatusRenderer extends BasePageRenderer {

	
	private DebugDataHelper helper;
	
	public DebugStatusRenderer() {
		super("debug", "Debug Data");
		this.helper = new DebugDataHelper();
	}
	
	/**
	 * Overrides getDebugData only to pass the call straight to BaseStatusPage.
	 */
	private static class DebugDataHelper extends BaseStatusPage {

		@Override
		public void getDebugData(PrintWriter out, String id) {			
			super.getDebugData(out, id);
		}
	}

	
	@Override
	public void renderHtml(final HttpServletRequest request, PrintWriter out) {
		out.println("<h2>Request Debug Data</h2>");
		this.helper.getDebugData(out, request.getParameter(this.getName()));
	}
	

	public void renderJson(HttpServletRequest request, PrintWriter out)
			throws Throwable {
		JSONArray json = new JSONArray();
		String id = request.getParameter(this.getName());
		// A missing or empty id lists every entry. Any other id must parse as a long; a
		// non-numeric value throws NumberFormatException out of this method.
		if (id == null || "".equals(id)){
			for (DebugData d: DebugData.getAllDebugData()){
				JSONObject obj = new JSONObject();
				obj.put("id", d.getId());
				obj.put("value", d.toString());
				json.put(obj);
			}
		} else {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("value", DebugData.getDebugData(Long.parseLong(id)).toString());
			json.put(obj);
		}
		
		json.write(out);
		return;
	}
}
