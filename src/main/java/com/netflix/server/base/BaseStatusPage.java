package com.netflix.server.base;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.lang.ThreadVariable;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.server.base.renderers.DebugStatusRenderer;
import com.netflix.server.base.renderers.DiagnosticDataStatusRenderer;
import com.netflix.server.base.status.IStatusRenderer;
import com.netflix.server.base.status.StatusRegistry;
import com.netflix.status.renderers.AppInfoStatusRenderer;
import com.netflix.status.renderers.CountersStatusRenderer;
import com.netflix.status.renderers.DiscoveryStatusRenderer;
import com.netflix.status.renderers.EnvironmentStatusRenderer;
import com.netflix.status.renderers.JarInfoStatusRenderer;
import com.netflix.status.renderers.NiwsStatusRenderer;
import com.netflix.status.renderers.PropertiesStatusRenderer;
import com.netflix.status.renderers.SlaStatusRenderer;
import com.netflix.status.renderers.TracersStatusRenderer;
import com.netflix.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * This servlet will use Status Renderers to display information about the running server instance.  Commonly used renderers
 * are registered by default.
 *
 * It is easy enough to register more renderers to give detailed status about your application.  A variety of different
 * builtin status renderers for properties, tables, etc are included.
 *
 *
 * To create an instance of this class, edit your web.xml to make reference to it, like so.
 *
 *     <servlet>
 *       <servlet-name>BaseStatusPage</servlet-name>
 *       <servlet-class>com.netflix.server.base.BaseStatusPage</servlet-class>
 *     </servlet>
 *
 *     <servlet-mapping>
 *       <servlet-name>BaseStatusPage</servlet-name>
 *       <url-pattern>/status</url-pattern>
 *     </servlet-mapping>
 *
 * Also, this servlet accepts a "machinereadable" flag, in which case it prints "isHealthy=true"
 * instead of the html page.
 */
@Singleton
public class BaseStatusPage extends HttpServlet {
	private static final String FORMAT_PARAMETER_NAME = "format";
	private static final String JSONP_PARAMETER_NAME = "jsonp";

	private static final long serialVersionUID = 1L;
    private static final Date START_TIME = new Date();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
    private static final int HOURS_PER_DAY = 24;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final ILog LOG = LogManager.getLogger(BaseStatusPage.class);
    private static final ThreadVariable<HttpServletRequest> REQUEST = new ThreadVariable<HttpServletRequest>();
    /**
     * A null default means a request without parameters shows only the header and table of
     * contents.
     */
    private static final FastProperty.StringProperty defaultFlagProperty = new FastProperty.StringProperty("netflix.server.base.default.status.page", null);

    @Inject
    public BaseStatusPage()
    {
    }

    /**
     * Gets all of the parameter names used in the request args of this servlet.
     * @return All of the parameter names used in the request args of this servlet.
     */
    protected final Set<String> getFlags()
    {
        Set<String> flags = new HashSet<String>();

        Enumeration e = REQUEST.get().getParameterNames();

        while (e.hasMoreElements())
        {
            flags.add((String)e.nextElement());
        }

        return flags;
    }

    /**
     * Determine if the specified GET param is present.
     * @param flag The name of the param to search for.
     * @return True if the name is present in the servlet GET args.
     */
    protected final boolean hasFlag(String flag)
    {
        return REQUEST.get().getParameter(flag) != null;
    }

    /**
     * Gets the specified param from the current http request.
     * @param flag The name of the param to obtain.
     * @return The String value of the parameter.
     */
    protected final String getFlag(String flag)
    {
        return REQUEST.get().getParameter(flag);
    }

