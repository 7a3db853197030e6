package com.netflix.custeng.subscriber.model;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * The Class UpdateLogs.
 * Model to return a list of logs
 */
@XmlRootElement
public class UpdateLogs {
	
	/** The date format. */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");

	/** The updates. */
	private List<UpdateLog> updates = null;

	/**
	 * Gets the updates, sorted by update ts.
	 *
	 * @return the updates
	 */
	public List<UpdateLog> getUpdates() {
		// The stored list is sorted in place, oldest first, on every call. Entries with a
		// null updateTS sort before all others.
		if (updates != null) {
			Collections.sort(updates, new Comparator<UpdateLog>() {
				@Override
				public int compare(UpdateLog updateLog, UpdateLog updateLog1) {
					Date ts = updateLog.getUpdateTS();
					Date ts1 = updateLog1.getUpdateTS();
					if (ts == null || ts1 == null) {
						return ts == null ? (ts1 == null ? 0 : -1) : 1;
					}
					return ts.compareTo(ts1);
				}
			});
		}
		return updates;
	}

	/**
	 * Sets the updates.
	 *
	 * @param updates the new updates
	 */
	public void setUpdates(List<UpdateLog> updates) {
		this.updates = updates;
	}

	/**
	 * Adds a log entry, ignoring blank logs.
	 *
	 * @param appID the app id
	 * @param logTS the log ts
	 * @param log the log
	 */
	public void add(String appID, long logTS, String log) {

		// Null, empty and whitespace-only logs add nothing.
		if (StringUtils.isBlank(log)) {
			return;
		}

		if (updates == null) {
			updates = new LinkedList<UpdateLog>();
		}
		UpdateLog updateLog = new UpdateLog();
		updateLog.setAppID(appID);
		updateLog.setValue(log);
		// A timestamp of zero or less leaves both time fields null.
		if (logTS > 0) {
			updateLog.setUpdateTS(new Date(logTS));
			// The formatter is shared by every add on this instance.
			updateLog.setUpdateTSFormatted(dateFormat.format(updateLog.getUpdateTS()));
		}
		updates.add(updateLog);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UpdateLogs");
		sb.append("{updates=").append(updates);
		sb.append('}');
		return sb.toString();
	}
}
