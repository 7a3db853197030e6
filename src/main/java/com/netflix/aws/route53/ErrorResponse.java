/*
 * XStream mapping for an ErrorResponse XML document with Error and RequestId children.
 * ChangeResponse.setErrorResponse copies the Error's message, code and type from it.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ErrorResponse")
class ErrorResponse {

    @XStreamAlias("Error")
    private Error error;

    @XStreamAlias("RequestId")
    private String requestId;

    public final Error getError() {
        return error;
    }

    public final void setError(Error error) {
        this.error = error;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
