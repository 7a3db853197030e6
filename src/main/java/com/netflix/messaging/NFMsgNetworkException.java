package com.netflix.messaging;

/** 
 * An exception thrown when there is a network error.
 */
public class NFMsgNetworkException extends NFMessagingException {
    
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
    
    public NFMsgNetworkException() {
        super();
    }
    
    /**
     * Creates a new instance.
     * @param message Message.
     */
    public NFMsgNetworkException(String message) {
        // isNetworkException matches on message text, so this message decides whether the error is
        // later classified as a network error.
        super(message);
    }
    
    /**
     * Creates a new exception from a  <code>Throwable</code>.
     * @param error Throwable object.
     */
    public NFMsgNetworkException(Throwable error) {
        // The message seen by isNetworkException is that of this exception, not the wrapped
        // error's.
        super(error);
    }

    /*
     * END: CONSTRUCTORS
     */
}
