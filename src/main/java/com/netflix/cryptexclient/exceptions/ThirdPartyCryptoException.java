/*
 * A GeneralCryptexException subtype that carries a message and, optionally, the cause behind it;
 * it adds no fields or behavior of its own.
 */
package com.netflix.cryptexclient.exceptions;

import com.netflix.cryptexclient.GeneralCryptexException;

public class ThirdPartyCryptoException extends GeneralCryptexException {

    private static final long serialVersionUID = 5852619685990002129L;

    public ThirdPartyCryptoException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ThirdPartyCryptoException(String msg) {
        super(msg);
    }
}
