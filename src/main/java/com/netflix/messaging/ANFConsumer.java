package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public abstract class ANFConsumer<T extends Message> extends ANFMsgConsumer {

	private final static ILog LOGGER = LogManager.getLogger(ANFConsumer.class);

	// Handles the payload of an ObjectMessage
	public void processMessage(Serializable object) throws Exception{
	}

	// Handles the raw message when the payload type is PAYLOAD_TYPE_MESSAGE
	public void processMessage(T message) throws Exception{
	}

	/**
	 * Constructor.
	 * @param name name of this consumer - a string to identify this consumer
	 */
	public ANFConsumer(String name){
		super(name);
	}

	public ANFConsumer(String name, PayloadType payLoadType){
		super(name, payLoadType);
	}

	/*
	 * This method pulls the message from the queue and
	 * subsequently calls handle.
	 */
	@Override
	protected void doProcessing() throws Exception{
		message = getMessage();
		handle();
	}
	/*
	 * This method calls processMessage and takes care of error handling/message ACK
	 */
	@Override
	protected void handle() throws Exception{

		if(message == null) return;

		Serializable objectMessage = null;

		Tracer tracer = new Tracer("NFMessaging:  processMessage: " + this.name);
		tracer.startTracer();
		try{
			if(payLoadType == PayloadType.PAYLOAD_TYPE_MESSAGE){
				processMessage((T)message);
			}
			else{
				try {
					objectMessage = ((ObjectMessage) message).getObject();
				} catch (Throwable e) {

					LOGGER.error(e);
					if(hasErrorQueue())
						sendToErrorQueue(message, true);

				}
				if(objectMessage != null) {
					processMessage(objectMessage);
				}
			}
		}catch(Exception e){

			LOGGER.error(e);
			if(hasErrorQueue())
				sendToErrorQueue(message, true);
			else if(e instanceof NFFatalException) throw e;
		}
		tracer.stopAndLogTracer();
		sessionWrapper.acknowledgeMessage(message);
		monitorData.incRecordsProcessed();

	}


	/*
	 * This method is called from doProcessing, it checks to see if the consumer 
	 * is running and then makes a call to receive
	 */
	public Message getMessage() throws JMSException{

		Tracer tracer = new Tracer("NFMessaging:  getMessage: " + this.name);
		tracer.startTracer();

		Message msg = null;
		try{
			if(isRunning){
				// try receiveNoWait first, then fall back to a blocking receive
				msg = consumer.receiveNoWait();
				if(msg == null){
					msg = consumer.receive(RECEIVE_WAIT_TIME);
				}
			}
			if(msg != null){
				message = msg;
				incrementGetMessage(msg);
			}
		}finally{
			if(msg != null)tracer.stopAndLogTracer();
		}
		return msg;
	}

	/*
	 * This method acknowledges a given message.
	 */
	public void acknowledgeMessage(Message message) throws JMSException{
		Tracer tracer = new Tracer("NFMessaging:  acknowledgeMessage: " + this.name);
		tracer.startTracer();
		this.sessionWrapper.acknowledgeMessage(message);
		//Stats for COMMITRECEIVED
		incrementCounters("COMMITRECEIVED");
		tracer.stopAndLogTracer();
	}

	@Override
	void cleanupCounter(){
		senderHostName = null;
	}

	@Override
	void cleanupMessages(){
		message = null;
	}

}
