/*
 * Runs submitted jobs on a fixed pool of runner threads and feeds timed jobs into that pool from a
 * background thread that wakes every 5 seconds. init must be called first: it creates the queues,
 * starts the runners and starts this object's own run loop. Jobs flow from submitJob into
 * mJobQueue, or into mPausedQueue while paused, and runners take them from the head. The lock on
 * mJobQueue guards both queues and the pause flag. Runners notify mBatchRunners on going idle,
 * which is what waitUntilAllIdle waits on.
 */
package com.netflix.util.concurrent.batch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public abstract class BatchProcessorCompat extends NFBatchProcessor implements Runnable
{
	protected Vector<BatchRunner> mBatchRunners = null;
	protected Vector<Batchable> mJobQueue = null;
	protected Vector<TimeStampedBatchable> mTimeStampedJobQueue = null;
	protected final Vector<Batchable> mPausedQueue = new Vector<Batchable>();
	private boolean mPause = false;
	/**
	 * Static, so stopAll ends the timestamp loop of every instance, not just this one.
	 */
	private static boolean dieNow = false;
	
	protected BatchProcessorCompat()
	{
		
	}
	
	@Override
	protected void init( int initialThreads )
	{
		mJobQueue = new Vector<Batchable>( 20 );
		mTimeStampedJobQueue = new Vector<TimeStampedBatchable>( 20 );
		mBatchRunners = new Vector<BatchRunner>( initialThreads );
		for ( int runnerIndex = 0; runnerIndex < initialThreads; ++runnerIndex )
		{
			// mBatchRunners is passed as the idle-notify object, which ties runner idleness to the
			// wait in waitUntilAllIdle.
			BatchRunner runner = createBatchRunner( mJobQueue, mBatchRunners );
			mBatchRunners.addElement( runner );
			Thread runnerThread = new Thread( runner, "Netflix BatchProcessor Thread#" + runnerIndex );
			runnerThread.start();
		}
		
		new Thread( this, "Netflix BatchProcessor TimeStamped Queue Thread" ).start();
	}
	
	public void pause()
	{
		synchronized( mJobQueue )
		{
			// Only queued jobs are moved; jobs a runner has already taken keep running.
			mPause = true;
			ListIterator<Batchable> jobIter = mJobQueue.listIterator();
			while( jobIter.hasNext() )
			{
				mPausedQueue.add( jobIter.next() );
				
				jobIter.remove();
			}
		}
	}
	
	public void resume()
	{
		synchronized( mJobQueue )
		{
			mPause = false;
			// Jobs go back in their original order, after any that were added to mJobQueue
			// meanwhile.
			ListIterator<Batchable> jobIter = mPausedQueue.listIterator();
			while( jobIter.hasNext() )
			{
				mJobQueue.add( jobIter.next() );
				jobIter.remove();
			}
			// notifyAll rather than notify, because several jobs may be restored at once.
			mJobQueue.notifyAll();
		}		
	}
	
	public boolean isPaused()
	{
		return mPause;
	}
	
	public void submitJob(Batchable job)
	{
		trackJobSubmitted( job );

		// Put job on queue, wake up a batch runner
		synchronized( mJobQueue )
		{
			List<Batchable> queue = mPause ? mPausedQueue : mJobQueue;
			queue.add( job );
			// While paused this still wakes one runner, which finds mJobQueue empty and passes
			// null to executeBatchable.
			mJobQueue.notify();
		}
	}
	
	/**
	 * trackJobSubmitted
	 * 
	 * Called for every submitted job, e.g. for debugging or timing.
	 */
	protected abstract void trackJobSubmitted(Batchable job);
	
	@Override
	public void submitTimeStampedJob(Batchable job, long when)
	{
		// Vector.addElement locks the vector itself, so this is reentrant when called from the
		// synchronized blocks below.
		mTimeStampedJobQueue.addElement( new TimeStampedBatchable( job, when ) );
	}
	
	public void rescheduleJob(Batchable job, long when)
	{
		synchronized ( mTimeStampedJobQueue )
		{
			int index = 0;
			while ( index < mTimeStampedJobQueue.size() )
			{
				// Matches by reference, and removes every entry holding this job before one new
				// entry is added.
				if ( mTimeStampedJobQueue.elementAt( index ).getJob() == job )
				{
					mTimeStampedJobQueue.removeElementAt( index );
				}
				else
				{
					++index;
				}
			}
			submitTimeStampedJob( job, when );
		}
	}
	
	public boolean findAndRescheduleTimeStampedJob( String className, long whenToRun )
	{
		boolean found = false;
		synchronized( mTimeStampedJobQueue )
		{
			for ( int index = 0; index < mTimeStampedJobQueue.size(); ++index )
			{
				TimeStampedBatchable batchable = mTimeStampedJobQueue.elementAt( index );
				// This yields the job's toString followed by "  runs in ...". With Batchable's
				// default toString, a job of class a.B gives "a.B  runs in ...", so className
				// "a.B" matches by its trailing space.
				String currentClassName = String.valueOf( batchable );

				if ( currentClassName.startsWith( className + " " ) )
				{
					found = true;
					mTimeStampedJobQueue.removeElementAt( index );

					// Only the first match is moved, to the end of the queue with the new time.
					submitTimeStampedJob( batchable.getJob(), whenToRun );
					break;
				}
			}
		}

		return found;
	}
	
	protected abstract void logThrowable(Throwable throwable);
	
	@Override
	public void run()
	{
		List<Batchable> readyToRun = new ArrayList<Batchable>();
		while ( !dieNow )
		{
			// Run the queue of things ready to execute
			if ( !mPause )
			{
				try
				{
					// Due jobs are collected first and submitted only after the timestamp lock is
					// released, so the two queue locks are never held together here.
					readyToRun.clear();
					
					try
					{
						synchronized ( mTimeStampedJobQueue )
						{
							for ( int index = 0; index < mTimeStampedJobQueue.size(); )
							{
								TimeStampedBatchable job = mTimeStampedJobQueue.elementAt( index );
								// While paused this whole scan is skipped, so due jobs stay here
								// until resume. A job can start up to about 5 seconds after its
								// due time.
								if ( job.readyToRun() )
								{
									mTimeStampedJobQueue.removeElementAt( index );
									readyToRun.add( job.getJob() );
								}
								else
								{
									++index;
								}
							}
						}
					}
					catch ( Exception unexpectedException )
					{
						logThrowable( unexpectedException );
					}
					
					for (int index = 0; index < readyToRun.size(); ++index)
					{
						submitJob( readyToRun.get( index ) );
					}
				}
				catch ( Exception ex )
				{
					logThrowable( ex  );
				}	    	
			}

			try
			{
				// Check every 5 seconds
				Thread.sleep( 5000L );
			}
			catch( Exception unexpectedException )
			{
				logThrowable(unexpectedException);
			}	    	
		}
	}
	
	public void stopAll()
	{
		dieNow = true;
		for (BatchRunner currentThread : mBatchRunners)
		{
			currentThread.kill();
		}

		synchronized ( mJobQueue )
		{
			// Wakes runners blocked in wait so they can reach their shouldDie check.
			mJobQueue.notifyAll();
		}
	}
	
	public void waitUntilAllIdle()
	{
		synchronized ( mBatchRunners )
		{
			Iterator runners = mBatchRunners.iterator();
			while ( runners.hasNext() )
			{
				BatchRunner currentThread = (BatchRunner) runners.next();
				if ( currentThread.isBusy() )
				{
					try
					{
						mBatchRunners.wait();
					}
					catch ( Exception waitException )
					{
						// We don't care about any exceptions here, just wait again
					}
					// The scan restarts from the first runner after each wake, and only returns
					// once a full pass finds no busy runner.
					runners = mBatchRunners.iterator();
				}
			}
		}
	}
	
	/**
	 * getVectorInfo
	 *
	 * Get list of objects stored as Strings.
	 *
	 * @param objects - collection holding objects
	 *
	 * @return Vector - list of objects stored as Strings
	 *
	 */
	protected static Vector<String> getVectorInfo( Vector objects )
	{
		Vector<String> objectStrings = new Vector<String>( objects.size() );

		// The vector is locked while iterating because its iterator is not synchronized by itself.
		// A null element throws NullPointerException.
		synchronized( objects )
		{
			for ( Object object : objects )
			{
				objectStrings.add( object.toString() );
			}
		}
		
		return objectStrings;
	}
	
	protected abstract BatchRunner createBatchRunner(Vector<Batchable> queue, Object notifyWhenIdle);
	
	protected static abstract class BatchRunner implements Runnable
	{
		private boolean shouldDie = false;
		/**
		 * Starts true, so a runner counts as busy until it first finds the queue empty.
		 */
		private boolean mBusy = true;
		private Vector<Batchable> mJobQueue = null;
		private Object mNotifyWhenIdle = null;
		private Batchable mJob = null;

		public BatchRunner(Vector<Batchable> queue, Object notifyWhenIdle)
		{
			mJobQueue = queue;
			mNotifyWhenIdle = notifyWhenIdle;
		}

		public void run()
		{
			// A local flag that shadows the outer static one; the loop ends only through kill.
			boolean dieNow = false;
			while ( !dieNow )
			{
				try
				{
					mJob = null;
					synchronized ( mJobQueue )
					{
						if ( !mJobQueue.isEmpty() )
						{
							// Get Job if one is waiting from the queue
							mJob = mJobQueue.elementAt( 0 );
							mJobQueue.removeElementAt( 0 );
						}
						else
						{
							// If no jobs are waiting, wait for more jobs to arrive
							mBusy = false;
							synchronized ( mNotifyWhenIdle )
							{
								mNotifyWhenIdle.notify();
							}

							// After waking, the queue is checked again because a notify may arrive
							// with nothing queued, for example from stopAll or while paused. In
							// that case mJob stays null.
							mJobQueue.wait();
							mBusy = true;

							if ( !mJobQueue.isEmpty() )
							{
								mJob = mJobQueue.elementAt( 0 );
								mJobQueue.removeElementAt( 0 );
							}
						}
					}

					// From our list of jobs, execute one
					executeBatchable(mJob);
				}
				catch ( Exception unexpectedException )
				{
					// Exceptions from a job are swallowed, and the runner goes on to the next job.
					mBusy = true;
				}
				catch ( VirtualMachineError exc )
				{
					System.out.println( "Virtual Machine Error Exception: " + exc.getMessage() );
					System.out.println( "Job name: " + ( mJob == null ? "<null>" : mJob.getClass().getName() ) );
					exc.printStackTrace();
				}

				synchronized ( this )
				{
					// Read under the same lock kill uses, so the flag set there is visible here.
					// It is checked only after each job finishes.
					dieNow = shouldDie;
				}
			}

			System.out.println( "Exiting BatchRunner::run" );
		}

		/**
		 * executeBatchable
		 *
		 * Runs the given job; the job may be null.
		 */
		protected abstract void executeBatchable(Batchable job) throws Exception;

		public void kill()
		{
			synchronized ( this )
			{
				shouldDie = true;
			}
		}

		public boolean isBusy()
		{
			return mBusy;
		}

		public String toString()
		{
			String batchString = null;
			if ( isBusy() )
			{
				if ( mJob != null )
				{
					batchString = mJob.toString();
				}
				else
				{
					batchString = "<null>";
				}
			}
			else
			{
				batchString = "Idle...";
			}

			return batchString;
		}
	}
	
	protected static class TimeStampedBatchable
	{
		private static final long MINUTE_IN_MS = 1000 * 60;
		private static final long HOUR_IN_MS = MINUTE_IN_MS * 60;
		private static final long DAY_IN_MS = HOUR_IN_MS * 24;

		Batchable mJob;
		long mWhen;

		public TimeStampedBatchable( Batchable job, long when )
		{
			mJob = job;
			mWhen = when;
		}

		public Batchable getJob()
		{
			return mJob;
		}

		public boolean readyToRun()
		{
			// Strictly earlier than now. A job whose time is exactly now is not yet ready.
			return mWhen < System.currentTimeMillis();
		}

		public String toString()
		{
			// An overdue job gives a negative span, which shows as negative seconds.
			short[] dhms = formatTime( mWhen - System.currentTimeMillis() );

			StringBuffer buffer = new StringBuffer( mJob.toString() );

			buffer.append( "  runs in " );

			if ( dhms[0] > 0 )
			{
				buffer.append( dhms[0] );
				buffer.append( " day" );
				if ( dhms[0] != 1 )
				{
					buffer.append( "s" );
				}
				buffer.append( " " );
			}

			if ( dhms[1] > 0 )
			{
				buffer.append( dhms[1] );
				buffer.append( " hour" );
				if ( dhms[1] != 1 )
				{
					buffer.append( "s" );
				}
				buffer.append( " " );
			}

			if ( dhms[2] > 0 )
			{
				buffer.append( dhms[2] );
				buffer.append( " minute" );
				if ( dhms[2] != 1 )
				{
					buffer.append( "s" );
				}
				buffer.append( " " );
			}

			buffer.append( dhms[3] );
			buffer.append( " seconds." );

			return buffer.toString();
		}

		public static short[] formatTime( long milliseconds )
		{
			short[] dhms = new short[4];
			long msLeft = 0;

			// The comparisons are strict, so exactly one day shows as 24 hours. Example: 90061000
			// ms gives 1 day, 5661000 ms left, then 1 hour, 2061000 ms left, then 34 minutes,
			// 21000 ms left, then 21 seconds.
			if( milliseconds > DAY_IN_MS )
			{
				msLeft = milliseconds % DAY_IN_MS;
				dhms[0] = (short) ((milliseconds - msLeft) / DAY_IN_MS);

				milliseconds = msLeft;
			}

			if( milliseconds > HOUR_IN_MS )
			{
				msLeft = milliseconds % HOUR_IN_MS;
				dhms[1] = (short) ((milliseconds - msLeft) / HOUR_IN_MS);

				milliseconds = msLeft;
			}

			if( milliseconds > MINUTE_IN_MS )
			{
				msLeft = milliseconds % MINUTE_IN_MS;
				dhms[2] = (short) ((milliseconds - msLeft) / MINUTE_IN_MS);

				milliseconds = msLeft;
			}

			// Integer division drops the leftover milliseconds.
			dhms[3] = (short) (milliseconds/1000);

			return ( dhms);
		}
	}
}
