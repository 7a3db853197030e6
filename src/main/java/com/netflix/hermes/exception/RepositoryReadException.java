package com.netflix.hermes.exception;

/**
 * RepositoryReadException is thrown when data can't be read
 * at Hermes repository layer 
 * 
 *
 */
public class RepositoryReadException extends RuntimeException
{

	/**
	 * Unchecked, so a read failure propagates through callers that do not declare it. Keep this
	 * value fixed for serialization.
	 */
	private static final long serialVersionUID = 1811735891797457474L;

	/**
      * Creates an exception for this Hermes exception
      * @param message descriptive message
      */
     public RepositoryReadException(String message)
     {
         super(message);
     }

     /**
      * Creates an exception for this hermes exception
      * @param message descriptive message
      * @param t throwable
      */
     public RepositoryReadException(String message, Throwable t)
     {
         super(message, t);
     }
 }
