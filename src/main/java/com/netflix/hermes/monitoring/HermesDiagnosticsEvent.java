/*
 * Carries one diagnostics record for an operation on a topic version: its name, latency, content
 * size and result, plus the server id, app id, availability zone and region of the host. Callers
 * set the operation fields on the Builder, and the private constructor copies them and reads the
 * host fields from NetflixConfiguration at that moment. The @Resource annotation names the DB
 * store "HermesDiagnostics", and each getter's @Column value names the column its value fills.
 */
package com.netflix.hermes.monitoring;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;

@Resource(type = ConsumerStorageType.DB, name = "HermesDiagnostics")
public final class HermesDiagnosticsEvent implements Annotatable {

    private static final long serialVersionUID = -4469512958790666437L;

    private final String topic;
    private final String version;
    private final String operation;
    private final long latency;
    private final long contentSize;
    private final String result;
    private final String serverId;
    private final String appId;
    private final String zone;
    private final String region;

    /**
     * No field is required: build does no checks, so unset strings stay null and unset numbers
     * stay -1.
     */
    public static class Builder {
        private String topic = null;
        private String version = null;
        private String operation = null;
        /**
         * -1 marks a latency that was never set, kept apart from a measured 0; contentSize uses
         * the same default.
         */
        private long latency = -1;
        private long contentSize = -1;
        private String result = null;

        public Builder topic(String value) {
            topic = value;
            return this;
        }

        public Builder version(String value) {
            version = value;
            return this;
        }

        public Builder operation(String value) {
            operation = value;
            return this;
        }

        public Builder latency(long value) {
            latency = value;
            return this;
        }

        public Builder contentSize(long value) {
            contentSize = value;
            return this;
        }

        public Builder result(String value) {
            result = value;
            return this;
        }

        public HermesDiagnosticsEvent build() {
            return new HermesDiagnosticsEvent(this);
        }
    }

    private HermesDiagnosticsEvent(Builder builder) {
        this.topic = builder.topic;
        this.version = builder.version;
        this.operation = builder.operation;
        this.latency = builder.latency;
        this.contentSize = builder.contentSize;
        this.result = builder.result;
        // Host fields are looked up on every construction, so two events built from one Builder
        // share the operation fields but each gets its own lookup of the host fields.
        this.serverId = NetflixConfiguration.getServerId();
        this.appId = NetflixConfiguration.getAppId();
        this.zone = NetflixConfiguration.getAvailabilityZone();
        this.region = NetflixConfiguration.getRegion();
    }

    // Serial Version UID | Constant
    public static long getSerialversionuid() {
        // Returns the serialization constant; unlike the instance getters this static method
        // carries no @Column annotation.
        return serialVersionUID;
    }

    // topic
    @Column("topic")
    public String getTopic() {
        return topic;
    }

    // version
    @Column("version")
    public String getVersion() {
        return version;
    }

    // operation
    @Column("operation")
    public String getOperation() {
        return operation;
    }

    // latency
    @Column("latency")
    public long getLatency() {
        return latency;
    }

    // contentSize
    @Column("contentSize")
    public long getContentSize() {
        return contentSize;
    }

    // result
    @Column("result")
    public String getResult() {
        return result;
    }

    // serverId
    @Column("serverId")
    public String getServerId() {
        return serverId;
    }

    // appId
    @Column("appId")
    public String getAppId() {
        return appId;
    }

    // zone
    @Column("zone")
    public String getZone() {
        return zone;
    }

    // region
    @Column("region")
    public String getRegion() {
        return region;
    }
}
