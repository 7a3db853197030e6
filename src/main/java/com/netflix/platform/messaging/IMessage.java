/*
 * Messages carry a string body; reading or writing it may throw MessagingException.
 */
package com.netflix.platform.messaging;

/** 
 * Common message interface.
 */
public interface IMessage 
{
    public void setMessageBody(String body) throws MessagingException;

    public String getMessageBody() throws MessagingException;
}
