/*
 * Opens client TLS sockets for HttpClient 3 by fetching an SSL socket factory each time a socket
 * is made. A context factory swapped in through resetContextFactory therefore applies to the next
 * connection, while sockets already open keep theirs. Without a context factory the JVM default
 * SSL context is used. The timed createSocket variant binds and connects an unconnected socket
 * itself so that the connect timeout can be applied.
 */
package com.netflix.niws.client.ssl.factory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The HttpClient 3 socket factory of a secure client: opens TLS sockets with the SSL context of
 * its context factory (the JVM's default context when there is none). The context factory can
 * be replaced at run time, e.g. after the key store changed.
 */
public class ClientSslSocketFactory implements SecureProtocolSocketFactory {

    /**
     * Volatile so that a replacement made by resetContextFactory on one thread is seen by other
     * threads opening sockets.
     */
    private volatile AbstractSslContextFactory contextFactory;

    public ClientSslSocketFactory(AbstractSslContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    public void resetContextFactory(AbstractSslContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    public AbstractSslContextFactory getContextFactory() {
        return contextFactory;
    }

    private javax.net.ssl.SSLSocketFactory getSocketFactory() throws IOException {
        // The field is read once into a local so the null check and the use refer to the same
        // factory even if it is reset in between.
        AbstractSslContextFactory f = contextFactory;
        if (f != null) {
            return f.getSSLContext().getSocketFactory();
        }
        try {
            // SSLContext.getDefault declares NoSuchAlgorithmException; it is wrapped so callers
            // only see the IOException the socket methods declare.
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
            throws IOException {
        // A timeout of 0, which is also used when params is null, falls back to the untimed
        // variant that connects in one step.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        SocketFactory factory = getSocketFactory();
        Socket socket = factory.createSocket();
        SocketAddress local = new InetSocketAddress(localAddress, localPort);
        SocketAddress remote = new InetSocketAddress(host, port);
        // Binding before connecting keeps the requested local address and port, as the untimed
        // variant does.
        socket.bind(local);
        try {
            socket.connect(remote, timeout);
        } catch (java.net.SocketTimeoutException e) {
            // A timed-out connect is reported as HttpClient's ConnectTimeoutException naming the
            // host and port.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath it.
        return getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
