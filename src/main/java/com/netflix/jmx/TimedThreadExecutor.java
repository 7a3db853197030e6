package com.netflix.jmx;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides a thread executor that has a timeout for encapsulated service.
 *
 */
public class TimedThreadExecutor {

    private static final ILog LOGGER = LogManager.getLogger(TimedThreadExecutor.class);

    /**
     * execute.
     *
     * @param thread must return a value of <code>Object</code>.
     * @param timeout time measurement.
     * @param timeUnit this will measure the timeout.
     *
     * @return value of <code>Object</code>.
     *
     * @throws IOException in case of any error.
     */
    public static Object execute(Callable thread, long timeout, TimeUnit timeUnit)
            throws IOException {

       // A new executor is created per call and shut down in finally, so no thread outlives the
       // call.
       ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
       try {
          // A timeout of 0 means waiting with no limit.
          if (timeout == 0) {
            return executor.submit(thread).get();
          } else {
            return executor.submit(thread).get(timeout, timeUnit);
          }
       } catch (InterruptedException ex) {
          // Interruption and task failures are only logged. Control then reaches the "Unable to
          // execute." IOException, which carries no cause.
          LOGGER.fatal(null, ex);
       } catch (ExecutionException ex) {
          LOGGER.fatal(null, ex);
       } catch (TimeoutException ex) {
          try {
            throw new IOException("Execution timed out.").initCause(ex);
          } catch (Throwable ex1) {
            throw new IOException("Execution timed out.", ex);
          }
       } finally {
          // Interrupts the task if it is still running, such as after a timeout.
          executor.shutdownNow();
       }
        throw new IOException("Unable to execute.");
    }

    /**
     * Daemon threads keep an abandoned task from blocking JVM exit.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
      }
    }


}
