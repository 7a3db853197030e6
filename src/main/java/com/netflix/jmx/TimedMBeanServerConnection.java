/*
 * Wraps an MBeanServerConnection so attribute reads run under a time limit. Each getAttribute call
 * packages the connection, name and attribute into a ReadThread callable and hands it to
 * TimedThreadExecutor, which returns the value or throws IOException.
 */
package com.netflix.jmx;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Wraps a MbeanServerConnection to provide timeout capability.
 *
 */
public class TimedMBeanServerConnection {
   private MBeanServerConnection connection;
   public TimedMBeanServerConnection(MBeanServerConnection connection) {
      this.connection = connection;
   }

   public Object getAttribute(ObjectName name, String attribute, long timeout, TimeUnit timeUnit)
           throws IOException {
      // A timeout of 0 waits without limit; a timeout or any failure surfaces as IOException, not
      // a JMX exception.
      return TimedThreadExecutor.execute(new ReadThread(connection, name,
              attribute), timeout, timeUnit);
   }

   private static class ReadThread implements Callable {
      MBeanServerConnection connection;
      ObjectName name;
      String attribute;

      public ReadThread(MBeanServerConnection con, ObjectName value, String attrib) {
         connection = con;
         name = value;
         attribute = attrib;
      }

      public Object call() throws Exception {
            // Runs on the executor's daemon thread; an exception here reaches the caller only as
            // TimedThreadExecutor's IOException.
            return connection.getAttribute(name, attribute);
      }
   }
}
