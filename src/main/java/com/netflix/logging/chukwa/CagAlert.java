/*
 * Models an alert as an immutable value that Jackson turns into JSON and back, using the
 * property-name constants for both directions. Callers fill in a Builder, which seeds the details
 * map at creation with host and environment facts from NetflixConfiguration. build can optionally
 * embed a JSON rendering of those details inside the details themselves. It then hands everything
 * to the constructor, which takes its own immutable copy of the map.
 */
package com.netflix.logging.chukwa;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.netflix.config.NetflixConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CagAlert {
    /**
     * These names are shared by the JsonCreator parameters and the JsonProperty getters, so what
     * is written can be read back into the same fields.
     */
    public static final String INCIDENT_KEY = "incident_key";
    public static final String SUPPRESS_TIME = "suppress_time";
    public static final String CLUSTER_PROP_NAME = "cluster";
    public static final String SEVERITY_PROP_NAME = "severity";
    public static final String SUBJECT_PROP_NAME = "subject";
    public static final String EMAIL_OVERRIDE_PROP_NAME = "email_override";
    public static final String HTML_TEMPLATE_PROP_NAME = "html_template";
    public static final String DESCRIPTION_PROP_NAME = "description";
    public static final String DETAILS_PROP_NAME = "details";
    private final String incidentKey;
    private final int suppressTime;
    private final String cluster;
    private final String severity;
    private final String description;
    private final String subject;
    private final Map<String,Object> details;
    private final String emailOverride;
    private final String htmlTemplate;

    /**
     * Jackson uses this constructor when reading JSON. The details map goes through
     * ImmutableMap.copyOf, which rejects a null map and null keys or values. Maps built by the
     * Builder avoid null values, because addDetail skips them.
     */
    @JsonCreator
    public CagAlert(@JsonProperty(INCIDENT_KEY) String incidentKey,
                          @JsonProperty(SUPPRESS_TIME) int suppressTime,
                          @JsonProperty(CLUSTER_PROP_NAME) String cluster,
                          @JsonProperty(SEVERITY_PROP_NAME) String severity,
                          @JsonProperty(SUBJECT_PROP_NAME) String subject,
                          @JsonProperty(EMAIL_OVERRIDE_PROP_NAME) String emailOverride,
                          @JsonProperty(HTML_TEMPLATE_PROP_NAME) String htmlTemplate,
                          @JsonProperty(DESCRIPTION_PROP_NAME) String description,
                          @JsonProperty(DETAILS_PROP_NAME) Map<String,Object> details) {
        this.incidentKey = incidentKey;
        this.suppressTime = suppressTime;
        this.cluster = cluster;
        this.severity = severity;
        this.description = description;
        this.subject = subject;
        // Copying here detaches the alert from the Builder's map, so later addDetail calls on the
        // same Builder do not change an already built alert.
        this.details = ImmutableMap.copyOf(details);
        this.emailOverride = emailOverride;
        this.htmlTemplate = htmlTemplate;

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty(INCIDENT_KEY)
    public String getIncidentKey() {
        return incidentKey;
    }

    @JsonProperty(SUPPRESS_TIME)
    public int getSuppressTime() {
        return suppressTime;
    }

    @JsonProperty(CLUSTER_PROP_NAME)
    public String getCluster() {
        return cluster;
    }

    @JsonProperty(SEVERITY_PROP_NAME)
    public String getSeverity() {
        return severity;
    }

    @JsonProperty(DESCRIPTION_PROP_NAME)
    public String getDescription() {
        return description;
    }

    @JsonProperty(SUBJECT_PROP_NAME)
    public String getSubject() {
        return subject;
    }

    @JsonProperty(DETAILS_PROP_NAME)
    public Map<String, Object> getDetails() {
        return details;
    }

    @JsonProperty(EMAIL_OVERRIDE_PROP_NAME)
    public String getEmailOverride() {
        return emailOverride;
    }

    @JsonProperty(HTML_TEMPLATE_PROP_NAME)
    public String getHtmlTemplate() {
        return htmlTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CagAlert cagAlert = (CagAlert) o;

        if (suppressTime != cagAlert.suppressTime) return false;
        if (cluster != null ? !cluster.equals(cagAlert.cluster) : cagAlert.cluster != null) return false;
        if (description != null ? !description.equals(cagAlert.description) : cagAlert.description != null)
            return false;
        if (details != null ? !details.equals(cagAlert.details) : cagAlert.details != null) return false;
        if (emailOverride != null ? !emailOverride.equals(cagAlert.emailOverride) : cagAlert.emailOverride != null)
            return false;
        if (htmlTemplate != null ? !htmlTemplate.equals(cagAlert.htmlTemplate) : cagAlert.htmlTemplate != null)
            return false;
        if (incidentKey != null ? !incidentKey.equals(cagAlert.incidentKey) : cagAlert.incidentKey != null)
            return false;
        if (severity != null ? !severity.equals(cagAlert.severity) : cagAlert.severity != null) return false;
        if (subject != null ? !subject.equals(cagAlert.subject) : cagAlert.subject != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals with the usual multiplier of 31, so objects that
        // are equal also hash equally.
        int result = incidentKey != null ? incidentKey.hashCode() : 0;
        result = 31 * result + suppressTime;
        result = 31 * result + (cluster != null ? cluster.hashCode() : 0);
        result = 31 * result + (severity != null ? severity.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (emailOverride != null ? emailOverride.hashCode() : 0);
        result = 31 * result + (htmlTemplate != null ? htmlTemplate.hashCode() : 0);
        return result;
    }

    /**
     * Collects alert fields before the immutable CagAlert is built. A Builder is a single mutable
     * object and carries no synchronization.
     */
    public static class Builder {
        private String incidentKey;
        private int suppressTime;
        private String cluster;
        private String severity;
        private String subject;
        private String emailOverride;
        private String htmlTemplate;
        private String description;
        private Map<String, Object> details;

        /**
         * Defaults are added before any caller input, so a later addDetail with the same key, such
         * as "cluster", replaces the default value.
         */
        private Builder() {
            this.details = Maps.newHashMap();
            addDefaultDetails();
        }

        private void addDefaultDetails(){
            // The single-letter pattern fields are not zero-padded; for example, minute five is
            // written as "5", not "05".
            addDetail("alertTime", new SimpleDateFormat("yyyy-M-d'T'H:m").format(new Date()));
            addDetail("region", NetflixConfiguration.getRegion());
            addDetail("application", NetflixConfiguration.getAppId());
            addDetail("cluster", NetflixConfiguration.getCluster());
            addDetail("asg", NetflixConfiguration.getAsg());
            // If the property is unset, the null value is dropped by addDetail and no instanceId
            // key appears.
            addDetail("instanceId", NetflixConfiguration.getProperties().getProperty("EC2_INSTANCE_ID"));
            addDetail("region", NetflixConfiguration.getRegion());
            addDetail("environment", NetflixConfiguration.getEnvironment());
        }

        public Builder setIncidentKey(String key) {
            this.incidentKey = key;
            return this;
        }

        /**
         * The value is given in seconds and is copied unchanged into the suppress_time JSON
         * property.
         */
        public Builder setSuppressTime(int timeInSeconds) {
            this.suppressTime = timeInSeconds;
            return this;
        }

        public Builder setCluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder setSeverity(String severity) {
            this.severity = severity;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setEmailOverride(String emailOverride) {
            this.emailOverride = emailOverride;
            return this;
        }

        public Builder setHtmlTemplate(String htmlTemplate) {
            this.htmlTemplate = htmlTemplate;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Null content is ignored, which keeps the map acceptable to ImmutableMap.copyOf in the
         * constructor. A repeated key overwrites the earlier value.
         */
        public Builder addDetail(String key, Object content) {
            if(content != null) {
                this.details.put(key, content);
            }
            return this;
        }

        /**
         * Off by default; it is toggled by includeSelf and excludeSelf.
         */
        private boolean includeSelf = false;
        public CagAlert build() {
            // the details json has to be added before the alert copies the map
            if(includeSelf) {
                String json = null;
                try {
                    // On any serialization failure, the map's toString text is stored instead, so
                    // build itself never fails here.
                    json = JsonMapper.getInstance().writerWithDefaultPrettyPrinter().writeValueAsString(details);
                } catch (Exception e) {
                    json = details.toString();
                }
               // The entry remains in the Builder's own map. If build is called again with
               // includeSelf, the next rendering contains this earlier rendering nested inside it.
               details.put(CagAlert.DETAILS_PROP_NAME, json);
            }

           // The map passed here is copied by the constructor, so the Builder can keep being used
           // without affecting this alert.
           return new CagAlert(
                    this.incidentKey,
                    this.suppressTime,
                    this.cluster,
                    this.severity,
                    this.subject,
                    this.emailOverride,
                    this.htmlTemplate,
                    this.description,
                    this.details);
        }

        /**
         * Makes build embed the current details as a string under the "details" key.
         */
        public Builder includeSelf(){
            this.includeSelf = true;
            return this;
        }

        public Builder excludeSelf(){
            this.includeSelf = false;
            return this;
        }
    }
}
