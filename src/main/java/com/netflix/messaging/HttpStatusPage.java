/*
 * Builds a status report for the messaging manager and returns it as bytes to an HTTP content
 * framework, either as an HTML page or as plain "name=value" lines. contentGenerator picks the
 * format from a query parameter and calls getDetails. getDetails writes the heading and styles,
 * calls getGeneralInfo for the general table, then appends the Monitor's producer and consumer
 * sections and each plugged-in IStatistics entry from JMSManager.statsMap. Table rows go through
 * the addLine and addHeader family. Each of these takes the current row count and returns it plus
 * one, so callers must pass the returned value on to keep the even/odd striping right. The
 * platform version is read once from the jar manifest when the object is built.
 */
package com.netflix.messaging;

import com.netflix.build.ManifestReader;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.messaging.BatcherFactory;
import com.netflix.logging.messaging.MessageBatcher;
import com.netflix.sysutil.http.ContentGenerator;
import com.netflix.sysutil.http.RequestInfo;
import com.netflix.util.StringUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP status page for the messaging manager, in HTML or machine readable form.
 */
public class HttpStatusPage implements ContentGenerator {

    /**
     * Used only to log a failure while reading the manifest in the constructor.
     */
    private static final ILog LOGGER = LogManager.getLogger(HttpStatusPage.class);

    /**
     * Any non-blank value of this query parameter switches the output from HTML to
     * machine-readable lines.
     */
    private static final String PARAM_MACHINE_READABLE = "machinereadable";
    /**
     * Holds the manifest's current version, or null if the manifest could not be read; when null,
     * the Platform Version row is left out.
     */
    private final String _platformVersion;
    /**
     * Page title name; it stays null until setName is called or the first HTML render fills it
     * from JMSManager.name.
     */
    private String name;

    /**
     * Output time since given date as "N days HH:MM".
     *
     * @param stDate Date
     * @return String
     */
    private String outputTimeSince(final Date stDate) {
        // Uses whole-number division, so seconds are dropped; e.g. 90,061,000 ms gives 1501
        // minutes, which is minute 1 and 25 hours, which is hour 1 and 1 day, so the result is "1
        // day 01:01".
        Date now = new Date();
        long diff = now.getTime() - stDate.getTime();
        diff = diff / (1000 * 60); // Minutes.
        long minutes = diff % 60;
        diff = diff / 60;    // Hours.
        long hours = diff % 24;
        diff = diff / 24;   // Days.
        long days = diff;
        StringBuffer buf = new StringBuffer();
        // With zero days no day prefix is written, so 5 minutes shows as "00:05".
        if (days == 1) {
            buf.append("1 day ");
        } else if (days > 1) {
            buf.append(Long.valueOf(days).toString()).append(" days ");
        }
        // Setting a minimum of two integer digits pads single digits, so 5 becomes "05"; hours
        // stay below 24 and minutes below 60, so digit grouping never shows up.
        DecimalFormat format = new DecimalFormat();
        format.setMinimumIntegerDigits(2);
        buf.append(format.format(hours)).append(":").append(format.format(minutes));
        return buf.toString();
    }

    // Add a line to the table, with a specified indent.
    @SuppressWarnings("unchecked")
    protected int addLine(final StringBuffer buf, final boolean html, final int row, final int indent, Object name, final Object value) {

        // Add tabs.
        if (html) {
            // Each indent level puts five non-breaking spaces in front of the name; in
            // machine-readable mode the indent is ignored and the name is left unchanged.
            for (int index = 0; index < indent; index++) {
                name = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + name;
            }
        }
        // The row count is advanced by the overload this delegates to, not here.
        return addLine(buf, html, row, name, value);
    }

    /**
     * This is the three-value version of the indented row, with the same HTML-only indent
     * behaviour.
     */
    @SuppressWarnings("unchecked")
    protected int addLine(final StringBuffer buf, final boolean html, final int row, final int indent, Object name, final Object value1, final Object value2, final Object value3) {

        // Add tabs.
        if (html) {
            for (int index = 0; index < indent; index++) {
                name = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + name;
            }
        }
        return addLine(buf, html, row, name, value1, value2, value3);
    }

