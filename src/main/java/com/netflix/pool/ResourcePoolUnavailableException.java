package com.netflix.pool;

/**
 * The pool lends nothing because it is shut down or marked down.
 */
public class ResourcePoolUnavailableException extends ResourcePoolException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        Shutdown, Markdown
    }

    private final Reason reason;

    public ResourcePoolUnavailableException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
