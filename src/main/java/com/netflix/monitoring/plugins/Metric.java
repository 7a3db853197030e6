/*
 * Immutable metric sample holding category, sanitized name, node, data source type, tags, a
 * keep-instance flag and a numeric value, compared by value. The Builder holds the shared fields
 * so many values can be built for one node and category.
 */
package com.netflix.monitoring.plugins;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.netflix.monitoring.DataSourceType;

import java.util.Map;
import java.util.regex.Pattern;

public class Metric {
	public static final Map<String,String> EMPTY = ImmutableMap.of();
	/**
	 * Any character other than letters, digits, underscore, hyphen or dot is replaced by an
	 * underscore, e.g. "req/sec count" becomes "req_sec_count".
	 */
	private static final Pattern INVALID_CHARS = Pattern.compile("[^a-zA-Z0-9_\\-\\.]");

	private final MetricCategory _category;
	private final String _name;
	private final String _node;
    private final DataSourceType _type;
	private final Map<String, String> _tags;
	private final boolean _keepInstanceData;
	private final Number _value;

	/**
	 * Defaults to APPLICATION, no tags and keeping instance data.
	 */
	public Metric(String name, String node, DataSourceType type, Number value) {
		this(MetricCategory.APPLICATION, name, node, type, EMPTY, true, value);
	}

	Metric(MetricCategory category, String name, String node, DataSourceType type, Map<String, String> tags, boolean keepInstanceData, Number value) {
		// Category, name, node, tags and value are null-checked and throw NullPointerException
		// when null.
		_category = Preconditions.checkNotNull(category);
        String baseName = Preconditions.checkNotNull(name);
        _name = INVALID_CHARS.matcher(baseName).replaceAll("_");
		_node = Preconditions.checkNotNull(node);

        /*
         * NOTE: COUNTER is handled different than GAUGE, so we will convert
         * counter to DERIVE.
         */
        _type = type == DataSourceType.COUNTER ? DataSourceType.DERIVE : type;
		// The map is stored as given without a copy; the Builder passes an immutable copy.
		_tags = Preconditions.checkNotNull(tags);
		_keepInstanceData = keepInstanceData;
		_value = Preconditions.checkNotNull(value);
	}

	public MetricCategory category() {
		return _category;
	}

	public String name() {
		return _name;
	}

	public String node() {
		return _node;
	}

	public DataSourceType type() {
		return _type;
	}

	public Map<String, String> tags() {
		return _tags;
	}

	public boolean keepInstanceData() {
		return _keepInstanceData;
	}

	public Number value() {
		return _value;
	}

	/**
	 * Returns this when instance data is already off.
	 */
	public Metric withNoInstanceData() {
		return _keepInstanceData ? new Metric(_category, _name, _node, _type, _tags, false, _value) : this;
	}

	@Override
	public String toString() {
		return String.format("Metric(category=%s,name=%s,node=%s,type=%s,tags=%s,keepInstanceData=%s,value=%f)",
				_category.name(), _name, _node, _type.name(), _tags, _keepInstanceData, _value.doubleValue());
	}

	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Metric m = (Metric)obj;
		// Values compare with Number.equals, so Integer 1 and Long 1 are not equal.
		return _category == m.category()
				&& _name.equals(m.name())
				&& _node.equals(m.node())
				&& _type == m.type()
				&& _tags.equals(m.tags())
				&& _keepInstanceData == m.keepInstanceData()
				&& _value.equals(m.value());
	}

	public int hashCode() {
		return Objects.hashCode(_category, _name, _node, _type, _tags, _keepInstanceData, _value);
	}

	/**
	 * Defaults are APPLICATION, GAUGE, no tags and keeping instance data; name and node start
	 * null, so building without a node throws NullPointerException.
	 */
	public static class Builder {
		private MetricCategory _category;
		private String _name;
		private String _node;
		private DataSourceType _type;
		private Map<String, String> _tags;
		private boolean _keepInstanceData;

		public Builder() {
			_category = MetricCategory.APPLICATION;
			_type = DataSourceType.GAUGE;
			_tags = EMPTY;
			_keepInstanceData = true;
		}

		public Builder setCategory(MetricCategory category) {
			_category = category;
			return this;
		}

		public Builder setName(String name) {
			_name = name;
			return this;
		}

		public Builder setNode(String node) {
			_node = node;
			return this;
		}

		public Builder setType(DataSourceType type) {
			_type = type;
			return this;
		}

		public Builder setTags(Map<String, String> tags) {
			// Copies the map, so later changes to the caller's map do not reach built metrics; a
			// null map throws.
			_tags = ImmutableMap.copyOf(tags);
			return this;
		}

		public Builder setKeepInstanceData(boolean keep) {
			_keepInstanceData = keep;
			return this;
		}

		public Metric build(Number value) {
			return build(_name, _type, value);
		}

		public Metric build(String name, Number value) {
			return build(name, _type, value);
		}

		/**
		 * Name and type given here override the builder's own, so one builder can produce many
		 * metrics.
		 */
		public Metric build(String name, DataSourceType type, Number value) {
			return new Metric(_category, name, _node, type, _tags, _keepInstanceData, value);
		}
	}
}
