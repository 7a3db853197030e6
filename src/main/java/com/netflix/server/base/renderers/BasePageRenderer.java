package com.netflix.server.base.renderers;

import com.netflix.server.base.status.IStatusRenderer;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the status page renderers: a name and title, and helpers that write HTML tables, links
 * and JSON.
 */
public abstract class BasePageRenderer implements IStatusRenderer {

    private final String name;
    private final String title;

    protected BasePageRenderer(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public abstract void renderHtml(HttpServletRequest request, PrintWriter out);

    @Override
    public abstract void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable;

    /**
     * Renders the renderer's JSON; a failure is written as a JSON error object instead.
     */
    public static void renderJson(IStatusRenderer renderer, HttpServletRequest request, PrintWriter out) {
        try {
            renderer.renderJson(request, out);
        } catch (Throwable th) {
            emitJsonError(out, th.getClass().getName() + ": " + th.getMessage());
        }
    }

    /**
     * Writes {"error": message}.
     */
    public static void emitJsonError(PrintWriter out, String message) {
        try {
            new JSONObject().put("error", String.valueOf(message)).write(out);
        } catch (JSONException e) {
            out.print("{\"error\":\"\"}");
        }
    }

    public static String makeLink(String url) {
        return makeLink(url, url);
    }

    public static String makeLink(String url, String text) {
        if (null == url) {
            return "";
        }
        return "<a href=\"" + StringEscapeUtils.escapeHtml(url) + "\">" + StringEscapeUtils.escapeHtml(String.valueOf(text)) + "</a>";
    }

    public static String makeLinks(Collection<String> urls) {
        StringBuilder sb = new StringBuilder();
        if (null != urls) {
            for (String url : urls) {
                sb.append(sb.length() == 0 ? "" : "<br>").append(makeLink(url));
            }
        }
        return sb.toString();
    }

    public static void startTable(PrintWriter out, String... headers) {
        startTable(out, true, headers);
    }

    /**
     * @param fullWidth a page level table; false for one nested in a cell.
     */
    public static void startTable(PrintWriter out, boolean fullWidth, String... headers) {
        out.print(fullWidth ? "<table width='100%' border='1' cellspacing='0'>" : "<table border='0'>");
        if (null != headers && headers.length > 0) {
            out.print("<tr>");
            for (String header : headers) {
                out.print("<th align=left>");
                out.print(StringEscapeUtils.escapeHtml(header));
                out.print("</th>");
            }
            out.println("</tr>");
        }
    }

    /**
     * Writes a row; rows alternate in shade by their index. Cells are written as given, so they
     * may hold links.
     */
    public static void appendRow(PrintWriter out, int index, Object... cells) {
        out.print(index % 2 == 0 ? "<tr>" : "<tr bgcolor='#eeeeee'>");
        for (Object cell : cells) {
            out.print("<td>");
            out.print(null == cell ? "" : cell.toString());
            out.print("</td>");
        }
        out.println("</tr>");
    }

    public static void endTable(PrintWriter out) {
        out.println("</table>");
    }

    /**
     * Writes the map as a two column table, ordered by name ignoring case.
     */
    public static void appendPropertiesHtml(PrintWriter out, Map<?, ?> props) {
        startTable(out, "Name", "Value");
        int i = 0;
        for (Object key : sortedKeys(props)) {
            appendRow(out, i++, StringEscapeUtils.escapeHtml(String.valueOf(key)),
                      StringEscapeUtils.escapeHtml(String.valueOf(props.get(key))));
        }
        endTable(out);
    }

    /**
     * Writes the map as one JSON object of name to string value.
     */
    public static void appendPropertiesJson(PrintWriter out, Map<?, ?> props) throws JSONException {
        JSONObject json = new JSONObject();
        for (Object key : sortedKeys(props)) {
            json.put(String.valueOf(key), String.valueOf(props.get(key)));
        }
        json.write(out);
    }

    /**
     * @return the properties whose names match the regular expression (found anywhere in the name).
     */
    public static Properties filterProperties(Properties props, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Properties toReturn = new Properties();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (pattern.matcher(String.valueOf(entry.getKey())).find()) {
                toReturn.put(entry.getKey(), entry.getValue());
            }
        }
        return toReturn;
    }

    private static Object[] sortedKeys(Map<?, ?> props) {
        Object[] keys = props.keySet().toArray();
        Arrays.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object e1, Object e2) {
                return e1.toString().compareToIgnoreCase(e2.toString());
            }
        });
        return keys;
    }
}
