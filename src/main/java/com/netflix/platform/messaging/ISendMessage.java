package com.netflix.platform.messaging;

/**
 * A message that is being sent into a messaging queue that includes some optional parameters.
 */
public interface ISendMessage extends IMessage 
{    
	/** 
	 * Set the delay period for this message to become visible for retrieval.
	 * 
	 * @param delaySeconds
	 */
    public void setDelaySeconds(int delaySeconds );
    
    /** Get the number of seconds that this message is delayed for becoming visible. */
    public int getDelaySeconds();
}
