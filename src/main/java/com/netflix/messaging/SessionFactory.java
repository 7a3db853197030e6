/*
 * Builds JMS session wrappers whose acknowledgement behaviour is chosen from per-message-name
 * settings in NFMessagingPreferences. getSession picks a transacted wrapper for names that
 * acknowledge and are not multicast, and a non-transacted wrapper otherwise. Both share
 * ANFSession, which reads the topic, selector, multicast and durable-subscriber settings once in
 * its constructor. Callers must call initSession with a connection before getConsumer,
 * acknowledgement or rollback, because the JMS session is null until then; close may run at any
 * time and skips a session that was never created.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

public class SessionFactory 
{
    private static final ILog LOGGER = LogManager.getLogger(SessionFactory.class);
    /**
     * This single outer instance exists because the session classes are inner (non-static)
     * classes, which can only be created through an enclosing instance, as in sessionFactory.new.
     */
    private static SessionFactory sessionFactory = new SessionFactory();

    /**
     * Example: a name with acknowledgement on and multicast off gets a TransactedSession; turning
     * multicast on, or acknowledgement off, gives a NoAcknowledgeSession. Each call builds a new
     * wrapper that has no JMS session yet.
     */
    public static ANFSession getSession(String msgName)
    {
        // Transacted sessions are only used for acknowledging, non-multicast consumers
        if ( !NFMessagingPreferences.shouldAcknowledge(msgName) || NFMessagingPreferences.isMulticast(msgName) )
            return sessionFactory.new NoAcknowledgeSession(msgName);

        return sessionFactory.new TransactedSession(msgName);
    }

    /**
     * Subclasses decide how the JMS session is created and what acknowledging or rolling back
     * means for it; consumer creation and closing are shared here.
     */
    public abstract class ANFSession 
    {
        /**
         * Assigned only by a subclass's initSession, so it stays null until that call.
         */
        protected Session session;
        boolean noAcknowledge = false;
        boolean asynchronous = false;
        boolean multicast = false;
        boolean isTopic = false;
        String messageSelector;
        boolean isDurableSubscriber = false;
        
        /**
         * Preferences are read once here, so later preference changes do not affect a wrapper that
         * already exists.
         */
        public ANFSession(String msgName)
        {
	        this.asynchronous = NFMessagingPreferences.isAsynchronous(msgName);
            this.multicast    = NFMessagingPreferences.isMulticast(msgName);
            this.isTopic      = NFMessagingPreferences.isTopic(msgName);
            messageSelector   = NFMessagingPreferences.getMessageSelector(msgName);
            this.isDurableSubscriber = NFMessagingPreferences.isDurableSubscriber(msgName);

            LOGGER.info("NoAcknowledge value for " + msgName + " is " + this.noAcknowledge);
            LOGGER.info("Multicast value for " + msgName + " is " + this.multicast);
            LOGGER.info("Asynchronous value for " + msgName + " is " + this.asynchronous);
            LOGGER.info("The topic Value is : " + this.isTopic);
            LOGGER.info("The Durable Subscriber Value is : " + this.isDurableSubscriber);
        }
        
        public abstract void initSession(Connection connection) throws JMSException;
        public abstract void acknowledgeMessage(Message message) throws JMSException;
        public abstract void acknowledgeMessages(ArrayList<Message> message) throws JMSException;
        public abstract void rollback() throws JMSException;
        
        /**
         * A durable subscriber is used only when the name is marked as both topic and durable
         * subscriber; the handle must then be a TopicHandle and its destination a Topic, or the
         * casts throw ClassCastException. The selector is applied only when one is set and the
         * name is not multicast, so a multicast name always gets a consumer without a selector.
         */
        public MessageConsumer getConsumer(ESBHandle handle) throws JMSException
        {
            MessageConsumer consumer = null;
            Destination dest = handle.getDestination(false);

            String messageSelector = this.messageSelector;

            if ( messageSelector != null )
                LOGGER.info("The message selector used is " + messageSelector);

            if ( isTopic && isDurableSubscriber )
            {
                // The final false is the JMS noLocal flag, so messages published on this same
                // connection are still delivered to the subscriber.
                if ( messageSelector != null && !this.multicast )
                    consumer = session.createDurableSubscriber((Topic)dest, ((TopicHandle)handle).durableSubName, messageSelector , false);
                else
                    consumer = session.createDurableSubscriber((Topic)dest, ((TopicHandle)handle).durableSubName);
            }
            else 
            {
	            if ( messageSelector != null && !this.multicast )
	                consumer = session.createConsumer(dest, messageSelector);
	            else
	            {
                      LogManager.info("Creating non-multicast acknowledge consumer");
	                  consumer = session.createConsumer(dest);
	            }
            }

            return consumer;
        }
        
        public void close() throws JMSException
        {   
            if(session != null) session.close();
        }
    }
    
    /**
     * Acknowledging commits the whole transaction. Every message received since the last commit or
     * rollback is confirmed at once, whichever message or list is passed.
     */
    private class TransactedSession extends ANFSession
    {
    	public TransactedSession(String msgName)
    	{
    		super(msgName);
    	}
    	
        public void initSession(Connection connection ) throws JMSException
	    {
    		LOGGER.info("Initializing Transacted Session");
	        // With the first argument true the session is transacted, and JMS then ignores the
	        // acknowledge mode given.
	        this.session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
	    }
        public void acknowledgeMessage(Message message)throws JMSException { session.commit();}
        public void acknowledgeMessages(ArrayList<Message> messages) throws JMSException { session.commit(); }
        /**
         * Rolling back a transacted JMS session makes the provider redeliver the messages received
         * since the last commit.
         */
        public void rollback() throws JMSException{ session.rollback();}
    }
    
    
    /**
     * The acknowledge and rollback calls do nothing here, so any acknowledgement depends only on
     * the mode passed when initSession creates the session.
     */
    private class NoAcknowledgeSession extends ANFSession
    {
    	public NoAcknowledgeSession(String msgName)
    	{
    		super(msgName);
    	}
    	
        public void initSession(Connection connection ) throws JMSException
	    {
    		LOGGER.info("Initializing NoAck Session");
    		// provider-specific acknowledge modes
        	if ( !multicast )
        		session = connection.createSession(false, 4);
        	else
        		session = connection.createSession(false, 128);
	    }
	    public void acknowledgeMessage(Message message){}
        public void acknowledgeMessages(ArrayList<Message> messages){}
        public void rollback() {}
    }
}
