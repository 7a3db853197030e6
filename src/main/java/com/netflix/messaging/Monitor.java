/*
 * Monitor builds status reports on messaging producers, consumers, JMS server heartbeats and SAF
 * statistics, as plain text or HTML tables, and passes MBean control calls through to the
 * messaging managers. The constructor reads an optional HTTP port and, when one is set, starts a
 * server that serves the status page. It also schedules counter resets: a fixed-delay hourly task
 * starts at the next top of the hour, and a daily task runs once and then schedules its own next
 * run. getProducerData and getConsumerData write table headers and then call formatComponent for
 * each component. formatComponent calls appendColumn and populateJMSData, so its cells have to
 * come in the same order as those headers. The two timers are static and are shared by every
 * instance.
 */
package com.netflix.messaging;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.messaging.BatcherFactory;
import com.netflix.logging.messaging.MessageBatcher;
import com.netflix.sysutil.http.BasicHttpInterface;
import com.netflix.util.StringUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import weblogic.messaging.kernel.Statistics;

/**
 * This class monitors for the jms producer/consumers, hartbeat and http server for status pages
 */
public class Monitor implements MonitorMBean {

	/**
	 * Used to log any failure of the port check and the times at which the counters will first
	 * reset.
	 */
	private static final ILog LOGGER = LogManager.getLogger(Monitor.class);

	/**
	 * This stays null unless a port property is configured, which is why stopHttpServer checks it
	 * before dispatching.
	 */
	protected BasicHttpInterface http = null;

	/**
	 * One page instance is registered under both HTTP paths, and setName, getName and
	 * getHttpStatusInfo all act on this same object.
	 */
	private final HttpStatusPage statusPage = new HttpStatusPage();

	/**
	 * These are daemon timers, so they do not keep the JVM alive on their own, and because they
	 * are static every Monitor shares them. Each construction adds its own pair of tasks to them.
	 */
	private static Timer hourlyTimer   = new Timer(true);
	/**
	 * CountUpdateTask.run also reads this timer to schedule the following midnight run, so it has
	 * to be reachable from the nested static class.
	 */
	private static Timer dailyTimer    = new Timer(true);

	/**
	 * 
	 * @throws Exception
	 * @throws NumberFormatException
	 */
	protected Monitor() throws Exception {

		// A blank or missing value skips the HTTP server. A non-numeric value makes parseInt throw
		// before any timer task is scheduled, and the exception leaves the constructor.
		String value = NFMessagingPreferences
				.getProperty("netflix.messaging.monitor.httpPort");

		// Computes the start of the next hour. At 14:37:12.500, adding one hour gives
		// 15:37:12.500, and clearing the minute, second and millisecond fields gives 15:00:00.000.
		Calendar startHourCal = Calendar.getInstance();
		startHourCal.add(Calendar.HOUR, 1);
		startHourCal.set(Calendar.MINUTE, 0);
		startHourCal.set(Calendar.SECOND, 0);
		startHourCal.set(Calendar.MILLISECOND, 0);

		// Computes the next midnight. At 23:10 on the 4th, adding a day gives the 5th and zeroing
		// HOUR_OF_DAY gives 00:00 on the 5th. HOUR_OF_DAY is the 24-hour field, so the AM/PM field
		// has no effect here.
		Calendar startDateCal = Calendar.getInstance();
		startDateCal.add(Calendar.DATE, 1);
		startDateCal.set(Calendar.HOUR_OF_DAY, 0);
		startDateCal.set(Calendar.MINUTE, 0);
		startDateCal.set(Calendar.SECOND, 0);
		startDateCal.set(Calendar.MILLISECOND, 0);

		// The HTTP server is started before the timers are scheduled, so a failure to bind or to
		// parse the port leaves no reset tasks behind for this instance.
		if (!StringUtils.isBlank(value)) {
			initHttpServer(Integer.parseInt(value));
		}

		// These log lines only report the first reset times. Later hourly runs follow with a fixed
		// delay after each run.
		LOGGER.info("The hourly counter will be reset at :" + startHourCal.getTime());
		LOGGER.info("The daily counter will be reset at :" + startDateCal.getTime());

		// Reset counters at the start of every hour and every day
		hourlyTimer.schedule(new CountUpdateTask(CountUpdateTask.Period.HOURLY), startHourCal.getTime(),
				60 * 60 * 1000);

		// The daily task runs once and then schedules its next run for the following midnight, so
		// it stays on midnight across daylight-saving changes and late runs.
		dailyTimer.schedule(new CountUpdateTask(CountUpdateTask.Period.DAILY), startDateCal.getTime());
	}

