package com.netflix.custeng.subscriber.model;

import com.netflix.custeng.subscriber.model.mutations.UpdatesContainer;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class UpdateLog.
 * Wrapper for a single update entry.
 */
@XmlRootElement
public class UpdateLog {
	
	/** The update ts. */
	private Date updateTS = null;
	
	/** The app id. */
	private String appID = null;
	
	/** The value. */
	private String value = null;
	
	/** Formatted value of update TS. */
	private String updateTSFormatted = null;
	
	/** The updates container. */
	private UpdatesContainer updatesContainer = null;

	/**
	 * Gets the app id.
	 *
	 * @return the app id
	 */
	public String getAppID() {
		return appID;
	}

	/**
	 * Sets the app id.
	 *
	 * @param appID the new app id
	 */
	public void setAppID(String appID) {
		this.appID = appID;
	}

	/**
	 * Gets the update ts.
	 *
	 * @return the update ts
	 */
	public Date getUpdateTS() {
		// Null when the entry came from UpdateLogs.add with a timestamp of zero or less.
		// UpdateLogs.getUpdates sorts on this value.
		return updateTS;
	}

	/**
	 * Sets the update ts.
	 *
	 * @param updateTS the new update ts
	 */
	public void setUpdateTS(Date updateTS) {
		// This does not refresh updateTSFormatted; callers set both fields separately.
		this.updateTS = updateTS;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 *
	 * @param value the new value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the update ts formatted.
	 *
	 * @return the update ts formatted
	 */
	public String getUpdateTSFormatted() {
		return updateTSFormatted;
	}

	/**
	 * Sets the update ts formatted.
	 *
	 * @param updateTSFormatted the new update ts formatted
	 */
	public void setUpdateTSFormatted(String updateTSFormatted) {
		this.updateTSFormatted = updateTSFormatted;
	}

	/**
	 * Gets the updates container.
	 *
	 * @return the updates container
	 */
	public UpdatesContainer getUpdatesContainer() {
		return updatesContainer;
	}

	/**
	 * Sets the updates container.
	 *
	 * @param updatesContainer the new updates container
	 */
	public void setUpdatesContainer(UpdatesContainer updatesContainer) {
		this.updatesContainer = updatesContainer;
	}

	/**
	 * Null fields print as null. The string fields are wrapped in single quotes.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UpdateLog");
		sb.append("{updateTS=").append(updateTS);
		sb.append(", appID='").append(appID).append('\'');
		sb.append(", value='").append(value).append('\'');
		sb.append(", updateTSFormatted='").append(updateTSFormatted).append('\'');
		// The nested container is printed through its own toString.
		sb.append(", updatesContainer=").append(updatesContainer);
		sb.append('}');
		return sb.toString();
	}
}
