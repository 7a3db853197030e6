package com.netflix.messaging;

/**
 * The producer is not properly initialized or partially initialized.
 * 
 */
public class NFProducerException extends NFMessagingException {

    /*
     * Start: Error codes.
     */
    
    private int errorCode;
    
    /**
     * Codes are negative. Constructors that take no code leave errorCode at 0, which matches none
     * of these constants.
     */
    public static final int ERROR_PRODUCER_PAUSED = -1;
    
    public static final int ERROR_PRODUCER_STOPPED = -2;
    
    public static final int ERROR_NO_PRODUCER = -3;
    
    public static final int ERROR_UNKNOWN= -100;
    
    /*
     * End: Error codes.
     */
    
    
    /*
     * START: SERIALIZATION SUPPORT
     */
    
    private static final long serialVersionUID = 1L;
    
    /*
     * END: SERIALIZATION SUPPORT
     */
    
    /*
     * START: CONSTRUCTORS
     */
    
    public NFProducerException() {
        super();
    }
    
    public NFProducerException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }
    
    /**
     * Creates a new instance.
     * @param message Message.
     */
    public NFProducerException(String message) {
        super(message);
    }

    public NFProducerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    /**
     * Creates a new exception from a  <code>Throwable</code>.
     * @param error Throwable object.
     */
    public NFProducerException(Throwable error) {
        super(error);
    }

    /*
     * END: CONSTRUCTORS
     */
    
    @Override
    public int getErrorCode() {
        return this.errorCode;
    }
}
