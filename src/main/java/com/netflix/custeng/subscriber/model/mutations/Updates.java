/*
 * Base for update builders. Each instance owns one UpdatesContainer keyed by operation, row type,
 * row key and owner ID, and subclasses feed it through the protected addUpdate overloads. Every
 * overload converts its value to text, with null staying null, and passes it to the three-argument
 * String form. That form enforces the column's not-null and insert-only flags before appending a
 * FieldUpdate.
 */
package com.netflix.custeng.subscriber.model.mutations;

import com.netflix.custeng.subscriber.model.SubscriberSchema;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Updates {

    private final UpdatesContainer m_updates;
    private final SimpleDateFormat m_dateFormatter;

    /**
     * Dates are written as the date, a literal T, the time to seconds, then a numeric zone offset
     * such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * A typed null: passing it selects the String overload of addUpdate, where a bare null would
     * be ambiguous among the String, Boolean, Integer, Long, Date and URL forms.
     */
    public static final String NULL_STRING = null;

    public Updates(
        final UpdateOperation updateOperation, final UpdateRowType updateType,
        final long rowKey, final long acctOwnerId)
    {
        m_updates = new UpdatesContainer(updateOperation, updateType, rowKey, acctOwnerId);
        m_dateFormatter = new SimpleDateFormat(DATE_FORMAT);
    }

    public UpdatesContainer getUpdates() {
        return m_updates;
    }

    protected final void addUpdate(
        final SubscriberSchema column, final String nameValuePart,
        final String value) throws UpdateException
    {

        // A change counts as null only when both the name part and the value are null, so a list
        // element with a null value passes this check.
        if (column.isNotNull() && nameValuePart == null && value == null) {
            throw new UpdateException(
                "RowKey: " + m_updates.getRowKey()
                    + ", Can not update not null column " + column.name()
                    + " to NULL.");
        }

        // Insert-only columns are accepted only when the container's operation is INSERT; UPDATE
        // and DELETE batches are refused.
        if (column.isInsertOnly()
            && m_updates.getUpdateOperation() != UpdateOperation.INSERT)
        {
            throw new UpdateException("RowKey: " + m_updates.getRowKey()
                + ", Can not update insert only column " + column.name());
        }

        m_updates.add(new FieldUpdate(column, nameValuePart, value));
    }

    protected final void addUpdate(
        final SubscriberSchema column, final String value) throws UpdateException
    {
        addUpdate(column, null, value);
    }

    private final String nullSafeToString(final Object obj) {
        return obj != null ? obj.toString() : null;
    }

    protected final void addUpdate(
        final SubscriberSchema column, final Boolean value) throws UpdateException
    {
        addUpdate(column, null, nullSafeToString(value));
    }

    protected final void addUpdate(
        final SubscriberSchema column, final Integer value) throws UpdateException
    {
        addUpdate(column, null, nullSafeToString(value));
    }

    protected final void addUpdate(
        final SubscriberSchema column, final Long value) throws UpdateException
    {
        addUpdate(column, null, nullSafeToString(value));
    }

    protected final void addUpdate(
        final SubscriberSchema column, final Date value) throws UpdateException
    {
        // Dates go through this instance's formatter, so every date in one batch follows
        // DATE_FORMAT.
        addUpdate(column, null, value != null ? m_dateFormatter.format(value) : null);
    }

    protected final void addUpdate(
        final SubscriberSchema column, final String nameValuePart, final Date value)
        throws UpdateException
    {
        addUpdate(column, nameValuePart, value != null ? m_dateFormatter.format(
            value) : null);
    }

    protected final void addUpdate(
        final SubscriberSchema column, final String nameValuePart, final URL value)
        throws UpdateException
    {
        addUpdate(column, nameValuePart, nullSafeToString(value));
    }

    protected final void addUpdate(final SubscriberSchema column, final URL value)
        throws UpdateException
    {
        addUpdate(column, null, nullSafeToString(value));
    }

    protected final void addUpdate(
        final SubscriberSchema column, final String nameValuePart,
        final Integer value) throws UpdateException
    {
        addUpdate(column, nameValuePart, nullSafeToString(value));
    }
}
