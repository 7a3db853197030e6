package com.netflix.hermes.exception;

/**
 * RepositoryWriteException is thrown when data can't be written
 * at Hermes repository layer 
 * 
 *
 */
public class RepositoryWriteException extends RuntimeException
{

	/**
	 * Unchecked, so a write failure propagates through callers that do not declare it. Keep this
	 * value fixed for serialization.
	 */
	private static final long serialVersionUID = 6158744658372501079L;

	/**
      * Creates an exception for this Hermes exception
      * @param message descriptive message
      */
     public RepositoryWriteException(String message)
     {
         super(message);
     }

     /**
      * Creates an exception for this hermes exception
      * @param message descriptive message
      * @param t throwable
      */
     public RepositoryWriteException(String message, Throwable t)
     {
         super(message, t);
     }
 }
