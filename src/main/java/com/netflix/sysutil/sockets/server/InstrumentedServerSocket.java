/*
 * A ServerSocket that logs at debug level when it is created, when it accepts a connection and
 * when it closes, and counts each of these events per instance. The accept message is built once
 * in init, so each accept logs a prebuilt string.
 */
package com.netflix.sysutil.sockets.server;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class InstrumentedServerSocket extends ServerSocket {
    
    private static final ILog LOGGER = LogManager.getLogger(InstrumentedServerSocket.class);
    
    private int _hashCode;
    private String _acceptMsg;
    private long _acceptCnt = 0;
    private long _closeCnt = 0;
    private long _createCnt = 0;
    
    public InstrumentedServerSocket() throws IOException {
        super();
        init(0);
    }
    
    public InstrumentedServerSocket(int port) throws IOException {
        super(port);
        init(port);
    }

    private void init(int port) {
        // Caches the inherited hash code, which tags every log line from this socket.
        _hashCode = hashCode();
        _acceptMsg = "InstrumentedServerSocket " + _hashCode + " accepted new connection";
        LOGGER.debug("Created new InstrumentedServerSocket: " + _hashCode + " on port " + port);
        // Init runs once per instance, so this count is 1 once construction finishes.
        _createCnt++;
    }
        
    public Socket accept() throws IOException {
        Socket s = super.accept();
        LOGGER.debug(_acceptMsg);
        // Counted only after super.accept returns a socket; an exception skips the log and the
        // count.
        _acceptCnt++;
        return s;
    }
        
    public void close() throws IOException {
        // If the close throws, neither the log line nor the count happens.
        super.close();
        LOGGER.debug("Closed server socket: " + _hashCode);
        _closeCnt++;
    }
    
    public long getCreateCount() {
        return _createCnt;
    }
    
    public long getAcceptCount() {
        return _acceptCnt;
    }
    
    public long getCloseCount() {
        return _closeCnt;
    }


}
