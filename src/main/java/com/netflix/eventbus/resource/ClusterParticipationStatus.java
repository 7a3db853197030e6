/*
 * Carries one flag, whether this instance follows the cluster-wide configuration, as a JAXB root
 * element for REST responses.
 */
package com.netflix.eventbus.resource;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether this instance follows the cluster wide eventbus configuration.
 */
@XmlRootElement
public class ClusterParticipationStatus {

    /**
     * These are shared ready-made values for the two states.
     */
    public static final ClusterParticipationStatus ENABLED = new ClusterParticipationStatus(true);
    public static final ClusterParticipationStatus DISABLED = new ClusterParticipationStatus(false);

    private boolean enabled;

    /**
     * The no-argument constructor and the setter are there so JAXB can bind the object.
     */
    public ClusterParticipationStatus() {
    }

    private ClusterParticipationStatus(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
