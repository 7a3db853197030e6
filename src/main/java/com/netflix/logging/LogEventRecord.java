/*
 * A serializable record of one tracked logging event: a record id, an event count, a timestamp,
 * the event's name and table, and where it came from (application, ASG name, instance, region,
 * stack, zone). Each field's XStream alias and its getter's Column name come from the same FIELD_
 * constant, so the serialized name and the column name cannot drift apart. The Resource annotation
 * gives the storage table name, which LogEventTracker also reads to recognise events about these
 * records. Construction, equality, hashing and toString all cover the same eleven fields.
 */
package com.netflix.logging;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The XStream alias sets the root element name, and the Resource name LOG_EVENT_RECORD is compared
 * against event tables in LogEventTracker.hasLogEventRecordTable, so renaming it changes which
 * events are kept from being sampled.
 */
@XStreamAlias("LogEventRecord")
@Produces(value = { MediaType.APPLICATION_JSON })
@Resource(type = ConsumerStorageType.DB, name = "LOG_EVENT_RECORD")
public class LogEventRecord implements IPayload, Annotatable {

	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = -8730524178291992757L;

	// Each constant is used both as the XStream alias of a field and as the Column name of its
	// getter, so editing one renames the field in both mappings.
	public static final String FIELD_ID = "id";
	public static final String FIELD_EVENT_COUNT = "eventCount";
	public static final String FIELD_INSTANCE_ID = "instanceId";
	public static final String FIELD_APPLICATION = "application";
	public static final String FIELD_ASG_NAME = "asgName";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_EVENT_NAME = "eventName";
	public static final String FIELD_EVENT_TABLE = "eventTable";
	public static final String FIELD_REGION = "region";
	public static final String FIELD_STACK = "stack";
	public static final String FIELD_ZONE = "zone";

	@XStreamAlias(FIELD_ID)
	private String id;

	@XStreamAlias(FIELD_EVENT_COUNT)
	private long eventCount;

	@XStreamAlias(FIELD_INSTANCE_ID)
	private String instanceId;

	@XStreamAlias(FIELD_APPLICATION)
	private String application;

	@XStreamAlias(FIELD_TIMESTAMP)
	private long timestamp;

	@XStreamAlias(FIELD_EVENT_NAME)
	private String eventName;

	@XStreamAlias(FIELD_EVENT_TABLE)
	private String eventTable;

	@XStreamAlias(FIELD_ASG_NAME)
	private String asgName;

	@XStreamAlias(FIELD_REGION)
	private String region;

	@XStreamAlias(FIELD_STACK)
	private String stack;

	@XStreamAlias(FIELD_ZONE)
	private String zone;

	// Leaves every String field null and both longs at 0 until the setters fill them in.
	public LogEventRecord() {
	}

	// The parameter order differs from the field order: asgName comes before instanceId and zone
	// before stack. Callers such as LogEventTracker.createLogEventRecord must pass arguments in
	// this exact order, because the compiler cannot catch swapped Strings.
	public LogEventRecord(String id, long eventCount, String application,
			String asgName, String instanceId, long timestamp,
			String eventName, String eventTable, String region, String zone,
			String stack) {
		this.id = id;
		this.eventCount = eventCount;
		this.application = application;
		this.asgName = asgName;
		this.instanceId = instanceId;
		this.timestamp = timestamp;
		this.eventName = eventName;
		this.eventTable = eventTable;
		this.region = region;
		this.zone = zone;
		this.stack = stack;
	}

	@Column(FIELD_ID)
	public String getId() {
		return id;
	}

	@Column(FIELD_EVENT_COUNT)
	public long getEventCount() {
		return eventCount;
	}

	@Column(FIELD_ASG_NAME)
	public String getAsgName() {
		return asgName;
	}

	@Column(FIELD_INSTANCE_ID)
	public String getInstanceId() {
		return instanceId;
	}

	@Column(FIELD_APPLICATION)
	public String getApplication() {
		return application;
	}

	@Column(FIELD_TIMESTAMP)
	public long getTimestamp() {
		return timestamp;
	}

	@Column(FIELD_EVENT_NAME)
	public String getEventName() {
		return eventName;
	}

	@Column(FIELD_EVENT_TABLE)
	public String getEventTable() {
		return eventTable;
	}

	@Column(FIELD_REGION)
	public String getRegion() {
		return region;
	}

	@Column(FIELD_STACK)
	public String getStack() {
		return stack;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEventCount(long eventCount) {
		this.eventCount = eventCount;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventTable(String eventTable) {
		this.eventTable = eventTable;
	}

	public void setAsgName(String asgName) {
		this.asgName = asgName;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	// This getter sits after the setters but carries its Column mapping like the others.
	@Column(FIELD_ZONE)
	public String getZone() {
		return zone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((application == null) ? 0 : application.hashCode());
		result = prime * result
				+ ((asgName == null) ? 0 : asgName.hashCode());
		result = prime * result + (int) (eventCount ^ (eventCount >>> 32));
		result = prime * result
				+ ((eventName == null) ? 0 : eventName.hashCode());
		result = prime * result
				+ ((eventTable == null) ? 0 : eventTable.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((instanceId == null) ? 0 : instanceId.hashCode());
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((stack == null) ? 0 : stack.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((zone == null) ? 0 : zone.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogEventRecord other = (LogEventRecord) obj;
		if (application == null) {
			if (other.application != null)
				return false;
		} else if (!application.equals(other.application))
			return false;
		if (asgName == null) {
			if (other.asgName != null)
				return false;
		} else if (!asgName.equals(other.asgName))
			return false;
		if (eventCount != other.eventCount)
			return false;
		if (eventName == null) {
			if (other.eventName != null)
				return false;
		} else if (!eventName.equals(other.eventName))
			return false;
		if (eventTable == null) {
			if (other.eventTable != null)
				return false;
		} else if (!eventTable.equals(other.eventTable))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (instanceId == null) {
			if (other.instanceId != null)
				return false;
		} else if (!instanceId.equals(other.instanceId))
			return false;
		if (region == null) {
			if (other.region != null)
				return false;
		} else if (!region.equals(other.region))
			return false;
		if (stack == null) {
			if (other.stack != null)
				return false;
		} else if (!stack.equals(other.stack))
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (zone == null) {
			if (other.zone != null)
				return false;
		} else if (!zone.equals(other.zone))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogEventRecord [id=");
		builder.append(id);
		builder.append(", eventCount=");
		builder.append(eventCount);
		builder.append(", instanceId=");
		builder.append(instanceId);
		builder.append(", application=");
		builder.append(application);
		builder.append(", timestamp=");
		builder.append(timestamp);
		builder.append(", eventName=");
		builder.append(eventName);
		builder.append(", eventTable=");
		builder.append(eventTable);
		builder.append(", asgName=");
		builder.append(asgName);
		builder.append(", region=");
		builder.append(region);
		builder.append(", stack=");
		builder.append(stack);
		builder.append(", zone=");
		builder.append(zone);
		builder.append("]");
		return builder.toString();
	}
}