    /**
     * These renderers form the default set. Their names are what the table of contents links to
     * and what request parameters select.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        StatusRegistry.getInstance().registerStatusRenderer(new AppInfoStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new PropertiesStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new EnvironmentStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new TracersStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new CountersStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new JarInfoStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new DebugStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new SlaStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new NiwsStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new DiscoveryStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new DiagnosticDataStatusRenderer());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        boolean htmlize = true;
        String param = request.getParameter("machinereadable");

        // Any non-blank value turns HTML off, even "false".
        if (!StringUtils.isBlank(param))
        {
            htmlize = false;
        }

        // getFlags, hasFlag, getFlag, getTOC and getDetails all read the request through REQUEST,
        // so it must be set before any of them runs. They are only usable while doGet is running
        // on this thread, because the finally block clears it again.
        REQUEST.set(request);
        PrintWriter out = response.getWriter();
		boolean json = false;
		// The format check ignores case, so "JSON" also works. The JSON branch returns before
		// htmlize is looked at, so format=json wins over machinereadable.
		String format = request.getParameter(FORMAT_PARAMETER_NAME);
		if (format != null) {
			json = format.equalsIgnoreCase("json");
		}

        try
        {
        	if	(json) {
        		String jsonp = request.getParameter(JSONP_PARAMETER_NAME);
        		// Only plain callback names are echoed back into the response.
        		if ((jsonp != null) && !jsonp.matches("[\\w.$]+")) {
        			jsonp = null;
        		}
        		response.setContentType("application/json");

				// In JSON mode, only the first parameter name that matches a registered renderer
				// is rendered, and then the method returns. The order comes from a HashSet, so
				// with several matching names the winner is not fixed.
				for (String type : getFlags()) {
					IStatusRenderer renderer = StatusRegistry.getInstance().getStatusRenderer(type);
					if (null != renderer) {
						// With jsonp=cb the body becomes cb({...}); a callback that failed the
						// pattern has already been set to null, so plain JSON is sent.
						if ((jsonp != null) && (!jsonp.isEmpty())) {
							out.append(jsonp).append("(");
						}
                        BasePageRenderer.renderJson(renderer, request, out);
						if ((jsonp != null) && (!jsonp.isEmpty())) {
							out.append(");");
						}
						return;
					}
				}

				// This is reached when no parameter names a registered renderer, including a
				// request with no parameters. Unlike getDetails, the default flag property is not
				// used here.
				BasePageRenderer.emitJsonError(out, "Resource not found");
				return;
        	}

	    	if(htmlize)
            {
	            response.setContentType("text/html");
	            out.println("<html><head>");
	            out.println("</head><body>");
	            out.print("<table width='100%'><tr><td align=left><h1>");
	            out.print(NetflixConfiguration.getAppId());
	            out.print("</h1><td align=right><small>");
	            String now;
	            synchronized (DATE_FORMAT)
	            {
	                now = DATE_FORMAT.format(new Date());
	            }
	            out.print(now);
	            out.print("<br>Uptime: ");
                // START_TIME is set when this class is loaded, so uptime counts from then, not
                // from init.
                out.print(new ElapsedTime(START_TIME));
	            out.println("</small></td></tr></table>");
	            out.print("<br><center><small>");
	            getTOC(out);
	            out.print("</small></center>");
	            out.println("<p>");
            }

            getDetails(out, htmlize);

            if(htmlize)
            {
                out.println("</body></html>");
            }
        }
        finally
        {
            // This clears the thread's request so a reused container thread does not carry it into
            // other work.
            REQUEST.set(null);
        }
    }

    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // POST is handled exactly like GET.
        doGet(request, response);
    }

    /**
     * Generate the html for the details page.
     * @param out The response stream.
     */
    protected void getDetails(PrintWriter out, boolean htmlize)
    {
        if (htmlize)
        {
            Set<String> flags = getFlags();

            // The default flag applies only when the request has no parameters at all. If the
            // names are present but none is registered, an empty body is rendered.
            if (flags == null || flags.isEmpty())
            {
                // If no flag was specified, and there is a default flag property, use that flag.
                String defaultFlag = defaultFlagProperty.get();

                if (defaultFlag != null)
                {
                    flags = new HashSet<String>();
                    flags.add(defaultFlag);
                }
            }

            for (String name : flags)
            {
                IStatusRenderer renderer = StatusRegistry.getInstance().getStatusRenderer(name);
                if (renderer != null)
                {
                    renderer.renderHtml(REQUEST.get(), out);
                }
            }
        }
        else
        {
            // Machine-readable output is this constant line and does not consult any renderer.
            out.print("isHealthy=true");
        }
    }

    /**
     * Appends a link for each of the registered status renderers.
     * @param out The response stream.
     */
    protected void getTOC(PrintWriter out)
    {
        IStatusRenderer[] rednerers = StatusRegistry.getInstance().getRenderers();

        // getRequestURL excludes the query string, so each link replaces the current parameters.
        // The renderer name becomes the parameter name that getDetails looks up.
        String rootUrl = REQUEST.get().getRequestURL().toString() + "?";
        int count = 0;

        for (IStatusRenderer renderer : rednerers)
        {
            // The separator goes before every link except the first.
            if (count++ > 0)
            {
                out.print(" | ");
            }

            out.print(BasePageRenderer.makeLink(rootUrl + renderer.getName(), renderer.getTitle()));
        }
    }

