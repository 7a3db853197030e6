package com.netflix.aws.route53;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps the ChangeInfo element: the id and status of a submitted change batch.
 */
class ChangeInfo {
    @XStreamAlias("Id")
    private String id;
    @XStreamAlias("Status")
    private String status;
    @XStreamAlias("SubmittedAt")
    private String submittedAt;

    public final String getId() {
        return id;
    }

    public final String getStatus() {
        return status;
    }
}
