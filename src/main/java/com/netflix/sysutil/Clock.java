package com.netflix.sysutil;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.concurrent.atomic.AtomicLong;

import netflix.util.ReadOnlyCalendar;

/**
 * The <code>Clock</code> class provides lightweight access to
 * <code>java.util.Calendar</code> objects.  It does this by pre-
 * initialising a <code>Calendar</code> value that represents the current
 * time. It caches a single object, to be used as a read-only clock.
 *
 */
public class Clock 
{
   /**
    * System property holding the refresh period in seconds. Integer.getInteger falls back to 2
    * when it is unset or not a number.
    */
   private static final String PROP_PERIOD = "com.netflix.sysutil.clock.period";

   /** The clock thread */
   private static ClockThread __clkThread;
   /** The logger */
   private static final ILog LOGGER = LogManager.getLogger( Clock.class );
   
   /**
    * Prevent the default constructor from being seen. This class
    * is intended to be used as a static class.
    */
   private Clock()
   {
   }
   
   /**
    * Intialise the clock.
    */
   public synchronized static void initialise()
   {
      // The null check runs under the class lock, so repeated calls start only one clock thread.
      if( __clkThread == null )
      {
         int period = Integer.getInteger( PROP_PERIOD, 2 ).intValue();
         LOGGER.info("Starting clock thread with period: " + period + " seconds");
         __clkThread = new ClockThread( period );
         (new Thread( null, __clkThread, "CLOCK" )).start();
      }
   }
   
   /**
    * Return a read-only calendar representing the approximate
    * current date/time.
    *
    * @return <code>ReadOnlyCalendar</code> representing a
    * date/time.
    */
   public static ReadOnlyCalendar currentCalendar()
   {
      // Before initialise or after stop, a fresh calendar is built on every call.
      if( __clkThread != null )
      {
         return __clkThread.currentCalendar();
      }
      return new ReadOnlyCalendar( DateUtils.getServerTimeZone() );
   }

   /**
    * Return the approximate current time in millis.
    *
    * @return <code>long</code> representing a time in millis
    */
   public static long currentTimeMillis()
   {
      if( __clkThread != null )
      {
         return __clkThread.currentTime();
      }
      // Without the thread this is the exact system time, not the value rounded to a whole second.
      return System.currentTimeMillis();
   }
   
   /**
    * Stop the calendar thread.
    */
   public synchronized static boolean stop()
   {
      if( __clkThread != null )
      {
         LOGGER.info("Attempting to shut down the clock thread ...");
         // Returns true only when the thread reported that it did not stop. False also covers the
         // case where no thread was running.
         boolean isRunning = false;
         if( __clkThread.stop() )
         {
            LOGGER.info( "Clock thread has been stopped" );
         }
         else
         {
            isRunning = true;
            LOGGER.warn( "Did not stop the clock thread" );
         }
         __clkThread = null;   
         return isRunning;
      }
      return false;
   }
   
   /**
    * The clock thread that recalculates the current <code>Calendar</code>.
    */
   private static class ClockThread implements Runnable
   {
      /** The period to update the calendar, in seconds */
      private final long _period;
      /** Synchronisation object */
      private final int[] _synchObj = new int[0];
      /** Flag to keep thread alive or not */
      private boolean _keepThreadAlive;
      /** The calendar to return */
      private ReadOnlyCalendar _currentCalendar;
      private final AtomicLong _currentTime = new AtomicLong( 0 );
      
      /**
       * Create a new <code>ClockThread</code> to run
       * for a specific period. 
       *
       * @param period <code>long</code> representing how many seconds the thread
       * should sleep between updates.
       */
      public ClockThread( long period )
      {
         _period = period;
         _keepThreadAlive = true;
         final long now = ( System.currentTimeMillis() / 1000 ) * 1000;
         _currentCalendar = new ReadOnlyCalendar( DateUtils.getServerTimeZone(), now );
         _currentTime.set( now );
      }
      
      /**
       * The <code>run()</code> method used to control execution of the thread.
       */
      public void run()
      {
         // _synchObj stays held for the whole loop, so stop() blocks on it until run() has left
         // the loop.
         synchronized( _synchObj )
         {
            LOGGER.info( "Clock thread is running!" );
            
            while( _keepThreadAlive )
            {
               // Mark server time in multiples of a second
               final long now = ( System.currentTimeMillis() / 1000 ) * 1000;
               // The calendar and the millis share the rounded value: 1234567 ms becomes 1234000.
               final ReadOnlyCalendar newCalendar = 
                  new ReadOnlyCalendar( DateUtils.getServerTimeZone(), now  );
               synchronized( this )
               {
                  _currentCalendar = newCalendar;
                  _currentTime.set( now  );
                  // An interrupt only ends the current wait early. The loop continues until
                  // _keepThreadAlive is false.
                  try
                  { 
                     // wait releases this monitor so readers and stop() can get in. A period of 2
                     // waits 2000 ms, and a period of 0 waits until stop() notifies.
                     wait( _period * 1000L );
                  }
                  catch( InterruptedException ie )
                  {
                     // Nothing to do
                  }
               }
            }
         }
      }
      
      /**
       * Accessor method to return the current calendar.
       *
       * @return <code>Calendar</code> representing a time
       */
      public synchronized ReadOnlyCalendar currentCalendar()
      {
         return _currentCalendar;
      }
      
      /**
       * Method to return the "approximate" time
       * in millis
       */
      public long currentTime()
      {
         return _currentTime.get();
      }
      
      /**
       * Stop the clock thread and release any resources.
       * 
       * @return <code>boolean</code> flagging downed status.
       */
      public boolean stop()
      {
         synchronized( this )
         {
            // The flag is cleared before notify, so the woken loop sees false and exits.
            _keepThreadAlive = false;
            notify();
         }
         // Taking _synchObj waits for run() to finish its loop.
         synchronized( _synchObj )
         {
            LOGGER.info( "The clock thread has terminated" );
         }
         return true;
      }
   }
}
