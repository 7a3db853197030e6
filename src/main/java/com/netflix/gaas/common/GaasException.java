/*
 * Checked exception type with no-arg, message, and message-plus-cause constructors.
 */
package com.netflix.gaas.common;

public class GaasException extends Exception {
    public GaasException() {
    }

    public GaasException(String msg) {
        super(msg);
    }

    public GaasException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
