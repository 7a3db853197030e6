package com.netflix.aws;

/**
 * A failure of an AWS call.
 */
public class AWSException extends Exception {
    private static final long serialVersionUID = -5148346431862217637L;

    public AWSException(String message) {
        super(message);
    }

    public AWSException(Throwable cause) {
        super(cause);
    }
}
