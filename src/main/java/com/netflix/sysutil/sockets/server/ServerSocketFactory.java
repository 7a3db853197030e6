/*
 * Gives RMI servers InstrumentedServerSocket instances on the requested port, logging each request
 * and logging a warning before rethrowing a failure to create the socket. Every instance has one
 * fixed hash code and compares equal to any other ServerSocketFactory.
 */
package com.netflix.sysutil.sockets.server;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class ServerSocketFactory implements RMIServerSocketFactory {

    private static final ILog LOGGER = LogManager.getLogger(ServerSocketFactory.class);
    
    private int _hashCode;
    
    public ServerSocketFactory() {
        _hashCode = ("ServerSocketFactoryHashCode").hashCode();
    }
    
    /**
     * Port 0 goes straight to ServerSocket, which then binds any free port, so the logged port is
     * 0 rather than the bound one.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        LOGGER.debug("Creating new server socket on port " + port);
        ServerSocket s = null;
        try {
            s = new InstrumentedServerSocket(port);
        } catch (IOException e) {
            LOGGER.warn("Failed to create a custom server socket");
            throw e;
        }
        return s;
    }
    
    public int hashCode() {
        return _hashCode;
    }

    public boolean equals(Object o) {
        if (o instanceof ServerSocketFactory) return true;
        else return false;
    }
}
