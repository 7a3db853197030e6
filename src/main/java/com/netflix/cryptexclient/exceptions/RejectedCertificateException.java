package com.netflix.cryptexclient.exceptions;

import com.netflix.cryptexclient.GeneralCryptexException;

/**
 * Exception thrown when the certificate from the server has been rejected by
 * the client.
 */
public class RejectedCertificateException extends GeneralCryptexException {

    /**
     * Kept fixed so serialized instances stay compatible; change it only when the serialized form
     * of this exception changes.
     */
    private static final long serialVersionUID = 6298138451255928093L;

    public RejectedCertificateException(String msg) {
        super(msg);
    }

    public RejectedCertificateException(Throwable cause) {
        super(cause);
    }

    public RejectedCertificateException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
