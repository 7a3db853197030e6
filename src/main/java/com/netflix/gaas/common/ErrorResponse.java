package com.netflix.gaas.common;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The body of a failed chart call: the message, and the cause where the service gives one.
 */
@XStreamAlias("error")
@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
public class ErrorResponse implements IPayload {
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

    public Throwable getCause() {
        return cause;
    }
}