	/**
	 * inits the http server
	 * 
	 * @param httpPort
	 * @throws Exception
	 * 
	 */
	protected void initHttpServer(int httpPort) throws Exception {

		// create a new HttpHandlerThread listening at this port

		http = new BasicHttpInterface(httpPort, 5);

		// The port is checked before any page is registered. An IOException is logged and then
		// rethrown, so the constructor fails, although the http field has already been assigned by
		// then.
		try {
			http.checkPort();
		} catch (IOException e) {
			LOGGER.error(e);
			throw e;
		}

		// The first path is written as an anchored pattern and the second as a literal path, and
		// both point to the same status page.
		http.register("^/status.html$", statusPage);

		http.register("/http/status.html", statusPage);

		/* Start service for http */
		http.startService();

	}

	/***
	 * stops the http server by dispatching a request to it
	 * 
	 */
	protected void stopHttpServer() {
		// When no port was configured there is no server, so this call does nothing.
		if (http == null)
			return;
		http.dispatch();
	}

	/**
	 * 
	 * @param status
	 * @return String
	 * 
	 */
	private String translateStatus(int status) {
		// Maps the MonitorData status constants to display labels. Any value outside the four
		// known constants is shown as "Unknown".
		switch (status) {

		case MonitorData.STATUS_UNINITALIZED:
			return "Uninitialized";

		case MonitorData.STATUS_RUNNING:
			return "Running";
		case MonitorData.STATUS_PAUSED:
			return "Paused";
		case MonitorData.STATUS_STOPPED:
			return "Stopped";
		default:
			return "Unknown";
		}
	}

	/**
	 * Appends the start of a column to the buffer: a table cell when
	 * htmlize is set, otherwise the column name as plain text
	 * 
	 **/
	private void appendColumn(StringBuffer buffer, boolean htmlize,
			boolean align, boolean firstColumn, String columName) {
		// In HTML mode the column name is never written, because the table header rows already
		// carry it. Every cell except the first closes the previous td before opening its own. In
		// text mode each value is preceded by four spaces and "name: ", so a row reads like "
		// #: 1    Name: x".
		if (htmlize) {
			if (!firstColumn) {
				buffer.append("</td>");
			}
			// Callers pass align=true for numeric columns, which makes those cells right-aligned.
			buffer.append("<td class='list'");
			if (align)
				buffer.append(" align=right>");
			else
				buffer.append(">");
		} else
			buffer.append("    ").append(columName).append(": ");

	}

