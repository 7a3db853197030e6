/*
 * Holds an Apple TV id and its connection status as plain strings, read from and written to XML
 * through the annotated fields, with value equality over both.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class AppleTv {

    /**
     * Represents the connection status
     */
    @XmlElement(name = "connectStatus")
    private String connectStatus;

    /**
     * Represents the id of the Apple TV
     */
    @XmlElement(name = "appleTvId")
    private String appleTvId;

    @XmlTransient
    public String getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(String connectStatus) {
        this.connectStatus = connectStatus;
    }

    @XmlTransient
    public String getAppleTvId() {
        return appleTvId;
    }

    public void setAppleTvId(String appleTvId) {
        this.appleTvId = appleTvId;
    }

    /**
     * Prints both fields, and a null field shows as the word null.
     */
    @Override
    public String toString() {
        return "AppleTv [connectStatus=" + connectStatus
                + ", appleTvId=" + appleTvId + "]";
    }

    /**
     * Starts at 1 and folds in appleTvId, then connectStatus, with multiplier 31 and 0 for null,
     * matching the two fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appleTvId == null) ? 0 : appleTvId.hashCode());
        result = prime * result + ((connectStatus == null) ? 0 : connectStatus.hashCode());
        return result;
    }

    /**
     * Equal only for the same runtime class with each string equal or both null, so a subclass
     * instance never equals an AppleTv.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppleTv other = (AppleTv) obj;
        if (appleTvId == null) {
            if (other.appleTvId != null)
                return false;
        } else if (!appleTvId.equals(other.appleTvId))
            return false;
        if (connectStatus == null) {
            if (other.connectStatus != null)
                return false;
        } else if (!connectStatus.equals(other.connectStatus))
            return false;
        return true;
    }

}
