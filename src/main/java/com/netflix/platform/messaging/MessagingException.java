/*
 * Messaging failures are reported through this subtype of ComponentException, built from a text, a
 * cause, both, or an ErrorType, each handed straight to a parent constructor.
 */
package com.netflix.platform.messaging;

import com.netflix.platform.components.ComponentException;

/**
 * Specific exceptions for messaging problems.
 */
public class MessagingException extends ComponentException
{
    static final long serialVersionUID = 1235466124987L;

    public MessagingException(String message)
    {
        super(message);
    }
        
    public MessagingException(Throwable chained)
    {
        // Only this constructor adds fixed arguments, 0 and null, ahead of the cause.
        super(0, null, chained);
    }

    public MessagingException(String message, Throwable chained)
    {
        super(message, chained);
    }

	public MessagingException(ErrorType errType)
	{
		super(errType);
	}

}
