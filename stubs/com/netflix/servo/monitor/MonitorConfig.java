/*
 * Stand-in for the outside servo MonitorConfig: the name and tags that identify a monitor.
 */
package com.netflix.servo.monitor;

import com.netflix.servo.tag.BasicTagList;
import com.netflix.servo.tag.SortedTagList;
import com.netflix.servo.tag.TagList;

import java.util.Map;

public final class MonitorConfig {

    private final String name;
    private final TagList tags;

    private MonitorConfig(String name, TagList tags) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
        this.tags = tags;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public TagList getTags() {
        return tags;
    }

    /** This config with one more tag. */
    MonitorConfig withAdditionalTag(String key, String value) {
        // Servo's public withAdditionalTag takes a Tag object; this package-private one takes a
        // key and a value.
        return new Builder(name).withTags(tags).withTag(key, value).build();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MonitorConfig && name.equals(((MonitorConfig) o).name)
                && tags.equals(((MonitorConfig) o).tags);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + tags.hashCode();
    }

    @Override
    public String toString() {
        return name + tags;
    }

    public static final class Builder {
        private final String name;
        private final SortedTagList.Builder tags = SortedTagList.builder();

        public Builder(String name) {
            this.name = name;
        }

        public Builder withTag(String key, String value) {
            tags.withTag(key, value);
            return this;
        }

        public Builder withTags(TagList tagList) {
            if (tagList != null) {
                for (Map.Entry<String, String> e : tagList.asMap().entrySet()) {
                    tags.withTag(e.getKey(), e.getValue());
                }
            }
            return this;
        }

        public MonitorConfig build() {
            TagList built = tags.build();
            return new MonitorConfig(name, built.asMap().isEmpty() ? BasicTagList.EMPTY : built);
        }
    }
}
