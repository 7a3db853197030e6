/*
 * Unchecked exception that carries handling hints: whether to log it, whether to forward, and a
 * redirect URL. Both flags default to true and the URL to null, so constructors that omit them
 * keep those defaults. Only the URL can be changed after construction, through setRedirectURL.
 */
package com.netflix.exception;

public class NetflixException extends RuntimeException {
    private boolean logError = true;
    private boolean forward = true;
    private String redirectURL;


    public NetflixException() {
        super();
    }

    public NetflixException(String msg) {
        super(msg);
    }

    public NetflixException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructors that take only flags pass no message, so getMessage returns null for them.
     */
    public NetflixException(boolean logError) {
        this.logError = logError;
    }

    public NetflixException(boolean logError, boolean forward) {
        this.logError = logError;
        this.forward = forward;
    }

    public NetflixException(String msg, boolean logError) {
        super(msg);
        this.logError = logError;
    }

    public NetflixException(String msg, boolean logError, boolean forward, String redirectURL) {
        super(msg);
        this.logError = logError;
        this.forward = forward;
        this.redirectURL = redirectURL;
    }

    public NetflixException(boolean logError, boolean forward, String redirectURL)
    {
        this.logError = logError;
        this.forward = forward;
        this.redirectURL = redirectURL;
    }

    public void setRedirectURL(String url)
    {
        this.redirectURL = url;
    }
    
    public boolean logError() {
        return logError;
    }

    public boolean forward() {
        return forward;
    }

    public String getRedirectURL() {
        return this.redirectURL;
    }
}
