package com.netflix.geoclient.dao;

import com.netflix.config.FastProperty;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * 
 * Utility class that wraps a datagram socket, simulating latency & read timeouts.
 * This is only for simulation purposes, and is not intended for production code.
 *
 */
public class LatencyAwareDatagramSocket implements Closeable {
    private final DatagramSocket socket;

    /**
     * These properties are read on every receive, so changes apply to sockets that already exist.
     */
    public static final FastProperty.BooleanProperty latencyEnabled = new FastProperty.BooleanProperty( "netflix.geoclient.simulation.enable", false );
    public static final FastProperty.IntProperty readExceptionPercent = new FastProperty.IntProperty( "netflix.geoclient.simulation.exception.percent", 50 );
    public static final FastProperty.IntProperty readDelayPercent = new FastProperty.IntProperty( "netflix.geoclient.simulation.delay.percent", 75 );

    public static final Random random = new Random();

    public LatencyAwareDatagramSocket(DatagramSocket socket)
    {
        this.socket = socket;
    }

/**
 * @param timeout - the timeout in millisecond before an expired exception.
 */
    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    public void send(DatagramPacket p) throws IOException
    {
        socket.send(p);
    }

    public void receive(DatagramPacket p) throws IOException
    {
        // saves current value so we can restore at end...
        final int soTimeoutSave = socket.getSoTimeout();

        if ( latencyEnabled.get() )
        {
            // nextInt(100) gives 0 to 99, so 50 fails about 50 reads in 100. A value of 0 never
            // fails a read, and 100 or more always does.
            if ( random.nextInt(100) < readExceptionPercent.get() )
            {
                throw new SocketTimeoutException("Simulated read exception");
            }

            int localReadDelayPercent = readDelayPercent.get();
            if ( localReadDelayPercent > 0 )
            {
                // The sleep is a share of the socket timeout: 1000 ms at 75 sleeps 750 ms, then
                // receives with 250 ms left. A timeout of 0 (no timeout) gives no delay.
                int thisDelay = (soTimeoutSave * localReadDelayPercent) / 100;
                if ( thisDelay > 0 )
                {
                    try
                    {
                        Thread.sleep(thisDelay);
                    }
                    catch ( InterruptedException e )
                    {
                        // The interrupt flag is restored before the interrupted sleep is reported
                        // as a timeout.
                        Thread.currentThread().interrupt();
                        throw new SocketTimeoutException("Simulated read delay was interrupted");
                    }

                    // The floor is 1 because a socket timeout of 0 means wait forever.
                    int newTimeout = Math.max(1, soTimeoutSave - thisDelay);
                    socket.setSoTimeout(newTimeout);
                }
            }
        }

        try
        {
            socket.receive(p);
        }
        finally
        {
            // The original timeout is restored even when receive throws, so the shortened value
            // never carries into the next read.
            socket.setSoTimeout(soTimeoutSave);
        }
    }

    public void close()
    {
        socket.close();
    }
}
