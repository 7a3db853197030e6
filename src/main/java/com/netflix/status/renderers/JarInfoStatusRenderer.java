/*
 * Collects the main attributes of every META-INF/MANIFEST.MF visible to the thread's context class
 * loader and shows them as a table sorted by key. getJarInfo maps each manifest location to its
 * attributes, reducing jar URLs to their file path. Both renderers sort those keys and read the
 * MANIFEST_KEYS columns, where the first entry stands for the key itself rather than an attribute.
 */
package com.netflix.status.renderers;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * A renderer that iterates over the META-INF/MANIFEST.MF files located in the jar files
 * to aggregate version information about the jars.
 */
public class JarInfoStatusRenderer extends BasePageRenderer {
    private static final ILog LOG = LogManager.getLogger(JarInfoStatusRenderer.class);

    /**
     * Index 0 labels the key column, so the attribute loops start at 1; an attribute missing from
     * a manifest gives a null cell.
     */
    private static final String[] MANIFEST_KEYS = new String[]{"Jar", "Implementation-Version", "Library-Owner", "Specification-Version", "Implementation-Title", "Build-Date", "Status", "NFDependencies"};
    /**
     * Group 1 captures the path, so "jar:file:/opt/lib/a.jar!/META-INF/MANIFEST.MF" becomes
     * "/opt/lib/a.jar". The dots are unescaped and match any character.
     */
    private static final String JAR_PATTERN = "^jar:file:(.+)!/META-INF/MANIFEST.MF$";

    public JarInfoStatusRenderer() {
        super("jars", "Jars");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        out.println("<h2>Jars</h2>");
        Map<String, Attributes> jarInfo = getJarInfo();
        List<String> keys = new ArrayList<String>(jarInfo.keySet());
        Collections.sort(keys);
        startTable(out, MANIFEST_KEYS);
        int count = 0;
        // A single array is reused and overwritten for every row, so appendRow has to finish with
        // the cells before the next iteration.
        String[] cells = new String[MANIFEST_KEYS.length];
        for (String key : keys) {
            cells[0] = key;
            Attributes attrs = jarInfo.get(key);
            for (int i = 1; i < MANIFEST_KEYS.length; i++) {
                cells[i] = attrs.getValue(MANIFEST_KEYS[i]);
            }
            appendRow(out, count++, cells);
        }
        endTable(out);
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        Map<String, Attributes> jarInfo = getJarInfo();
        List<String> keys = new ArrayList<String>(jarInfo.keySet());
        Collections.sort(keys);
        JSONArray json = new JSONArray();
        for (String key : keys) {
            JSONObject cells = new JSONObject();
            cells.put("name", key);
            Attributes attrs = jarInfo.get(key);
            for (int i = 1; i < MANIFEST_KEYS.length; i++) {
                // The JSON key drops hyphens and lowercases the first letter:
                // "Implementation-Version" becomes "implementationVersion" and "Status" becomes
                // "status".
                cells.put(StringUtils.uncapitalize(StringUtils.remove(MANIFEST_KEYS[i], "-")), attrs.getValue(MANIFEST_KEYS[i]));
            }
            json.put(cells);
        }
        json.write(out);
    }

    public Map<String, Attributes> getJarInfo() {
        Map<String, Attributes> jarInfo = new HashMap<String, Attributes>();
        Pattern pattern = Pattern.compile(JAR_PATTERN);
        try {
            java.lang.ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Each jar or directory on the class path that has a manifest contributes one URL.
            Enumeration<URL> urls = cl.getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                URL manifestURL = urls.nextElement();
                InputStream is = manifestURL.openStream();
                try {
                String key = manifestURL.toString();
                Matcher matcher = pattern.matcher(key);
                // A URL that does not match the pattern keeps its full string as the key. Two URLs
                // that reduce to the same path collide, and the later one wins.
                if (matcher.matches()) {
                    key = matcher.group(1);
                }
                // If parsing fails, the finally block still closes the stream.
                jarInfo.put(key, new Manifest(is).getMainAttributes());
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole scan and is only logged at info level, so the returned
            // map holds just the manifests read before it.
            LOG.info(e);
        }
        return jarInfo;
    }
}
