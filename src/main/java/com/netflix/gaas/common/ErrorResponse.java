package com.netflix.gaas.common;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The body of a failed chart call: the message, and the cause where the service gives one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {
    private String errorMsg;
    private Throwable cause;

    public ErrorResponse() {
    }

    public ErrorResponse(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
