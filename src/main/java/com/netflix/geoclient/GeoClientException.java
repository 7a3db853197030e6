/*
 * Checked exception tagged with a GeoClientError's numeric id. Creating one also increments that
 * error's counters, so counts reflect exceptions constructed, thrown or not.
 */
package com.netflix.geoclient;

/**
 * Geo client exception.
 *
 */
public class GeoClientException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int _errorCode;

    public GeoClientException(GeoClientError error) {
        this(error, (String) null);
    }

    public GeoClientException(GeoClientError error, String msg) {
        // Message example: msg "lookup failed" with READ_TIMEOUT gives "lookup failed: Timeout
        // exceeded: errCode => 1100". A null msg drops the prefix and its colon.
        super((msg != null ? msg + ": " : "") + error.getMessage() + ": errCode => " + error.getId());
        // Counting happens here at construction time, before the exception is ever thrown.
        error.incrementCnt();
        this._errorCode = error.getId();
    }

    public GeoClientException(GeoClientError error, Throwable e) {
        this(error, null, e);
    }

    public GeoClientException(GeoClientError error, String msg, Throwable e) {
        super((msg != null ? msg + ": " : "") + error.getMessage() + ": errCode => " + error.getId(), e);
        error.incrementCnt();
        this._errorCode = error.getId();
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