	/**
	 * Format component statistics
	 * 
	 **/
	private void formatComponent(StringBuffer buffer, boolean htmlize,
			int componentType) {
		// A default DecimalFormat uses the locale's grouping, so 1234567 is printed as 1,234,567
		// in an English locale.
		DecimalFormat formatter = new DecimalFormat();
		Set<String> keys = null;
		// Any component type other than the producer constant is treated as a consumer.
		if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {// producer
			keys = NFMessagingPreferences.getProducerNames();
		} else { // consumer
			keys = NFMessagingPreferences.getConsumerNames();
		}
		// Rows are numbered from 1. The number also sets the HTML stripe: rows 1 and 3 get 'odd'
		// and row 2 gets 'even'.
		int count = 1;
		for (String name : keys) {
			// Get monitor data for each handle
			MonitorData data = NFMessagingPreferences.getMonitorData(name,
					componentType);
			if (htmlize) {
				if ((count % 2) == 0) {
					buffer.append("<tr class='even'>");
				} else {
					buffer.append("<tr class='odd' >");
				}
			}

			// Passing firstColumn=true stops an unmatched closing td from being written at the
			// start of each row.
			appendColumn(buffer, htmlize, true, true, "#");
			buffer.append(count++);

			appendColumn(buffer, htmlize, false, false, "Name");
			buffer.append(name);

			appendColumn(buffer, htmlize, false, false, "Destination Name");
			buffer.append(NFMessagingPreferences.getDestinationName(name,
					componentType));

			appendColumn(buffer, htmlize, true, false, "Current ThreadCount");
			// The handle can be null for a name that has no entry in the JMS instance's map. In
			// that case populateJMSData writes placeholder cells instead.
			ESBHandle esbHandle =  null;
			if(componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER){
				esbHandle = NFMessagingManager.getJMSInstance().producerESBHandles
						.get(name);
			}else{
				esbHandle = NFMessagingManager.getJMSInstance().consumerESBHandles
						.get(name);
			}
			// Consumers show their thread count and producers show their pool count, both under
			// the one "Current ThreadCount" column slot.
			if (componentType == NFMessagingPreferences.CMPNT_TYPE_CONSUMER) {
				buffer.append(ANFMessagingManager.getConsumerThreadCount(name));
			} else {

				buffer.append(ANFMessagingManager.getProducerPoolCount(name));
			}
			// ESB handle information.
			populateJMSData(buffer, name, esbHandle, componentType, htmlize);

			// Common fields
			appendColumn(buffer, htmlize, true, false, "TotalMessageCount");
			// From here on the cells have to stay in the same order as the header row that
			// getProducerData or getConsumerData wrote, otherwise values end up under the wrong
			// heading.
			buffer.append(formatter.format(data.getTotalMessageCount()));

			// The persistent and non-persistent counts are written only for producers, matching
			// the two extra header columns that only the producer table has.
			if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {// Only for producer
									// (Dead/NonPersistent counts not applicable
									// for Consumer)
				appendColumn(buffer, htmlize, true, false,
						"PersistentMessageCount");
				buffer.append(formatter.format(data
						.getMessageCountPersistent()));

				appendColumn(buffer, htmlize, true, false,
						"NonPersistentMessageCount");
				buffer.append(formatter.format(data
						.getMessageCountNonPersistent()));
			}

			appendColumn(buffer, htmlize, true, false, "MessageCountThisHour");
			buffer.append(formatter.format(data.getMessageCountThisHour()));

			appendColumn(buffer, htmlize, true, false, "MessageCountToday");
			buffer.append(formatter.format(data.getMessageCountToday()));

			appendColumn(buffer, htmlize, true, false, "MessageCountYesterday");
			buffer.append(formatter.format(data.getMessageCountYesterday()));

			appendColumn(buffer, htmlize, true, false, "TotalErrorCount");
			buffer.append(formatter.format(data.getTotalErrorCount()));

			appendColumn(buffer, htmlize, true, false, "ErrorCountThisHour");
			buffer.append(formatter.format(data.getErrorCountThisHour()));

			appendColumn(buffer, htmlize, true, false, "ErrorCountToday");
			buffer.append(formatter.format(data.getErrorCountToday()));

			appendColumn(buffer, htmlize, true, false, "ErrorCountYesterday");
			buffer.append(formatter.format(data.getErrorCountYesterday()));
			// Only consumers get the FatalErrorCount cell, in line with the consumer table's
			// header.
			if (componentType == NFMessagingPreferences.CMPNT_TYPE_CONSUMER) {// Only for Consumer
				appendColumn(buffer, htmlize, true, false, "FatalErrorCount");
				buffer.append(formatter.format(data.getFatalErrorCount()));
			}
			// NumBrokenConnections is the last cell of every row for both component types.
			appendColumn(buffer, htmlize, true, false, "NumBrokenConnections");
			buffer.append(formatter.format(data.getNumBrokenConnections()));
		}
	}

	/**
	 * Appends the connection details of the given ESB handle
	 * 
	 * @param buffer
	 * @param name
	 * @param esbHandle
	 * @param componentType
	 * @param htmlize
	 */
	private void populateJMSData(StringBuffer buffer, String name,
			ESBHandle esbHandle, int componentType, boolean htmlize) {
		// With no handle this branch still writes the same number of cells as the handle branch
		// below: eight for a producer and four for a consumer, so the columns stay aligned.
		if (esbHandle == null) {

			if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
				appendColumn(buffer, htmlize, false, false,
						"Requested Connection");
				// With no handle, both connection columns read "CLOUD" when the configured
				// datacenter is cloud and "SAF" otherwise.
				if(NetflixConfiguration.DatacenterEnum.cloud.equals(NetflixConfiguration
						.getDatacenterEnum())){
					buffer.append("CLOUD");
				}else{
					buffer.append("SAF");
				}
				

				appendColumn(buffer, htmlize, false, false, "Active Connection");
				if(NetflixConfiguration.DatacenterEnum.cloud.equals(NetflixConfiguration
						.getDatacenterEnum())){
					buffer.append("CLOUD");
				}else{
					buffer.append("SAF");
				}

			}
			// Without a handle the status is always written as the literal "Running", whatever the
			// monitor data holds.
			appendColumn(buffer, htmlize, false, false, "Status");
			buffer.append("Running");

			if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
				appendColumn(buffer, htmlize, true, false, "SAF Switch Count");
				buffer.append("N/A");
			}

