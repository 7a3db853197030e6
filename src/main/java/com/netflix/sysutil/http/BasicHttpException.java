package com.netflix.sysutil.http;

/**
 * Exception thrown when we hit design-time bad HTTP server parameters 
 * @see com.netflix.sysutil.http
 */
public class BasicHttpException extends Exception 
{
    /**
     * Kept here as well as passed to super, so getMessage() returns it and printStackTrace
     * shows it.
     */
    private String _msg;
    
    public static final String NULL_URI = "You attempted to register a null URI";
    /**
     * Messages ending in ": " expect the caller to append the offending URI.
     */
    public static final String INVALID_URI = "You attempted to register an invalid URI: ";
    public static final String RESERVED_URI = "You tried to register a reserved URI: ";
    public static final String CIRCULAR_REDIRECT = "You tried to register a redirect back on itself: ";
    
    private static final long serialVersionUID = 1L;
    
    @SuppressWarnings("unused")
	private BasicHttpException(){}
    
    public BasicHttpException(String msg)
    {
        super(msg);
        _msg = msg;
    }
    
	public void printStackTrace() {
       System.err.println(_msg);
		super.printStackTrace();
	}
    
    

}