    // Add a line to the table.
    protected int addLine(final StringBuffer buf, final boolean html, final int row, Object name, final Object value) {
        // The row count is increased before the colour is chosen, so the returned value is the
        // number of rows written; starting from 0 the first row becomes 1 and gets 'odd'.
        int rowIndex = row;
        rowIndex++;
        if (html) {
            buf.append((rowIndex % 2) == 0 ? "<tr class='even'><td class='stats'>" : "<tr class='odd'><td class='stats'>");
            buf.append(name);
            // A single value spans three columns, so it lines up with three-value rows in the same
            // table.
            buf.append("</td><td class='rightmoststats' align='right' colspan=3>");
            buf.append(value);
            buf.append("</td></tr>");
        } else {
            // In machine form each row is name=value, ended by the newline appended below.
            buf.append(name);
            buf.append("=");
            buf.append(value);
        }
        buf.append("\n");
        return rowIndex;
    }

    // Add a line to a table.
    protected int addLine(final StringBuffer buf, final boolean html, final int row, Object name, final Object value1, final Object value2, final Object value3) {
        // Same counting as the one-value version; in machine form the row reads "name=v1, v2, v3".
        int rowIndex = row;
        rowIndex++;
        if (html) {
            buf.append((rowIndex % 2) == 0 ? "<tr class='even'><td class='stats'>" : "<tr class='odd'><td class='stats'>");
            buf.append(name);
            buf.append("</td><td class='stats' align='right'>");
            buf.append(value1);
            buf.append("</td><td class='stats' align='right'>");
            buf.append(value2);
            buf.append("</td><td class='rightmoststats' align='right'>");
            buf.append(value3);
            buf.append("</td></tr>");
        } else {
            buf.append(name);
            buf.append("=");
            buf.append(value1);
            buf.append(", ");
            buf.append(value2);
            buf.append(", ");
            buf.append(value3);
        }
        buf.append("\n");
        return rowIndex;
    }

    // Add a header row to the table.
    protected int addHeader(final StringBuffer buf, final boolean html, final int row, final String name, final String value) {
        // A header uses the 'stats' class instead of even/odd but still advances the count; e.g. a
        // header at row 0 returns 1, so the next line becomes 2 and gets 'even'.
        int rowIndex = row;
        rowIndex++;
        if (html) {
            buf.append("<tr class='stats'><th class='stats' align='left'>");
            buf.append(name);
            buf.append("</th><th class='rightmoststats' align='right' colspan=3>");
            buf.append(value);
            buf.append("</th></tr>");
        } else {
            buf.append(name);
            buf.append("=");
            buf.append(value);
        }
        buf.append("\n");
        return rowIndex;
    }

    /**
     * Groups digits in threes using the default locale, e.g. 1234567 becomes "1,234,567" where the
     * comma is the separator.
     */
    private String outputFormattedInt(final long num) {
        DecimalFormat format = new DecimalFormat();
        format.setGroupingSize(3);
        return format.format(num);
    }


