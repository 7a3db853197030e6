/*
 * Log4j appender that forwards map-shaped log messages as UTF-8 datagrams to one RTAB host, and
 * listens on its own UDP port for requests coming back. A static initializer opens one shared
 * socket and picks one host at random from a comma-separated property. It then starts a daemon
 * receiver thread and schedules three timers: a registration ping, a metadata reset and an address
 * re-resolve. append hands each event to a bounded sender pool, and received requests go to a
 * receiver pool that either clears metadata or passes the request to the handler for its event
 * type. All of this state is static, so every appender instance shares one socket, one address and
 * the same pools.
 */
package com.netflix.logging;

import com.netflix.config.FastProperty.IntProperty;
import com.netflix.config.FastProperty.StringProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.dto.EventMessage;
import com.netflix.logging.messaging.EventAttribute;
import com.netflix.logging.util.LoggingUtil;
import com.netflix.util.concurrent.NFExecutorPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RTAAppender extends AppenderSkeleton {
	private static final String US_EAST_1 = "us-east-1";
	private static final int ERROR_SLEEP_TIME_MS = 1000;
	private static final String TRACER_RTA_SEND_ELIGIBLE = "Logging:RTAppender:sendEligibleRTAEvent:";
	private static final int BYTES_TO_BE_RECEIVED = 2000; // About 2K
	private static final String TRACER_RTA_SEND = "Logging:RTAAppender:sendRTAEvent";
	private static final String TRACER_RTA_RECEIVE = "Logging:RTAAppender:receiveRTAEvent";
	private static final String TRACER_SENDER_QUEUE_SIZE = "Logging:RTAAppender:senderPoolSize:";
	private static final String TRACER_RECEIVER_QUEUE_SIZE = "Logging:RTAAppender:receiverPoolSize:";
	
	/**
	 * Ping payload is "p~" plus the local host name; sendMetadata reuses it as the prefix of
	 * "p~host~eventType~metadata".
	 */
	private static final String RTA_PING_TYPE_PRODUCER = "p~" + LoggingUtil.getHostName();
	private static final String RTA_HOSTS_DELIMITER = ",";
	private static final IntProperty RTA_RECEIVER_QUEUE_SIZE = new IntProperty("netflix.logging.rtaReceiverQueueSize", 5000);
	private static final IntProperty RTA_SENDER_QUEUE_SIZE = new IntProperty("netflix.logging.rtaSenderQueueSize", 5000);
	/**
	 * Assigned in init only after the socket is bound and the address resolves; if init fails
	 * earlier, it stays null and the ping task is never scheduled.
	 */
	private static byte[] RTAB_PING_REQUEST_BYTES;
	private static final IntProperty RTAB_PING_INTERVAL_MS_PROPERTY = new IntProperty("netflix.logging.rtabPingIntervalMs", 30*1000);
	private static final IntProperty RTAB_METADATA_INTERVAL_MS_PROPERTY = new IntProperty("netflix.logging.rtabMetadataIntervalMs", 24*60*60*1000);
	private static final IntProperty RTAB_ADDRESS_REFRESH_INTERVAL_MS_PROPERTY = new IntProperty("netflix.logging.rtabAddressRefreshIntervalMs", 5*60*1000);	
	private static final String RTAB_PING_TIMER = "RTABPingTimer";
	
	/**
	 * The default is built from region and environment; the value may hold several hosts separated
	 * by commas, of which init uses one.
	 */
	private static final StringProperty RTAB_HOST_PROPERTY = new StringProperty(
		"netflix.logging.rtabHost", getRTABHost()
	);
	private static final IntProperty RTAB_PORT_PROPERTY = new IntProperty("netflix.logging.rtabPort", 8160);
	private static final IntProperty RTA_APPENDER_PORT = new IntProperty("netflix.logging.rtaAppenderPort", 8150);
	/**
	 * Both timers run on daemon threads so they do not keep the JVM alive.
	 */
	private static final Timer rtabPingTimer = new Timer(RTAB_PING_TIMER, true);
	private static final String RTAB_METADATA_TIMER = "RTABMetadataTimer";
	private static final Timer rtabMetadataTimer = new Timer(RTAB_METADATA_TIMER, true);
	/**
	 * Volatile because the address refresher timer rewrites it while the ping timer and sender
	 * pool threads read it.
	 */
	private static volatile InetAddress rtabAddress;
	/**
	 * Ports are read once at class load, so later property changes do not move the bound socket or
	 * the send destination.
	 */
	private static int rtabPort = RTAB_PORT_PROPERTY.get();
	private static int rtaAppenderPort = RTA_APPENDER_PORT.get();
	private static DatagramSocket rtaAppenderSocket;
	private boolean inError = false;
	/**
	 * Core size 1, up to 10 threads, 15-minute keep-alive, with a queue whose capacity is read
	 * from the property once at class load.
	 */
	private static NFExecutorPool rtaSenderPool = new NFExecutorPool("RTASender", 1, 10, 15L * 60L * 1000L, TimeUnit.MILLISECONDS, // 15 mins
																	 new ArrayBlockingQueue<Runnable>(RTA_SENDER_QUEUE_SIZE.get()));
	private static NFExecutorPool rtaReceiverPool = new NFExecutorPool("RTAReceiver", 1, 10, 15L * 60L * 1000L, TimeUnit.MILLISECONDS, // 15 mins
																	 new ArrayBlockingQueue<Runnable>(RTA_RECEIVER_QUEUE_SIZE.get()));
	private static final ILog logger = LogManager.getLogger(RTAAppender.class);
	private static Thread rtaRequestReceiverThread;
	private static Timer rtabAddressRefresherTimer = new Timer("RTABAddressRefresher", true);
	private static RTARequestHandlerFactory rtaHandlerFactory = RTARequestHandlerFactory.getInstance();
	/**
	 * One packet and buffer reused by the single receiver thread; a datagram longer than 2000
	 * bytes is cut to the buffer length by DatagramSocket.
	 */
	private static byte[] receiveData = new byte[BYTES_TO_BE_RECEIVED];
	private static final DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
	
	static {
		// Runs once when the class is loaded, before any instance exists.
		init();
	}
	
	public RTAAppender() {
		super(false);
	}
	
	/**
	 * Region falls back to us-east-1 when null; environment is appended as is, so region eu-west-1
	 * with environment test gives rtabus.eu-west-1.dyntest followed by the fixed suffix.
	 */
	public static String getRTABHost() {
        final String region = NetflixConfiguration.getRegion();
        final String environment = NetflixConfiguration.getEnvironment();
        return "rtabus." + (region != null ? region : US_EAST_1) + ".dyn" + environment + ".corp.example";
	}
	
	public static void init() {
    	String rtabHosts[] = RTAB_HOST_PROPERTY.get().split(RTA_HOSTS_DELIMITER);		
    	Random r = new Random();
    	// One host is chosen for the life of the class: with "a,b,c" nextInt(3) gives index 0, 1
    	// or 2, and the address refresher re-resolves that same entry.
    	final int rtabHostNo = r.nextInt(rtabHosts.length);
    	
    	// A failure here returns before the receiver thread and timers start; when binding or
    	// resolving fails, rtabAddress stays null and append drops every event.
    	try {
			rtaAppenderSocket = new DatagramSocket(rtaAppenderPort);
			logger.infof("Started RTA Appender on port: %s", rtaAppenderPort);
			rtabAddress = getInetAddressByName(rtabHosts[rtabHostNo]);
			RTAB_PING_REQUEST_BYTES = RTA_PING_TYPE_PRODUCER.getBytes("UTF-8");
		} catch (Throwable e) {
    		logger.error("Cannot initialize RTAAppender on : " + rtaAppenderPort + ". This will be a problem for sending RTA events" , e);
    		return;
		}
    	
		rtaRequestReceiverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop never exits; after an error it sleeps one second so repeated failures
				// do not spin the thread.
				while (true) {
					try {
						receiveAndProcessRTARequest();
					} catch (Throwable e) {
						logger.error("Cannot process RTA rquest : ", e);
						try {
							Thread.sleep(ERROR_SLEEP_TIME_MS);
						} catch (InterruptedException e1) {
							logger.error(e1);
						}
					}
				}
			}
		});
		
		rtaRequestReceiverThread.setDaemon(true);
		rtaRequestReceiverThread.start();
		
		// Schedule jobs
		
		// Periodically send a registration ping to the RTAB
		rtabPingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
	    	    	final byte[] payload = RTAB_PING_REQUEST_BYTES;
    				final DatagramPacket dp = new DatagramPacket(payload, payload.length, rtabAddress, rtabPort);
    	    		rtaAppenderSocket.send(dp);
    	    		logger.debug("Sending Registration request at :" + new Date() + " to " + RTAB_HOST_PROPERTY.get() + ":" + RTAB_PORT_PROPERTY.get());
    			} catch (Throwable e) {
	        		logger.error("Cannot send registration request to RTAB", e);
    			}
			}
		}, new Date(System.currentTimeMillis()), RTAB_PING_INTERVAL_MS_PROPERTY.get());
		
		// Periodically clear the cached metadata so that it is sent again to re-register
		rtabMetadataTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					clearAllMetadata();
    			} catch (Throwable e) {
	        		logger.error("Cannot send registration request to RTAB", e);
    			}
			}
		}, new Date(System.currentTimeMillis() + RTAB_METADATA_INTERVAL_MS_PROPERTY.get()),
						RTAB_METADATA_INTERVAL_MS_PROPERTY.get());
		
		// Refresh RTAB address periodically
		rtabAddressRefresherTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
	    			rtabAddress = getInetAddressByName(rtabHosts[rtabHostNo]);
    			} catch (Throwable e) {
	        		logger.error("Cannot refresh RTAB InetAddress", e);
    			}
			}
		}, new Date(System.currentTimeMillis() + RTAB_ADDRESS_REFRESH_INTERVAL_MS_PROPERTY.get()),
					RTAB_ADDRESS_REFRESH_INTERVAL_MS_PROPERTY.get());
	}

	/**
	 * Remove the cached RTA metadata so the next time the client sends metadata it
	 * gets registered.
	 */
	private static void clearAllMetadata() {
		// Empties, in place, the set that getCachedMetadata returns for each handler the factory
		// knows.
		Iterator<Entry<String, RTARequestHandler>> handlerEntryIterator = rtaHandlerFactory.getAllRTAHandlers().iterator();
		while (handlerEntryIterator.hasNext()) {
			Entry<String, RTARequestHandler> mapEntry = handlerEntryIterator.next();
			final RTARequestHandler handler = mapEntry.getValue();
			Set<String> cachedMetadata = handler.getCachedMetadata();
			cachedMetadata.clear();			
		}
	}
	
	private static void sendMetadata(String metadata, String eventType) {
		try {
			// With event type "click" and metadata "m" the payload is "p~host~click~m"; any
			// failure is logged and swallowed so event sending still proceeds.
			final byte[] payload = (RTA_PING_TYPE_PRODUCER + "~" + eventType + "~" + metadata).getBytes("UTF-8");
			final DatagramPacket dp = new DatagramPacket(payload, payload.length, rtabAddress, rtabPort);
    		rtaAppenderSocket.send(dp);
    		logger.debug("Sending Metadata request at :" + new Date() + " to " + RTAB_HOST_PROPERTY.get() + ":" + RTAB_PORT_PROPERTY.get());
		} catch (Throwable e) {
			logger.error("Could not send RTA metadata :", e);
		}		
	}
	
	public synchronized void close() {
	}

	/**
	 * The socket is static, so closing it stops sending for every instance; append then skips
	 * submission because the field is null.
	 */
	public void cleanUp() {
		if (rtaAppenderSocket != null) {
			try {
				rtaAppenderSocket.close();
			} catch (Exception e) {
				logger.error("Could not close outSocket.", e);
			}
			rtaAppenderSocket = null;
		}
	}
	
	@Override
	public void append(final LoggingEvent event) {
		// Events are dropped without logging when the appender is flagged, the event is null, or
		// no RTAB address was ever resolved.
		if (inError) {
			return;
		}
		
		if (event == null) {
			return;
		}
		if (rtabAddress == null) {
			return;
		}
		
		if (rtaAppenderSocket != null) {
			// Only the message object is captured and handed to the pool thread; the logging
			// thread returns after queuing.
			final Object objectMessage = event.getMessage();	
			// Records the current sender queue length as the tracer value before each submission.
			new Tracer(TRACER_SENDER_QUEUE_SIZE, rtaSenderPool.getQueue().size()).stopAndLogTracer();
			rtaSenderPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						final Tracer t = Tracer.startNanoTracer(TRACER_RTA_SEND);
						sendRTAEventIfEligible(objectMessage);
						t.stopAndLogTracer();
					} catch (Throwable e) {
						logger.error("Cannot send the RTA Event :", e);
						try {
							// A failed send also pauses that pool thread for one second before it
							// takes more work.
							Thread.sleep(ERROR_SLEEP_TIME_MS);
						} catch (InterruptedException e1) {
							logger.error(e1);
						}
					}
				}
			});
		}
	}


	/**
	 * Only HashMap messages with an EVENT_TYPE entry go further; a non-String event type or
	 * metadata value throws ClassCastException, which propagates to the pool task.
	 */
	private void sendRTAEventIfEligible(Object objectMessage) throws Throwable {
		try {
			
			if (objectMessage == null) {
				return;
			}
			
			if (objectMessage instanceof HashMap<?, ?> == false) {
				return;
			}
			
			@SuppressWarnings("unchecked")
			HashMap<Object, Object> rtaMap = (HashMap<Object, Object>) objectMessage;
			
			String eventType = (String) rtaMap.get(EventAttribute.EVENT_TYPE);
			if (eventType == null) {
				return;
			}
	
			RTARequestHandler rtaHandler = rtaHandlerFactory.getHandler(eventType);
			
			String rtaMetadata = (String) rtaMap.get("RTA_METADATA");
			// Metadata is sent whenever the handler reports storing it, before the pattern check,
			// so it goes out even for events that match no request.
			if (rtaHandler.storeRTAMetadata(rtaMetadata)) {
				sendMetadata(rtaMetadata, eventType);
			}
			
			if (!rtaHandler.matchesAtleastOneRTARequestPattern(rtaMap)) {
				return;
			}
	
			// The event is serialized through EventMessage and sent only after at least one of the
			// handler's request patterns matches the map.
			EventMessage message = new EventMessage(rtaMap);
			String messageString = message.getMessage();
			byte[] payload = messageString.getBytes("UTF-8");
			DatagramPacket dp = new DatagramPacket(payload, payload.length, rtabAddress, rtabPort);
	
			final Tracer t = Tracer.startNanoTracer(TRACER_RTA_SEND_ELIGIBLE + eventType);
			rtaAppenderSocket.send(dp);
			t.stopAndLogTracer();
			
		} catch (Throwable e) {
			throw e;
		}
	}

	public boolean isActive() {
		return !inError;
	}
	
	/**
	 * Logs the unresolved name and rethrows, leaving the caller to decide: init aborts, while the
	 * refresher keeps the old address.
	 */
	private static InetAddress getInetAddressByName(String ip) throws Throwable {
		try {
			return InetAddress.getByName(ip);
		} catch (Throwable e) {
			logger.error("Could not find address of [" + ip + "].", e);
			throw e;
		}
	}

	public boolean requiresLayout() {
		return true;
	}
	
	/**
	 * Receiving blocks on the receiver thread; parsing and handling run on the receiver pool so
	 * the loop returns to the socket quickly.
	 */
	private static void receiveAndProcessRTARequest() throws Throwable {
		final String rtaRequest = receiveFromSocket();
		if (rtaRequest == null) {
			return;
		}
		
		new Tracer(TRACER_RECEIVER_QUEUE_SIZE, rtaReceiverPool.getQueue().size()).stopAndLogTracer();
		rtaReceiverPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> rtaRequestMap = RTARequestHandler.getRTATokenMap(rtaRequest, true);
					String eventType = rtaRequestMap.get("EVENT_TYPE");
					if (eventType == null) {
						return;
					}
					
					logger.debugf("The raw request that the appender got was %s: ", rtaRequest);
					
					String metadataRequest = rtaRequestMap.get("RTA_METADATA");
					// A request whose RTA_METADATA value trims to "RTA_METADATA" is a control
					// message that clears metadata on every handler and is not forwarded to any
					// handler.
					if(metadataRequest != null && "RTA_METADATA".equals(metadataRequest.trim())) {
						logger.debugf("Clearing metadata since it was requested");
						for (Entry<String, RTARequestHandler> handler : rtaHandlerFactory.getAllRTAHandlers()) {
							logger.debugf("Clearing metadata for event type %s ", handler.getKey());
							if (handler.getValue() != null) {
								handler.getValue().clearRTAMetadata();								
							}
						}

						return;
					}
					
					final Tracer t = Tracer.startNanoTracer(TRACER_RTA_RECEIVE);
					// Any other request goes to the handler for its event type, which acts on it
					// only if the server matches.
					RTARequestHandler handler = rtaHandlerFactory.getHandler(eventType);
					handler.ccRTARequestIfServerMatches(rtaRequestMap);
					t.stopAndLogTracer();
				} catch (Throwable e) {
					logger.error("Problem with processing the received RTA request", e);
					try {
						Thread.sleep(ERROR_SLEEP_TIME_MS);
					} catch (InterruptedException e1) {
						logger.error(e1);
					}
				}
			}
		});
	}

	private static String receiveFromSocket() throws Throwable {
		try {
			// A fresh zeroed buffer each call means the unused tail is zero bytes, which trim
			// removes since it strips characters up to U+0020; the bytes are decoded with the
			// platform default charset.
			receiveData = new byte[BYTES_TO_BE_RECEIVED];
			receivePacket.setData(receiveData);
			if (rtaAppenderSocket == null) {
				return null;
			}
			rtaAppenderSocket.receive(receivePacket);
			String receiveString = new String(receivePacket.getData());
			receiveString = receiveString.trim();
			return receiveString;
		} catch (Throwable e) {
			throw e;
		}
	}
}
