/*
 * A Socket whose connect timeout is kept in a field clamped to 10–10000 ms and whose read timeout
 * is stored as SO_TIMEOUT clamped to 0–10000 ms. The four-argument constructors set both timeouts
 * and then connect at once, while the shorter ones fill in 100 ms for connect and 0 for read. The
 * one-argument connect is replaced so that a later connect on an unconnected socket also waits no
 * longer than the stored timeout. Depending on the path, failures surface as UnknownHostException,
 * IOException or TOSocketException.
 */
package com.netflix.sysutil.sockets;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;

public class TOSocket extends Socket implements Serializable {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 100;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 0;
    public static final int MIN_CONNECT_TIMEOUT_MILLIS = 10;
    public static final int MAX_CONNECT_TIMEOUT_MILLIS = 10000;
    public static final int MIN_READ_TIMEOUT_MILLIS = 0;
    public static final int MAX_READ_TIMEOUT_MILLIS = 10000;
    
    private int _connectTimeOutMillis;
    
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the socket unconnected with the default connect timeout, which a later
     * connect(endpoint) then uses.
     */
    public TOSocket() {
        _connectTimeOutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    }

    public TOSocket(String host, int port) throws UnknownHostException, IOException {
        this(host, port, DEFAULT_CONNECT_TIMEOUT_MILLIS);
    }

    public TOSocket(String host, int port, int ctimeout) throws UnknownHostException, IOException {
        this(host, port, ctimeout, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public TOSocket(String host, int port, int connectTimeout, int readTimeout) throws UnknownHostException, IOException {
        this();
        try {
            // A null host or a port outside 0–65535 makes this throw IllegalArgumentException,
            // which is reported below as UnknownHostException.
            InetSocketAddress i =  new InetSocketAddress(host, port); 
            setConnectTimeout(connectTimeout);
            setReadTimeout(readTimeout);
            // Passes the clamped value from the getter rather than the raw argument, so 5 ms
            // becomes a 10 ms wait.
            connect(i, getConnectTimeout());
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException();
        } catch (Exception e) {
            // Any other failure, a connect timeout included, becomes a plain IOException holding
            // only the message.
            throw new IOException(e.getMessage());
        }
    }


    public TOSocket(InetAddress addr, int port) throws IOException {
        this(addr, port, DEFAULT_CONNECT_TIMEOUT_MILLIS);
    }

    public TOSocket(InetAddress addr, int port, int ctimeout) throws IOException {
        this(addr, port, ctimeout, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public TOSocket(InetAddress addr, int port, int connectTimeout, int readTimeout) throws IOException {
        this();
        // Only a null address or a negative port is rejected here; a port above 65535 makes
        // InetSocketAddress throw inside the try below.
        if (addr == null || port < 0)
            throw new IOException();
        setConnectTimeout(connectTimeout);
        setReadTimeout(readTimeout);
        try {
            connect(new InetSocketAddress(addr, port), getConnectTimeout());
        } catch (Exception e) {
            // Every failure in this block is reported as TIMED_OUT, whatever its cause.
            throw new TOSocketException(TOSocketException.TIMED_OUT);
        }
    }

    /**
     * A timeout is rethrown as TOSocketException, while other IOExceptions and argument errors
     * pass through unchanged.
     */
    public void connect(SocketAddress endpoint) throws IOException, IllegalBlockingModeException, IllegalArgumentException {
        try {
            connect(endpoint, getConnectTimeout());
        } catch (SocketTimeoutException e) {
            throw new TOSocketException(TOSocketException.TIMED_OUT);
        }
    }
    
    /**
     * Only later connects see the new value.
     */
    public void setConnectTimeout(int timeout) {
        _connectTimeOutMillis = checkCTimout(timeout);
    }
    
    public int getConnectTimeout() {
        return _connectTimeOutMillis;
    }
    
    /**
     * The read limit lives in SO_TIMEOUT, so 0 means reads block without a limit.
     */
    public void setReadTimeout(int timeout) throws SocketException {
        setSoTimeout(checkRTimout(timeout));
    }
    
    public int getReadTimeout() throws SocketException {
        return getSoTimeout();
    }

    /**
     * Clamps into [10, 10000]; for example 0 gives 10 and 20000 gives 10000.
     */
    private int checkCTimout(int ctimeout) {
        if (ctimeout < MIN_CONNECT_TIMEOUT_MILLIS) ctimeout = MIN_CONNECT_TIMEOUT_MILLIS;
        else if (ctimeout > MAX_CONNECT_TIMEOUT_MILLIS) ctimeout = MAX_CONNECT_TIMEOUT_MILLIS;
        return ctimeout;
    }

    /**
     * Clamps into [0, 10000], so a negative value becomes 0, which means no read limit.
     */
    private int checkRTimout(int rtimeout) {
        if (rtimeout < MIN_READ_TIMEOUT_MILLIS) rtimeout = MIN_READ_TIMEOUT_MILLIS;
        else if (rtimeout > MAX_READ_TIMEOUT_MILLIS) rtimeout = MAX_READ_TIMEOUT_MILLIS;
        return rtimeout;
    }
}