    protected void getDebugData(PrintWriter out, String key)
    {
        out.print("<dl>");

        if ((key != null) && !"".equals(key))
        {
            // A non-numeric key throws NumberFormatException from here. An id that is no longer in
            // the ring prints an empty list.
            getDebugData(out, DebugData.getDebugData(Long.parseLong(key)));
        }
        else
        {
            for (DebugData d : DebugData.getAllDebugData())
            {
                getDebugData(out, d);
            }
        }

        out.print("</dl>");
    }

    private void getDebugData(PrintWriter out, DebugData data)
    {
        if (data == null)
        {
            return;
        }

        out.print("<dt>");
        out.print(data.getId());
        out.print("<dd>");
        out.print("<pre>");
        out.print(data.toString());
        out.print("</pre>");
    }

    /**
     * Generate the html for the application specific properties.
     * @param out The response stream.
     */
    protected void getPropertiesInHtml(PrintWriter out)
    {
        try
        {
            // Any failure is only logged, and the rest of the page is still written.
            appendPropertiesHtml(out, NetflixConfiguration.getProperties());
        }
        catch (Exception e)
        {
            LOG.error(e);
        }
    }

    /**
     * Generates a table of properties for the specified platform service configuration name.
     * @param out The response stream.
     * @param configName The name of the config to show e.g. DiscoveryClient-PropertyBasedServerList.properties.
     */
    protected void getPlatformServicePropertiesInHtml(PrintWriter out, String configName)
    {
        try
        {
            Configuration config = NetflixConfiguration.getInstance().getNamedConfiguration(configName);
            // Only these two exceptions are caught; others propagate to the caller.
            appendPropertiesHtml(out, NetflixConfiguration.getProperties(config));
        }
        catch (ConfigurationException e)
        {
            LOG.error(e);
        }
        catch (FileNotFoundException e)
        {
            LOG.error(e);
        }
    }

    protected void appendPropertiesHtml(PrintWriter out, Map<?, ?> props)
    {
        BasePageRenderer.startTable(out, new String[] {"Name", "Value"});
        int count = 0;
        Object[] keys = props.keySet().toArray();
        // Keys are ordered by toString, ignoring case. The object sort is stable, so keys that
        // differ only in case keep their keySet order.
        Arrays.sort(keys, new Comparator<Object>()
        {
            @Override
            public int compare(Object e1, Object e2)
            {
                return e1.toString().compareToIgnoreCase(e2.toString());
            }
        } );

        for (Object key : keys)
        {
            BasePageRenderer.appendRow(out, count++, new Object [] {key, props.get(key)});
        }

        BasePageRenderer.endTable(out);
    }

    private static class ElapsedTime
    {
        private long start, finish;

        ElapsedTime(Date start)
        {
            this(start.getTime());
        }

        ElapsedTime(long start)
        {
            this(start, System.currentTimeMillis());
        }

        ElapsedTime(Date start, Date finish)
        {
            this(start.getTime(), finish.getTime());
        }

        ElapsedTime(long start, long finish)
        {
            this.start = start;
            this.finish = finish;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // Seconds are truncated. For example, 90,061,000 ms becomes 1501 minutes, which is 25
            // hours plus 1 minute, which is 1 day plus 1 hour, printed as "1 day 01:01". Less than
            // a day prints only hours and minutes.
            long diff = finish - start;
            diff /= MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
            long minutes = diff % MINUTES_PER_HOUR;
            diff /= MINUTES_PER_HOUR;
            long hours = diff % HOURS_PER_DAY;
            diff /= HOURS_PER_DAY;
            long days = diff;

            if (days == 1)
            {
                sb.append("1 day ");
            }
            else if (days > 1)
            {
                sb.append(days).append(" days ");
            }

            DecimalFormat format = new DecimalFormat();
            // Hours and minutes are padded to two digits, so 5 prints as "05"; both stay below
            // 100, so grouping never shows.
            format.setMinimumIntegerDigits(2);
            sb.append(format.format(hours)).append(":").append(format.format(minutes));
            return sb.toString();
        }
    }
}
