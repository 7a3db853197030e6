/*
 * Holds one row mutation: the operation, the row type, the row key, the account owner id, and
 * field updates keyed by column full name in insertion order. Every field is XmlTransient, so JAXB
 * reads and writes through the annotated getters and the setters. getUpdates hands out a copy,
 * while setUpdates and add are the ways to change the updates. validate checks that row key, owner
 * id and type are set. equals and hashCode ignore the operation.
 */
package com.netflix.custeng.subscriber.model.mutations;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "subscriberUpdates")
@XmlType(name = "")
public final class UpdatesContainer {

	@XmlTransient
	private UpdateOperation m_updateOperation;

	@XmlTransient
	private UpdateRowType m_updateType;

	@XmlTransient
	private Long m_rowKey;

	@XmlTransient
	private Long m_acctOwnerId;

	/**
	 * Keyed by each update's column full name; the linked map keeps insertion order, which
	 * getUpdates and toString follow.
	 */
	@XmlTransient
	private Map<String, FieldUpdate> m_updates = Maps.newLinkedHashMap();

    public UpdatesContainer() { }

	/**
	 * The long parameters are boxed into the Long fields, so a container built here never has a
	 * null row key or owner id.
	 */
	protected UpdatesContainer(final UpdateOperation updateOperation,
			final UpdateRowType updateType, final long rowKey, final long acctOwnerId) {
		this();

		m_updateOperation = updateOperation;
		m_updateType = updateType;
		m_rowKey = rowKey;
		m_acctOwnerId = acctOwnerId;
	}

	@XmlElement(name = "updateOperation")
	public UpdateOperation getUpdateOperation() {
		return m_updateOperation;
	}


	@XmlElement(name = "updateType")
	public final UpdateRowType getUpdateType() {
		return m_updateType;
	}

	@XmlElement(name = "rowKey")
	public final Long getRowKey() {
		return m_rowKey;
	}

	@XmlElement(name = "accountOwnerID")
	public final Long getAcctOwnerId() {
		return m_acctOwnerId;
	}

	@XmlElement(name = "field")
	@XmlElementWrapper(name = "updates")
	public final Set<FieldUpdate> getUpdates() {
		// Builds a new set on each call, so adding to or removing from it leaves the container
		// unchanged.
		return Sets.newLinkedHashSet(m_updates.values());
	}

	public FieldUpdate getFieldUpdate(final String columnFullName) {
		return m_updates.get(columnFullName);
	}

	public String getFieldValue(final String columnFullName,
			final String defaultValue) {
		final FieldUpdate fld = getFieldUpdate(columnFullName);

		if (fld != null) {
			return fld.getFieldValue();
		}

		return defaultValue;
	}

	public void setUpdateOperation(final UpdateOperation updateOperation) {
		m_updateOperation = updateOperation;
	}

	public void setUpdateType(final UpdateRowType updateType) {
		m_updateType = updateType;
	}

	public void setRowKey(final Long rowKey) {
		m_rowKey = rowKey;
	}

	public void setAcctOwnerId(final Long acctOwnerId) {
		m_acctOwnerId = acctOwnerId;
	}

	/**
	 * Clears the map before refilling it; two updates with the same column name keep the later one
	 * without error, unlike add. A null set throws NullPointerException after the clear, leaving
	 * the container empty.
	 */
	public void setUpdates(final Set<FieldUpdate> updates) {
		m_updates.clear();
		for (final FieldUpdate update : updates) {
			m_updates.put(update.getColumnFullName(), update);
		}
	}

	/**
	 * On a duplicate column name this throws before the put, so the first update for that column
	 * stays in place.
	 */
	public void add(final FieldUpdate fldUpdate) throws UpdateException {
		final String colFullName = fldUpdate.getColumnFullName();
		if (m_updates.containsKey(colFullName)) {
			throw new UpdateException("RowKey: " +
                    m_rowKey + ", Duplicate update " + fldUpdate);
		}

		m_updates.put(colFullName, fldUpdate);
	}

	/**
	 * Only the row key, owner id and row type are checked; the operation may still be null after
	 * this passes.
	 */
	public void validate() throws UpdateException {

		if (m_rowKey == null) {
			throw new UpdateException("RowKey is NULL!");
		}

		if (m_acctOwnerId == null) {
			throw new UpdateException("Account owner ID is NULL!");
		}

		if (m_updateType == null) {
			throw new UpdateException("UpdateType is not set!");
		}
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof UpdatesContainer) {
			final UpdatesContainer uc = (UpdatesContainer) obj;

			// The operation is left out here and in hashCode, so two containers that differ only
			// in operation are equal.
			return Objects.equal(m_updateType, uc.m_updateType) &&
				   Objects.equal(m_acctOwnerId, uc.m_acctOwnerId) &&
				   Objects.equal(m_rowKey, uc.m_rowKey) &&
				   Objects.equal(m_updates, uc.m_updates);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_updateType, m_acctOwnerId, m_rowKey, m_updates);
	}

	@Override
	public String toString() {
		final StringBuilder buff = new StringBuilder(1024);

		buff.append("\nUpdatesContainer: ").append(m_updateType);
		buff.append("\nAcct Owner ID: ").append(m_acctOwnerId);
		buff.append("\nRowKey: ").append(m_rowKey);
		buff.append("\nUpdates: ").append(m_updates.toString()).append('\n');

		return buff.toString();
	}

}
