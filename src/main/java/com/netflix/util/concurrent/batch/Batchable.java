package com.netflix.util.concurrent.batch;

/**
 * Batchable
 *
 * Things to do in a batch.
 *
 */
public abstract class Batchable
{

	public abstract void executeBatchable();

	@Override
	public String toString()
	{
		// The class name is what findAndRescheduleTimeStampedJob matches against.
		return getClass().getName();
	}
	
}
