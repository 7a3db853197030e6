/*
 * Counter entry for the RTC table that adds two columns: the name as metadata, and a key that
 * joins name, current host name and country id with tildes.
 */
package com.netflix.logging.dto;

import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.EventType;
import com.netflix.logging.annotations.Table;
import com.netflix.logging.util.LoggingUtil;

@EventType(value="RTC")
@Table(value = "RTC")
public class RealtimeCountEntry extends CountEntry {

	public RealtimeCountEntry(String name,int countryId) {
		super(name, countryId);
	}

	@Column(value = "RTA_METADATA")
	public String getRTAMetadata() {
		return getName();
	}

	@Column(value = "RTA_KEY")
	public String getRTAKey() {
		// Two adjacent "~" leave an empty middle field, e.g. name "a", host "h" and country id 3
		// give "a~h~~3".
		return getName() + "~" + LoggingUtil.getHostName() + "~" + "~"
				+ getCountryId();
	}
}
