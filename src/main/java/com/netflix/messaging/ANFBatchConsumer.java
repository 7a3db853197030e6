/*
 * Pulls a batch of JMS messages per cycle and hands them to one of two subclass hooks. For
 * PAYLOAD_TYPE_MESSAGE the hook gets the raw message list; for other payload types it gets the
 * unwrapped ObjectMessage payloads. doProcessing fills the shared messages field through
 * getMessages, then handle runs the hook. handle sends failures to the error queue if there is
 * one, then acknowledges and counts the whole batch.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.io.Serializable;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public abstract class ANFBatchConsumer extends ANFMsgConsumer{

	private final static ILog LOGGER = LogManager.getLogger(ANFBatchConsumer.class);

	public ANFBatchConsumer(String name) {
		super(name);
	}

	/**
	 * No-op hooks: handle calls processMessage with the raw messages for PAYLOAD_TYPE_MESSAGE and
	 * processMessages with the payloads otherwise.
	 */
	public void processMessages(ArrayList<Serializable> objects) throws Exception{ }
	public void processMessage(ArrayList<Message> messages) throws Exception{ }
	public ANFBatchConsumer(String name, PayloadType payLoadType){
		super(name, payLoadType);
	}

	/**
	 * A message whose cast or getObject throws is logged, sent to the error queue when one exists,
	 * and left out, so the result can be shorter than the input.
	 */
	private ArrayList<Serializable> getObjects(ArrayList<Message> messages) throws JMSException{
		ArrayList<Serializable> objects = new ArrayList<Serializable>();

		for(Message msg : messages){
			Serializable object = null;
			try {
				object = ((ObjectMessage) msg).getObject();
			} catch (Throwable e) {
				LOGGER.error(e);
				if(hasErrorQueue())
					sendToErrorQueue(msg, true);
				continue;
			}
			objects.add(object);
		}
		return objects;
	}

	@Override
	protected void doProcessing() throws Exception {

		messages = getMessages();
		handle();
	}

	/**
	 * This method calls processMessages for the current batch of messages
	 * @throws Exception
	 */
	@Override
	public void handle() throws Exception{

		if(messages == null || messages.size() <= 0) return;
		Tracer tracer = new Tracer("NFMessaging:  processMessages: " + this.name);
		tracer.startTracer();
		try{
			if(payLoadType == PayloadType.PAYLOAD_TYPE_MESSAGE){
				processMessage(messages);
			}
			else{
				processMessages(getObjects(messages));
			}
		}catch(Exception e){

			LOGGER.error(e);
			// With an error queue, every message of the batch is rerouted. Without one, only
			// NFFatalException is rethrown, which skips the acknowledgement below; other
			// exceptions fall through and the batch is still acknowledged.
			if(hasErrorQueue()){
				for(Message message : messages){
					sendToErrorQueue(message, true);
				}
			}
			else if(e instanceof NFFatalException) throw e;
		}finally {
			tracer.stopAndLogTracer();
		}

		acknowledgeMessages(messages);

		monitorData.incRecordsProcessed(messages.size());
	}

	public ArrayList<Message> getMessages() throws JMSException{

		if(this.consumer == null) return null;

		Tracer tracer = new Tracer("NFMessaging:  getMessages: " + this.name);
		tracer.startTracer();
		ArrayList<Message> messages = new ArrayList<Message>();
		try{
			if(isRunning){
				// The first receive waits batchFillWaitTime and, if it gets nothing, retries once
				// with RECEIVE_WAIT_TIME. After that the loop stops at the first null. For
				// example, batchSize 5 with two messages waiting returns those two.
				for(int index = 0; index < esbHandle.batchSize && (index == 0 || message != null); index++){
					message = consumer.receive(esbHandle.batchFillWaitTime);
					if(index == 0 && message == null && isRunning)
						message = consumer.receive(RECEIVE_WAIT_TIME);
					if(message != null){
						messages.add(message);
						senderHostName = null;
						incrementGetMessage(message);
					}
				}
			}
		}finally{
			if(messages.size() > 0)tracer.stopAndLogTracer();
		}
		return messages;
	}
	public void acknowledgeMessages(ArrayList<Message> messages) throws JMSException{
		Tracer tracer = new Tracer("NFMessaging:  acknowledgeMessages: "+this.name);
		tracer.startTracer();
		this.sessionWrapper.acknowledgeMessages(messages);
		tracer.stopAndLogTracer();
	}

	@Override
	public void setMessage(Message message){
		this.message = message;
		// Relies on messages being non-null, which cleanupMessages ensures by assigning a new
		// list.
		messages.add(message);
	}

	@Override
	void cleanupCounter(){
		senderHostName = null;
	}

	@Override
	public void cleanupMessages(){
		message = null;
		messages = new ArrayList<Message>();
	}


}
