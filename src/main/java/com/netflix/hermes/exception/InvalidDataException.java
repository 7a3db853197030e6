package com.netflix.hermes.exception;

/**
 * Thrown when data does not match its meta data (size, checksum)
 */
public class InvalidDataException extends RuntimeException
{
    private static final long serialVersionUID = 6427185340934213398L;

    public InvalidDataException(String message)
    {
        super(message);
    }
}
