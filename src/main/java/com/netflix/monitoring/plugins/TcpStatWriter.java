/*
 * Sends a login line and metric lines as UTF-8 text over a SocketChannel to a proxy. Every write
 * goes through sendToProxy, which does nothing if the channel is null or not connected. If a write
 * fails, it counts and logs the failure and then closes the channel, so all later writes are
 * skipped without error.
 */
package com.netflix.monitoring.plugins;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A Writer that writes metrics data to an Epic based proxy.
 */
public class TcpStatWriter implements IStatWriter {

  private static final String PREFIX = "epic.plugin.";
  private static final ILog LOGGER = LogManager.getLogger(TcpStatWriter.class);

  private SocketChannel _channel;

  /**
   * Creates a TcpStatWriter that sends Metrics to the specified socketChannel.
   */
  public TcpStatWriter(SocketChannel channel) {
    this._channel = channel;
  }

  private boolean sendToProxy(String data) throws IOException {
    if (_channel != null && _channel.isConnected()) {
      ByteBuffer writeBuf = ByteBuffer.wrap(data.getBytes("UTF-8"));
      Tracer tracer = new Tracer(PREFIX + "sendToProxy");
      try {
        tracer.startTracer();
        // One channel write may send only part of the buffer, so it loops until every byte has
        // been written.
        while (writeBuf.hasRemaining()) {
          _channel.write(writeBuf);
        }
        return true;
      } catch (Exception e) {
        Counter.increment(PREFIX + "sendToProxyFailed");
        LOGGER.error(e);
        close();
      } finally {
        tracer.stopAndLogTracer();
      }
    }
    return false;
  }

  @Override
  public void writeSettings(String appName) throws IOException {
    String login = String.format("login %s %s\n", appName, appName);
    sendToProxy(login);
  }

  @Override
  public void writeValue(Metric metric) throws IOException {
    String fmt = "Object varName=%s; node=%s; type=%s; interval=%d; value=%.6f\n";
    String epicAppData = String.format(fmt,
        metric.name(),
        metric.node(),
        metric.type().name(),
        (System.currentTimeMillis() / 1000),
        metric.value().doubleValue());

    sendToProxy(epicAppData);
  }

  @Override
  public void close() throws IOException {
    try {
      if (_channel != null) {
        _channel.close();
        // Setting the channel to null makes later sends no-ops and makes a repeated close do
        // nothing.
        _channel = null;
      }
    } catch (IOException e) {
      LOGGER.error(e);
    }
  }
}