			if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
				appendColumn(buffer, htmlize, true, false, "JNDI Url");
				buffer.append("N/A");
			}

			appendColumn(buffer, htmlize, true, false, "Connection Distribution");
			buffer.append("N/A");

			appendColumn(buffer, htmlize, true, false, "Secure");
			buffer.append("N/A");

			appendColumn(buffer, htmlize, true, false, "Throttled");
			buffer.append("N/A");
			// Returning here means the code below always has a non-null handle.
			return;
		}

		// The status label comes from this preferences data, while the red highlight decisions
		// read the handle's own monitorData.status.
		MonitorData data = NFMessagingPreferences.getMonitorData(name,
				componentType);

		if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
			appendColumn(buffer, htmlize, false, false, "Requested Connection");
			// SAF support takes precedence over FOS support, and ESB is the fallback. A handle
			// that supports both SAF and FOS is shown as SAF.
			String connectionType = "ESB";
			if (esbHandle.isSafSupported()) {
				connectionType = "SAF";
			} else if (esbHandle.isFosSupported()) {
				connectionType = "FOS";
			}
			buffer.append(connectionType);

			appendColumn(buffer, htmlize, false, false, "Active Connection");
			String liveConnection = "ESB";
			// The active connection is ESB unless SAF is enabled. When SAF is enabled and the
			// handle's status is RUNNING, the SAF label is wrapped in red markup.
			if (esbHandle.isSafEnabled()) {
				liveConnection = "SAF";
				int status = esbHandle.monitorData.status;
				if (status == MonitorData.STATUS_RUNNING) {
					liveConnection = alertString(liveConnection);
				}
			}
			buffer.append(liveConnection);

		}

		appendColumn(buffer, htmlize, true, false, "Status");
		String status = null;
		// The status is highlighted only when SAF is enabled and the handle itself is RUNNING. For
		// example, SAF enabled on a running handle shows a red "Running".
		if (esbHandle.isSafEnabled()) {
			status = esbHandle.monitorData.status == MonitorData.STATUS_RUNNING ? alertString(translateStatus(data.getStatus()))
					: translateStatus(data.getStatus());
			buffer.append(status);
		} else {
			buffer.append(translateStatus(data.getStatus()));
		}

		if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
			appendColumn(buffer, htmlize, true, false, "SAF Switch Count");
			// The counter key is the fixed prefix plus the handle's destination name. The cell
			// shows 0 when no entry exists or while SAF is enabled, so a stored count of 3 appears
			// only with SAF disabled.
			CountEntry entry = Counter.getValue("SAF:SwitchCount:"
					+ esbHandle.destinationName);
			buffer.append(entry != null && !esbHandle.isSafEnabled() ? entry
					.getValue() : 0);
		}
		if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {
			appendColumn(buffer, htmlize, true, false, "JNDI Url");
			buffer.append(esbHandle.getJNDIUrl());
		}
		appendColumn(buffer, htmlize, true, false, "Connection Distribution");
		// An empty distribution map is shown as a red {DOWN}. Otherwise the map's own toString
		// output is written, in the {key=value, ...} form.
		Map connDistribution = NFMessagingManager.getJMSInstance()
				.getConnDistribution(esbHandle.name, componentType);
		String connDistributionString = null;
		if (connDistribution.size() == 0) {
			connDistributionString = alertString("{DOWN}");
		} else {
			connDistributionString = connDistribution.toString();
		}
		buffer.append(connDistributionString);

		appendColumn(buffer, htmlize, true, false, "Secure");
		buffer.append(esbHandle.isSecure() ? "Y" : "N");

		appendColumn(buffer, htmlize, true, false, "Throttled");
		// A throttled handle is shown as "Y : " followed by the throttler's default messages per
		// second. An unthrottled handle shows "N".
		boolean isThrottled = esbHandle.isThrottled();
		buffer.append(isThrottled ? "Y" : "N");
		if (isThrottled) {
			buffer.append(" : ");
			buffer.append(esbHandle.throttler.getDefaultMessagesPerSecond());
		}

	}

	/**
	 * 
	 * @param buffer
	 * @param htmlize
	 */
	private void formatHeartBeatcomponents(StringBuffer buffer, boolean htmlize) {
		// Writes one row per heartbeat map entry. The key is written as the JNDI URL and the value
		// supplies the addresses and the server state.
		Map<String, JMSHeartBeat> mapEntries = JMSHeartBeatManager
				.getJMSHeartBeatMap();
		int count = 1;
		for (Map.Entry<String, JMSHeartBeat> entry : mapEntries.entrySet()) {
			if (htmlize) {
				if ((count % 2) == 0) {
					buffer.append("<tr class='even'>");
				} else {
					buffer.append("<tr class='odd' >");
				}
			}

			appendColumn(buffer, htmlize, true, true, "#");
			buffer.append(count++);

			appendColumn(buffer, htmlize, false, false, "JNDI Url");
			buffer.append(entry.getKey());

			appendColumn(buffer, htmlize, false, false, "IP Address(es)");
			buffer.append(entry.getValue().getIpAddress());

			appendColumn(buffer, htmlize, true, false, "Status");
			// alertString always returns HTML, so a DOWN server carries the font tags in text mode
			// as well.
			buffer.append(entry.getValue().isJMSServerup() ? "UP"
					: alertString("DOWN"));

			appendColumn(buffer, htmlize, true, false,
					"Last Status Change DAte");
			buffer.append(entry.getValue().getJmsServerStatusChangeDate());

		}
	}

	/**
	 * Format SAF compoonent statistics
	 * 
	 **/
	private void formatSAFComponent(StringBuffer buffer, boolean htmlize) {
		// The same DecimalFormat is created here as in formatComponent, but the SAF cells below
		// append raw values and do not use it.
		DecimalFormat formatter = new DecimalFormat();
		Map<String, Statistics> mapEntries = SAFManager
				.getSAFCountByDestination();
		int count = 1;
		for (Map.Entry<String, Statistics> entry : mapEntries.entrySet()) {
			if (htmlize) {
				if ((count % 2) == 0) {
					buffer.append("<tr class='even'>");
				} else {
					buffer.append("<tr class='odd' >");
				}
			}

			appendColumn(buffer, htmlize, true, true, "#");
			buffer.append(count++);

			appendColumn(buffer, htmlize, false, false, "Destination Name");
			// The first 14 characters of each key are dropped. A key shorter than 14 characters
			// would make substring throw StringIndexOutOfBoundsException.
			buffer.append(entry.getKey().substring(14));

			appendColumn(buffer, htmlize, true, false,
					"Current Messages Count");
			buffer.append(entry.getValue().getMessagesCurrent());

			appendColumn(buffer, htmlize, true, false, "Current Bytes Count");
			buffer.append(entry.getValue().getBytesCurrent());

			appendColumn(buffer, htmlize, true, false, "Max Messages Count");
			buffer.append(entry.getValue().getMessagesHigh());

			appendColumn(buffer, htmlize, true, false, "Max Bytes Count");
			buffer.append(entry.getValue().getBytesHigh());

			appendColumn(buffer, htmlize, true, false, "Min Messages Count");
			buffer.append(entry.getValue().getMessagesLow());

			appendColumn(buffer, htmlize, true, false, "Min Bytes Count");
			buffer.append(entry.getValue().getBytesLow());

			appendColumn(buffer, htmlize, true, false, "Pending Messages Count");
			buffer.append(entry.getValue().getMessagesPending());

			appendColumn(buffer, htmlize, true, false, "Pending Bytes Count");
			buffer.append(entry.getValue().getBytesPending());

			appendColumn(buffer, htmlize, true, false,
					"Messages Received Count");
			buffer.append(entry.getValue().getMessagesReceived());

			appendColumn(buffer, htmlize, true, false, "Bytes Received Count");
			buffer.append(entry.getValue().getBytesReceived());

		}
	}

	/**
	 * Wraps the given string in a red html font tag
	 * 
	 * @param inputString
	 * @return
	 */
	public static String alertString(String inputString) {
		// The input is inserted without escaping. For example, alertString("DOWN") gives <font
		// color='red' size='4'>DOWN</font>. populateJMSData and the heartbeat rows both use this
		// for highlighting.
		return "<font color='red' size='4'>" + inputString + "</font>";
	}

	/**
	 * pause running consumer
	 * 
	 **/
	public void pauseConsumer(String consumerName) {
		// Goes through NFMessagingManager's static method directly, not through the JMS instance.
		NFMessagingManager.pauseConsumer(consumerName);
	}

	/**
	 * resume running consumer
	 * 
	 **/
	public void resumeConsumer(String consumerName) {
		NFMessagingManager.resumeConsumer(consumerName);
	}

	/**
	 * Set consumer message per second
	 * 
	 **/
	public void setConsumerSpeed(String consumerName, int msgPerSecond) {
		// The rate is passed unchanged to the JMS instance, and no range check is made here.
		NFMessagingManager.getJMSInstance().setConsumerSpeed(consumerName,
				msgPerSecond);
	}

	/**
	 * Stop consumers throttling
	 * 
	 **/
	public void stopThrottle(String consumerName) {
		NFMessagingManager.getJMSInstance().stopThrottle(consumerName);
	}

	/**
	 * Set consumer batch size
	 * 
	 **/
	public void setConsumerBatchSize(String consumerName, int newSize) {
		NFMessagingManager.getJMSInstance().setConsumerBatchSize(
				consumerName, newSize);
	}

	/**
	 * kill running consumer
	 * 
	 **/
	public void killConsumer(String consumerName) {
		// Killing a consumer goes through ANFMessagingManager, while pausing and resuming go
		// through NFMessagingManager.
		ANFMessagingManager.killConsumer(consumerName);
	}

	/**
	 * kills all the consumers
	 * 
	 */
	public void killAllConsumers() {
		ANFMessagingManager.killAllConsumers();

	}

	/**
	 * pause running producer
	 * 
	 **/
	public void pauseProducer(String producerName) {
		NFMessagingManager.pauseProducer(producerName);
	}

	/**
	 * resume running producer
	 * 
	 **/
	public void resumeProducer(String producerName) {
		NFMessagingManager.resumeProducer(producerName);
	}

	/**
	 * Set consumer thread count.
	 * 
	 **/
	public void setNumConsumerCallables(String consumerName, int numThreads) {
		// The thread count is passed straight to the JMS instance without validation.
		NFMessagingManager.getJMSInstance().setNumConsumerCallables(
				consumerName, numThreads);
	}

	/**
	 * This method shall return the producer information
	 * 
	 * @return
	 */
	public String getProducerData() {
		// This is the text form: sections are joined with no separators, and cells begin with
		// their column names.
		return getProducerData(false);
	}

	/**
	 * this method shall return the producer data that can be used by a http
	 * client after parsing
	 * 
	 * @param htmlize
	 * @return
	 */
	public String getProducerData(boolean htmlize) {
		// Sections are written in a fixed order: server heartbeat status first, then producers,
		// then SAF statistics when SAF is running.
		StringBuffer buffer = new StringBuffer();
		if (htmlize) {
			buffer.append("<h3>Server Status</h3>");
			buffer.append("<table class='list' cellspacing=0>"
					+ "<tr><th class='list'>#</th>"
					+ "<th class='list'>JNDI Url</th>"
					+ "<th class='list'>IP Address(es)</th>"
					+ "<th class='list'>Status</th>"
					+ "<th class='list'>Last Status Change Date</th>"
					+ "</tr><tr>");
		} else {
			// In text mode each section is introduced only by its title, with no newline, and the
			// rows follow it directly.
			buffer.append("Server Status");
		}

		formatHeartBeatcomponents(buffer, htmlize);

		if (htmlize) {
			buffer.append("</table>");
		}

		if (htmlize) {
			buffer.append("<h3>Producers</h3>");
			buffer.append("<table class='list' cellspacing=0>"
					+ "<tr><th class='list'>#</th>"
					+ "<th class='list'>Name</th>"
					+ "<th class='list'>DestinationName</th>"
					+ "<th class='list'>Producer Pool Count</th>"
					+ "<th class='list'>Requested Connection</th>"
					+ "<th class='list'>Active Connection</th>"
					+ "<th class='list'>Status</th>"
					+ "<th class='list'>SAF Switch Count</th>"
					+ "<th class='list'>JNDI Url</th>"
					+ "<th class='list'>Connection Distribution</th>"
					+ "<th class='list'>Secure</th>"
					+ "<th class='list'>Throttled</th>"
					+ "<th class='list'>MessageCount</th>"
					+ "<th class='list'>PersistentCount</th>"
					+ "<th class='list'>NonPersistentCount</th>"
					+ "<th class='list'>MessageCountThisHour </th>"
					+ "<th class='list'>MessageCountToday</th>"
					+ "<th class='list'>MessageCountYesterday</th>"
					+ "<th class='list'>TotalErrorCount </th>"
					+ "<th class='list'>ErrorCountThisHour</th>"
					+ "<th class='list'>ErrorCountToday</th>"
					+ "<th class='list'>ErrorCountYesterday</th>"
					+ "<th class='list'>NumBrokenConnections</th></tr>"
					+ "<tr>");
		} else {
			buffer.append("Producers");
		}
		formatComponent(buffer, htmlize, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
		if (htmlize) {
			buffer.append("</table>");
		}
		// When SAFManager reports it is not running, the SAF section is left out entirely in both
		// modes.
		if(SAFManager.isRunning()){
			if (htmlize) {
				buffer.append("<h3>SAF Statistics</h3>");
				buffer.append("<table class='list' cellspacing=0>"
						+ "<tr><th class='list'>#</th>"
						+ "<th class='list'>Destination Name</th>"
						+ "<th class='list'>Current Messages Count </th>"
						+ "<th class='list'>Current Bytes Count </th>"
						+ "<th class='list'>Max Messages Count </th>"
						+ "<th class='list'>Max Bytes Count </th>"
						+ "<th class='list'>Min Messages Count </th>"
						+ "<th class='list'>Min Bytes Count </th>"
						+ "<th class='list'>Pending Messages Count </th>"
						+ "<th class='list'>Pending Bytes Count </th>"
						+ "<th class='list'>Messages Received Count </th>"
						+ "<th class='list'>Bytes Received Count </th>"
						+ "</tr><tr>");
			} else {
				buffer.append("SAF Statistics");
			}
			formatSAFComponent(buffer, htmlize);
			if (htmlize) {
				buffer.append("</table>");
			}
		}

		return buffer.toString();
	}

	/**
	 * this method shall return the Consumer data that can be used by a http
	 * client after parsing
	 * 
	 * @return
	 */
	public String getConsumerData() {
		return getConsumerData(false);
	}

	/**
	 * this method shall return the Consumer data that can be used by a http
	 * client after parsing
	 * 
	 * @param htmlize
	 * @return
	 */
	public String getConsumerData(boolean htmlize) {
		// The consumer report holds a single table. Its header must list the same columns
		// formatComponent writes for consumers.
		StringBuffer buffer = new StringBuffer();
		if (htmlize) {
			buffer.append("<h3>Consumers</h3>");
			buffer.append("<table class='list' cellspacing=0>"
					+ "<tr><th class='list'>#</th>"
					+ "<th class='list'>Name</th>"
					+ "<th class='list'>Destination Name</th>"
					+ "<th class='list'>Current ThreadCount</th>"
					+ "<th class='list'>Status</th>"
					+ "<th class='list'>Connection Distribution</th>"
					+ "<th class='list'>Secure</th>"
					+ "<th class='list'>Throttled</th>"
					+ "<th class='list'>MessageCount</th>"
					+ "<th class='list'>MessageCountThisHour </th>"
					+ "<th class='list'>MessageCountToday</th>"
					+ "<th class='list'>MessageCountYesterday</th>"
					+ "<th class='list'>TotalErrorCount </th>"
					+ "<th class='list'>ErrorCountThisHour</th>"
					+ "<th class='list'>ErrorCountToday</th>"
					+ "<th class='list'>ErrorCountYesterday</th>"
					+ "<th class='list'>FatalErrorCount</th>"
					+ "<th class='list'>NumBrokenConnections</th></tr>"
					+ "<tr>");
		} else {
			buffer.append("Consumers");
		}
		formatComponent(buffer, htmlize, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
		if (htmlize) {
			buffer.append("</table>");
		}

		return buffer.toString();
	}

	/**
	 * Returns the MonitorData for the given consumerName non mbean method -
	 * will not advertise with interface (still accessable to initialization
	 * code)
	 * 
	 * @param consumerName
	 * @return
	 */
	public MonitorData getConsumerMonitorData(String consumerName) {

		// This returns the same object the report methods read, so changes made to it are
		// reflected in later reports.
		return NFMessagingPreferences.getMonitorData(consumerName, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);

	}

	/**
	 * Returns the MonitorData for the given producerName non mbean method - will
	 * not advertise with interface (still accessable to initialization code)
	 * 
	 * @param producerName
	 * @return
	 */
	@Deprecated
	public MonitorData getproducerMonitorData(String producerName) {

		// Returns the same result as getProducerMonitorData.
		return NFMessagingPreferences.getMonitorData(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);

	}

	/**
	 * This is the correctly cased form of the accessor above and makes the same lookup.
	 */
	public MonitorData getProducerMonitorData(String producerName)
	{
		return NFMessagingPreferences.getMonitorData(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
	}

	// HELPER METHODS FOR HTTP HANDLERS
	/**
	 * Sets the name of the status page.
	 * 
	 * @param name
	 **/
	public void setName(String name) {
		// The name is kept on the status page instance, not on Monitor.
		statusPage.setName(name);
	}

	public String getName() {
		return statusPage.getName();
	}

	/**
	 * Asks JMSHeartBeatManager to rebalance the producers for the given JNDI URL.
	 */
	public void flushProducers(String jndiUrl) {
		JMSHeartBeatManager.reBalanceProducers(jndiUrl);
	}

	public void flushConsumers(String jndiUrl) {
		JMSHeartBeatManager.reBalanceConsumers(jndiUrl);

	}

	/**
	 * Producers are rebalanced before consumers for the same URL.
	 */
	public void flushAll(String jndiUrl) {
		JMSHeartBeatManager.reBalanceProducers(jndiUrl);
		JMSHeartBeatManager.reBalanceConsumers(jndiUrl);

	}

	public boolean isJMSServerUp(String jndiUrl) {
		return JMSHeartBeatManager.isJMSServerUp(jndiUrl);

	}

	/**
	 * Returns the status page's details with both of its flags set to true.
	 */
	public String getHttpStatusInfo() {
		return statusPage.getDetails(true, true);
	}

    /**
     * updatePeriod starts as DAILY, but the only constructor always overwrites it with the value
     * passed in.
     */
    static class CountUpdateTask extends TimerTask {

            private Period updatePeriod  = Period.DAILY;

            enum Period {
                HOURLY, DAILY;
            }

            public CountUpdateTask(Period updatePeriod) {
                this.updatePeriod = updatePeriod;
            }

            /**
             * Each run resets the counters of all producers and all consumers, calling setNewHour
             * or setNewDay depending on the period.
             */
            public void run() {
                // A daily task schedules the next one for the coming midnight.
                if (updatePeriod.equals(Period.DAILY)) {
                    // The next run is computed from the actual run time. A run that fires late at
                    // 00:03 on the 5th still targets 00:00 on the 6th, which keeps the daily task
                    // on midnight.
                    Calendar next = Calendar.getInstance();
                    next.add(Calendar.DATE, 1);
                    next.set(Calendar.HOUR_OF_DAY, 0);
                    next.set(Calendar.MINUTE, 0);
                    next.set(Calendar.SECOND, 0);
                    next.set(Calendar.MILLISECOND, 0);
                    // A new task object is needed because a TimerTask can be scheduled only once,
                    // and rescheduling the same instance makes Timer throw IllegalStateException.
                    dailyTimer.schedule(new CountUpdateTask(Period.DAILY), next.getTime());
                }
                //Reset both producer and consumer counter
                resetCounter(NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
                // Producers are reset first and consumers second, on the same timer thread.
                resetCounter(NFMessagingPreferences.CMPNT_TYPE_CONSUMER);

            }

            private void resetCounter(int componentType)
            {

                Set<String> logicalNames = null;
                if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER) {// producer
                    logicalNames = NFMessagingPreferences.getProducerNames();
                } else { // consumer
                    logicalNames = NFMessagingPreferences.getConsumerNames();
                }

                // A null name set means there is nothing to reset, and the method returns quietly.
                if(logicalNames == null){
                    return;
                }
                for (String logicalName : logicalNames) {
                    MonitorData monitorData = NFMessagingPreferences.getMonitorData(logicalName, componentType);
                    // Hourly tasks call setNewHour and daily tasks call setNewDay. How the
                    // counters roll over is up to MonitorData.
                    if (updatePeriod.equals(Period.HOURLY)) {
                        monitorData.setNewHour();
                    } else {
                        monitorData.setNewDay();
                    }
                }

            }
    }


    /**
     * Adds the size of each producer's batcher and then the batcher named "com.netflix.logging".
     * Missing batchers add nothing, so producer sizes 3 and 5 plus a logging size of 2 give 10.
     */
    public int getMessageBatcherSize(){
    	int batcherSize = 0;
		Set<String> producerNames = NFMessagingPreferences.getProducerNames();
		// A null set of producer names returns 0 and does not include the logging batcher.
		if(producerNames == null){
			return batcherSize;
		}
		MessageBatcher batcher = null;
		for (String name : producerNames) {
			batcher = BatcherFactory.getBatcher(name);
			if(batcher != null){
				batcherSize += batcher.getSize();
			}
		}
		// The logging batcher is counted even when no producer has a batcher of its own.
		MessageBatcher loggingBatcher = BatcherFactory.getBatcher("com.netflix.logging");
		if(loggingBatcher != null){
			batcherSize += loggingBatcher.getSize();
		}
    	return batcherSize;
    }

    /**
     * Passes through to SendExceptionHandler's SAF error count.
     */
    public int getSafErrorCount(){
    	return SendExceptionHandler.getSafErrorCount();
    }

    public int getPersistentErrorCount(){
    	return SendExceptionHandler.getPersistentErrorCount();
    }

    /**
     * Despite its name, this returns SendExceptionHandler's non-persistent error count.
     */
    public int getNonPersistentCount(){
    	return SendExceptionHandler.getNonPersistentErrorCount();
    }

    /**
     * Returns SAFManager's total SAF count.
     */
    public int getSAFMessageCount(){
    	return SAFManager.getTotalSAFCount();
    }
}