    // Output system info.
    @SuppressWarnings("unchecked")
    private void getGeneralInfo(final StringBuffer str, final boolean htmlize) {

        JMSManager msgManager = NFMessagingManager.getJMSInstance();

        // Grab preferences.
        NFMessagingManager.getJMSInstance().getPreferences();

        // Header.
        if (htmlize) {
            // Only HTML output gets a table wrapper; machine output is just lines.
            str.append("<br /><table class='stats' cellspacing=0>\n");
        }

        // Go through the fields and output them.
        int row = 0;
        // Uptime is measured from the manager's recorded start time to now.
        row = addLine(str, htmlize, row, "Server Uptime", outputTimeSince(NFMessagingManager.getJMSInstance().getStartTime()));
        int producerCnt = NFMessagingManager.getJMSInstance().producerESBHandles.size();
        // Negative counts are clamped to 0 before formatting.
        row = addLine(str, htmlize, row, "Producer Count", outputFormattedInt(producerCnt < 0 ? 0 : (long) producerCnt));

        // The multiplexing row appears only when at least one producer handle exists; the consumer
        // row below follows the same rule.
        if (producerCnt > 0) {
            // 1 selects producers.
            row = addLine(str, htmlize, row, "Producer Multiplexed", msgManager.doMultiplexing(NFMessagingPreferences.CMPNT_TYPE_PRODUCER) ? "Y" : "N");
        }

        int consumerCnt = msgManager.consumerESBHandles.size();
        // These label strings become the keys machine-readable readers parse, so editing them
        // changes the output format.
        row = addLine(str, htmlize, row, "Counsumer Count", outputFormattedInt(consumerCnt < 0 ? 0 : (long) consumerCnt));
        if (consumerCnt > 0) {
            // 2 selects consumers.
            row = addLine(str, htmlize, row, "Counsumer Multiplexed", msgManager.doMultiplexing(NFMessagingPreferences.CMPNT_TYPE_CONSUMER) ? "Y" : "N");
        }
        // Uses the configured default speed, or DEFAULT_SPEED when the property is not set.
        row = addLine(str, htmlize, row, "Default Speed", outputFormattedInt(NFMessagingPreferences.getIntProperty("netflix.messaging.defaultSpeed", NFMessagingPreferences.DEFAULT_SPEED)));
        row = addLine(str, htmlize, row, "Http Port", NFMessagingPreferences.getProperty("netflix.messaging.monitor.httpPort"));
        row = addLine(str, htmlize, row, "Register MBean", NFMessagingPreferences.getProperty("netflix.messaging.registerMBean"));

        // Left out when the constructor could not read the manifest.
        if (_platformVersion != null) {
            row = addLine(str, htmlize, row, "Platform Version", _platformVersion);
        }

        // Check the count of the messages on disk and print out a warning if this is the case.
        final int safCount = SAFManager.getTotalSAFCount();
        String safCountString = safCount + "";

        // The local-disk row is shown only while the SAF manager is running.
        if (SAFManager.isRunning()) {

            // A positive count means messages are waiting on local disk, so both the label and the
            // value are wrapped with Monitor.alertString.
            if (safCount > 0) {
                // Indicate that things are bad.
                safCountString = Monitor.alertString(safCountString);
                row = addLine(str, htmlize, row, Monitor.alertString("Messages on Local Disk : "), safCountString);
            } else {
                row = addLine(str, htmlize, row, "Messages on Local Disk : ", safCountString);
            }
        }

        int messageBatcherSize = 0;
        // If no batcher is registered under this name, the size is reported as 0.
        MessageBatcher batcher = BatcherFactory.getBatcher("com.netflix.logging");
        if (batcher != null) {
            messageBatcherSize = batcher.getSize();
        }
        row = addLine(str, htmlize, row, "Messages in the Batcher: ", messageBatcherSize);

        if (htmlize) {
            // Closes the table opened at the top of this method, in HTML mode only.
            str.append("</table>");
        }
    }


    /**
     * Construct and initialize.
     */
    public HttpStatusPage() {
        ManifestReader mfReader = null;
        try {

            // Finds the location this class was loaded from and turns it into a file path for the
            // manifest reader; any exception here is logged and the reader stays null.
            File jarFile = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            mfReader = new ManifestReader(jarFile.getAbsoluteFile().toString());
        } catch (Exception e) {

            LOGGER.error(e);
        }

        // The final version field is set exactly once on each branch, to null when the manifest is
        // unavailable.
        if (mfReader != null) {

            _platformVersion = mfReader.getCurrentVersion();
        } else {

            _platformVersion = null;
        }
    }

    // ContentGenerator interface

    public String getMimeType() {
        // Always reports text/html, even when the body is machine-readable.
        return "text/html";
    }

    public Map getChildContentGenerators() {
        // This page has no child generators.
        return null;
    }

    public byte[] contentGenerator(RequestInfo info) {

        boolean htmlize = true;
        final String param = (String) info.getQueryParams().get(PARAM_MACHINE_READABLE);

        // A missing or blank parameter keeps HTML output.
        if (!StringUtils.isBlank(param)) {

            htmlize = false;
        }

        // attach is false, so a full HTML document is produced; getBytes encodes with the platform
        // default charset.
        return getDetails(htmlize, false).getBytes();
    }

