/*
 * XStream mapping for a ChangeResourceRecordSetsResponse root with its ChangeInfo child.
 * ChangeResponse.setSuccessChangeResponse reads the id and status from it.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ChangeResourceRecordSetsResponse")
class SuccessResponse {

    @XStreamAlias("ChangeInfo")
    private ChangeInfo info;

    public final ChangeInfo getInfo() {
        return info;
    }

    public final void setInfo(ChangeInfo info) {
        this.info = info;
    }
}
