package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.InsufficientPrivilegeException;

/**
 * A stateful, incremental MAC computation. update() returns the context so calls can be chained
 * before a final doFinal or verify call.
 */
public interface IMacContext {


    /**
     * Call before reusing a context whose update() threw, so stale input is not included.
     */
    void reset() throws MacException;


    /**
     * chainable.
     *
     * @param buffer
     * @param offset
     * @param length
     * @return
     */
    IMacContext update(byte[] buffer, int offset, int length) throws MacException;


    /**
     * This entry point should always be used in conjunction with doFinal().
     * <p>
     * if an exception is through during update() and the current thread is going to
     * be reused later to invoke this method again, then reset() should be invoked first.
     *
     * @return
     */
    IMacContext update(byte[] buffer) throws MacException;


    /**
     * finish this computatoin  and return the bytes.
     *
     * @return
     */
    byte[] doFinal() throws InsufficientPrivilegeException, MacException;

    String doFinalB64() throws InsufficientPrivilegeException, MacException;

    /**
     * Ends the computation like doFinal(), taking the expected MAC as a byte array; the B64
     * variant takes it as Base64 text.
     */
    boolean verifyFinal(byte[] mac) throws InsufficientPrivilegeException, MacException;

    boolean verifyFinalB64(String macB64) throws InsufficientPrivilegeException, MacException;


}
