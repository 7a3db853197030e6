/*
 * Supplies RMI clients with sockets built by TOSocket, handing on a connect timeout and a read
 * timeout fixed when the factory is made. Any failure while building the socket is rethrown as an
 * IOException that carries only the original message. Every instance has the same hash code and
 * compares equal to any other SocketFactory.
 */
package com.netflix.sysutil.sockets;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class SocketFactory implements RMIClientSocketFactory, Serializable {

    private int _hashCode;
    private int _timeout;
    private int _rtimeout;
    
    private static final long serialVersionUID = 1L;

    private SocketFactory() {
        _hashCode = ("SocketFactoryHashCode").hashCode();
        _timeout = 0;
        _rtimeout = 0;
    }
    
    /**
     * Neither value is checked here; TOSocket clamps both when the socket is made, so a connect
     * timeout of 0 becomes 10 ms.
     */
    public SocketFactory(int timeoutMillis, int readTimeout) {
        this();
        _timeout = timeoutMillis;
        _rtimeout = readTimeout;
    }
    
    public SocketFactory(int timeoutMillis) {
        this(timeoutMillis, 0);
    }

    public Socket createSocket(String host, int port) throws IOException {
        TOSocket s = null;
        try {
            s = new TOSocket(host, port, _timeout, _rtimeout);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return s;
    }

    public int hashCode() {
        return _hashCode;
    }

    public boolean equals(Object o) {
        if (o instanceof SocketFactory) {
            return true;
        } else return false;
    }

}
