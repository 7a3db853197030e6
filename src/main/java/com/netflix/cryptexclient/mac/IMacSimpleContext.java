package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.InsufficientPrivilegeException;

import java.io.InputStream;

/**
 * Computes or verifies a digest in a single step; the input can be a byte array or a stream.
 */
public interface IMacSimpleContext {

    /**
     * Each call takes the whole input in one step; unlike IMacContext there is no update or reset
     * sequence to manage.
     */
    byte[] digest(byte[] data) throws InsufficientPrivilegeException, MacException;

    byte[] digest(InputStream data) throws InsufficientPrivilegeException, MacException;

    String digestB64(byte[] data) throws InsufficientPrivilegeException, MacException;


    /**
     * Takes the data and the expected digest together; streams and Base64 digests have their own
     * variants.
     */
    boolean verify(byte[] data, byte[] digest) throws InsufficientPrivilegeException, MacException;

    boolean verify(InputStream data, byte[] digest) throws InsufficientPrivilegeException, MacException;

    boolean verifyB64(byte[] data, String digestB64) throws InsufficientPrivilegeException, MacException;


}
