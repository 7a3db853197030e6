/*
 * Holds the type, code and message of a Route53 error response, filled by XStream from the Type,
 * Code and Message elements; it has no setters.
 */
package com.netflix.aws.route53;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps the Error element of a Route53 error response.
 */
class Error {
    @XStreamAlias("Type")
    private String type;
    @XStreamAlias("Code")
    private String code;
    @XStreamAlias("Message")
    private String message;

    public final String getType() {
        return type;
    }

    public final String getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }
}
