package com.netflix.messaging;

/**
 * Exception thrown at fatal errors
 */
public class NFFatalException extends NFMessagingException {

    private static final long serialVersionUID = -4975132555411237822L;

    /**
     * Unchecked, because it extends a RuntimeException; none of these constructors sets an error
     * code, so getErrorCode returns 0.
     */
    public NFFatalException(){  
        super();
    }
    
    /**
     * @param message
     */
    public NFFatalException(String message){
        super(message);
    }

    /**
     * @param error
     */
    public NFFatalException(Throwable error){
        super(error);
    }

    /**
     * @param message
     * @param error
     */
    public NFFatalException(String message, Throwable error){
        super(message, error);
    }
}