    // Get status details.
    @SuppressWarnings("unchecked")
    public String getDetails(final boolean htmlize, boolean attach) {

        // When attach is true, the html, head and body wrappers are left out so the output can be
        // embedded in another page.
        JMSManager messagingMgr = NFMessagingManager.getJMSInstance();
        Monitor monitor = NFMessagingManager.getMonitor();

        messagingMgr.getPreferences();

        StringBuffer buf = new StringBuffer();
        if (htmlize) {

            if (!attach) {
                buf.append("<html><head>");
            }

            buf.append("<style>");
            buf.append("h3 {margin-bottom:0px}");
            buf.append("h1 {margin-bottom:6px}");
            buf.append("pre {margin-top:6px}");
            buf.append("table.stats {border:1px solid black;}");
            buf.append("th.stats,td.stats,th.rightmoststats,td.rightmoststats {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;font-size:12pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
            buf.append("th.stats,th.rightmoststats {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
            buf.append("th.rightmoststats,td.rightmoststats {border-right:none}");
            buf.append("tr.even {background-color:#ffffff}");
            buf.append("tr.odd {background-color:#eeeeff}");
            buf.append("tr.total {background-color:#9999cc; font-weight:bold}");
            buf.append("table.list {border:1px solid black;}");
            buf.append("th.list,td.list,th.rightmost,td.rightmost {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;font-size:9pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
            buf.append("th.list,th.rightmost {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
            buf.append("th.rightmost,td.rightmost {border-right:none}");
            buf.append("li {font-size:10pt;}");
            buf.append("</style>");

            buf.append("</style>");

            if (!attach) {
                buf.append("</head><body>");
            }

            buf.append("<h1><font color='#cc6666'>");
            // The name is filled in on the first HTML render and kept, so a later setName replaces
            // it; machine-readable calls never set it.
            if (name == null) {
                name = JMSManager.name;
            }
            buf.append(name + ": ");
            String host = NFMessagingPreferences.getProperty("netflix.messaging.host");
            // Falls back to "localhost" when the host property is blank.
            buf.append(StringUtils.isBlank(host) ? "localhost" : host);
            buf.append("</font> status</h1>");

            buf.append("<h3>General information</h3>");
        } else {
            // Machine form uses a plain heading line.
            buf.append("General information\n");
        }
        getGeneralInfo(buf, htmlize);

        if (htmlize) {
            // A div wraps the producer and consumer sections and is closed at the div end below;
            // the list styles are written again before each section.
            buf.append("<div style='clear:both;'>");
            buf.append("<style>");
            buf.append("table.list {border:1px solid black;}");
            buf.append("th.list,td.list,th.rightmost,td.rightmost {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;font-size:9pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
            buf.append("th.list,th.rightmost {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
            buf.append("th.rightmost,td.rightmost {border-right:none}");
            buf.append("tr.even {background-color:#ffffff}");
            buf.append("tr.odd {background-color:#eeeeff}");
            buf.append("</style>");
        }

        // Get total producer details.
        buf.append(monitor.getProducerData(htmlize));

        if (htmlize) {
            buf.append("<style>");
            buf.append("table.list {border:1px solid black;}");
            buf.append("th.list,td.list,th.rightmost,td.rightmost {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;font-size:9pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
            buf.append("th.list,th.rightmost {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
            buf.append("th.rightmost,td.rightmost {border-right:none}");
            buf.append("tr.even {background-color:#ffffff}");
            buf.append("tr.odd {background-color:#eeeeff}");
            buf.append("</style>");
        }

        // Get total consumer details.
        buf.append(monitor.getConsumerData(htmlize));

        // After the consumer section the div is closed and a stats table is opened for the
        // plugged-in statistics.
        if (htmlize) {
            buf.append("</div>");
            buf.append("<br /><table class='stats' cellspacing=0>\n");
        }

        // Append anything plugged in.
        HashMap<String, IStatistics> stats = JMSManager.statsMap;
        // statsMap may be null; each entry adds getStats in HTML mode or getMachineReadableStats
        // otherwise, in HashMap order, which is not fixed.
        if (stats != null) {
            for (Map.Entry<String, IStatistics> value : stats.entrySet()) {
                buf.append(htmlize ? value.getValue().getStats() : value.getValue().getMachineReadableStats());
            }
        }

        // The document is closed only when the full page was opened.
        if (htmlize && !attach) {
            buf.append("</body></html>");
        }

        return buf.toString();
    }

    public void setName(String newName) {
        name = newName;
    }

    /**
     * Returns null until setName is called or an HTML render fills in the default name.
     */
    public String getName() {
        return this.name;
    }
}
