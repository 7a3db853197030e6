/*
 * Combines any number of HystrixCommandExecutionHooks into one hook that Hystrix can call. Each
 * callback walks the current list in insertion order. Callbacks that return a value pass each
 * hook's result to the next hook, so Hystrix receives the last hook's return; void callbacks just
 * notify every hook. The list sits in an AtomicReference and a published list is never changed in
 * place: addCommandExecutionHook copies it, appends, and swaps the copy in with compareAndSet, so
 * a callback already iterating keeps its own snapshot.
 */
package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;

public class NFHystrixCommandExecutionHookChain extends HystrixCommandExecutionHook
{
	/**
	 * Each stored value is a fresh list that nobody modifies afterwards, so callbacks can iterate
	 * it without locking.
	 */
	private AtomicReference<List<HystrixCommandExecutionHook>> chainReference;


	public NFHystrixCommandExecutionHookChain()
	{
		// An empty chain returns its inputs unchanged: onComplete hands back response, and
		// onRunError hands back e.
		chainReference = new AtomicReference<List<HystrixCommandExecutionHook>>(new ArrayList<HystrixCommandExecutionHook>());
	}

	public NFHystrixCommandExecutionHookChain(HystrixCommandExecutionHook cmdExecutionHook)
	{
		// this() runs first so chainReference exists before the hook is appended.
		this();
		this.addCommandExecutionHook(cmdExecutionHook);
	}

	/**
	 * Adds the cmdExecutionHook to the end of the chain
	 * @param cmdExecutionHook  hystrix hook that impliments your desired behavior
	 */
	public void addCommandExecutionHook(HystrixCommandExecutionHook cmdExecutionHook)
	{
		// Nothing to add
		if (cmdExecutionHook == null)
		{
			return;
		}

		// Try some number of times to set
		List<HystrixCommandExecutionHook> chain = null;
		List<HystrixCommandExecutionHook> newChain = null;
		// compareAndSet succeeds only if the reference still holds the exact list read by get(). A
		// failure means another add swapped in a list meanwhile, so the copy is rebuilt from the
		// newer list. Ten lost races in a row end the loop.
		int maxTries = 10;
		boolean success = false;
		do
		{
			try
			{
				chain = chainReference.get();
				newChain = new ArrayList<HystrixCommandExecutionHook>(chain);
				newChain.add(cmdExecutionHook);
				success = chainReference.compareAndSet(chain, newChain);
			}
			finally
			{
				maxTries--;
			}
		} while (success == false && maxTries > 0);
		if (success == false)
		{
			// Throwing here stops the caller from believing the hook was added when every attempt
			// lost the race.
			throw new RuntimeException("Could not add HystrixCommandExecutionHook: " +
					cmdExecutionHook.toString() + " to chain of execution hooks");
		}
	}

	@Override
	public <T> T onComplete(HystrixCommand<T> commandInstance, T response)
	{
		T hookResponse = response;
		// Iterates the snapshot returned by get(); a hook added during this loop is seen only by
		// later calls.
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			// Example: with hooks A then B, the result is B.onComplete(A.onComplete(response)),
			// and a hook that returns null passes null on to the next.
			hookResponse = execHook.onComplete(commandInstance, hookResponse);
		}
		return hookResponse;
	}

	@Override
	public <T> Exception onError(HystrixCommand<T> commandInstance, HystrixRuntimeException.FailureType failureType, Exception e)
	{
		Exception hookEx = e;
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			hookEx = execHook.onError(commandInstance, failureType, hookEx);
		}
		return hookEx;
	}

	@Override
	public <T> Exception onFallbackError(HystrixCommand<T> commandInstance, Exception e)
	{
		Exception hookError = e;
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			hookError = execHook.onFallbackError(commandInstance, hookError);
		}
		return hookError;
	}

	@Override
	public <T> void onFallbackStart(HystrixCommand<T> commandInstance)
	{
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			execHook.onFallbackStart(commandInstance);
		}
	}

	@Override
	public <T> T onFallbackSuccess(HystrixCommand<T> commandInstance, T fallbackResponse)
	{
		T hookFallbackResponse = fallbackResponse;
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			hookFallbackResponse = execHook.onFallbackSuccess(commandInstance, hookFallbackResponse);
		}
		return hookFallbackResponse;
	}

	@Override
	public <T> Exception onRunError(HystrixCommand<T> commandInstance, Exception e)
	{
		Exception hookError = e;
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			// Traced by testOverrideResponseError: a NullPointerException goes to TestExecHook1,
			// which wraps it in an IllegalArgumentException, and TestExecHook2 wraps that in the
			// IllegalStateException that is returned.
			hookError = execHook.onRunError(commandInstance, hookError);
		}
		return hookError;
	}

	@Override
	public <T> void onRunStart(HystrixCommand<T> commandInstance)
	{
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			execHook.onRunStart(commandInstance);
		}
	}

	@Override
	public <T> T onRunSuccess(HystrixCommand<T> commandInstance, T response)
	{
		T hookResponse = response;
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			hookResponse = execHook.onRunSuccess(commandInstance, hookResponse);
		}
		return hookResponse;
	}

	@Override
	public <T> void onStart(HystrixCommand<T> commandInstance)
	{
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			execHook.onStart(commandInstance);
		}
	}

	@Override
	public <T> void onThreadComplete(HystrixCommand<T> commandInstance)
	{
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			execHook.onThreadComplete(commandInstance);
		}
	}

	@Override
	public <T> void onThreadStart(HystrixCommand<T> commandInstance)
	{
		for (HystrixCommandExecutionHook execHook : chainReference.get())
		{
			execHook.onThreadStart(commandInstance);
		}
	}

	public static class UnitTest
	{
		/**
		 * These are static, so counts persist across test methods. Only testMultipleHooksInChain
		 * calls onRunStart or onThreadComplete, so its expected totals hold whatever order the
		 * tests run in.
		 */
		private static Integer runStartCount = new Integer(0);
		private static Integer onThreadCompleteCount = new Integer(0);
		/**
		 * Overrides only onRunStart and onRunError; every other callback falls back to the base
		 * HystrixCommandExecutionHook.
		 */
		static class TestExecHook1 extends HystrixCommandExecutionHook
		{
			@Override
			public <T> void onRunStart(HystrixCommand<T> commandInstance)
			{
				runStartCount++;
			}

			@Override
			public <T> Exception onRunError(HystrixCommand<T> commandInstance, Exception e)
			{
				return new IllegalArgumentException(e);
			}
		}

		/**
		 * Like TestExecHook1, but it also counts onThreadComplete and wraps run errors in
		 * IllegalStateException, which makes its position in the chain visible in the result.
		 */
		static class TestExecHook2 extends HystrixCommandExecutionHook
		{
			@Override
			public <T> void onRunStart(HystrixCommand<T> commandInstance)
			{
				runStartCount++;
			}

			@Override
			public <T> void onThreadComplete(HystrixCommand<T> commandInstance)
			{
				onThreadCompleteCount++;
			}

			@Override
			public <T> Exception onRunError(HystrixCommand<T> commandInstance, Exception e)
			{
				return new IllegalStateException(e);
			}
		}

		@Test
		public void testEmptyChain() throws Exception
		{
			NFHystrixCommandExecutionHookChain chain = new NFHystrixCommandExecutionHookChain();
			Assert.assertEquals(0, chain.chainReference.get().size());
		}

		@Test
		public void testSingleElementChain() throws Exception
		{
			NFHystrixCommandExecutionHookChain chain = new NFHystrixCommandExecutionHookChain(new TestExecHook1());
			Assert.assertEquals(1, chain.chainReference.get().size());
			Assert.assertEquals(TestExecHook1.class, chain.chainReference.get().get(0).getClass());
			// Adding null is a no-op, so the chain keeps its single hook.
			chain.addCommandExecutionHook(null);
			Assert.assertEquals(1, chain.chainReference.get().size());
			Assert.assertEquals(TestExecHook1.class, chain.chainReference.get().get(0).getClass());
		}

		@Test
		public void testMultipleHooksInChain() throws Exception
		{
			NFHystrixCommandExecutionHookChain chain = new NFHystrixCommandExecutionHookChain(new TestExecHook1());
			chain.addCommandExecutionHook(new TestExecHook2());
			Assert.assertEquals(2, chain.chainReference.get().size());
			Assert.assertEquals(TestExecHook1.class, chain.chainReference.get().get(0).getClass());
			Assert.assertEquals(TestExecHook2.class, chain.chainReference.get().get(1).getClass());

			// Null commands work here because the test hooks never read the command argument.
			chain.onRunStart(null);
			chain.onThreadComplete(null);
			chain.onRunStart(null);

			// we expect the run handlers to be processed 2x.  once for each handler on the chain
			Assert.assertEquals(4, runStartCount.intValue());
			// we expect TestExecHook2 to be the only one that handles onThreadComplete
			Assert.assertEquals(1, onThreadCompleteCount.intValue());
		}

		@Test
		public void testOverrideResponseError() throws Exception
		{
			NFHystrixCommandExecutionHookChain chain = new NFHystrixCommandExecutionHookChain();
			chain.addCommandExecutionHook(new TestExecHook1());
			chain.addCommandExecutionHook(new TestExecHook2());

			NullPointerException npe = new NullPointerException();
			Exception retEx = chain.onRunError(null, npe);
			Assert.assertEquals(IllegalStateException.class, retEx.getClass());
			Assert.assertEquals(IllegalArgumentException.class, retEx.getCause().getClass());
			Assert.assertEquals(NullPointerException.class, retEx.getCause().getCause().getClass());
		}
	}
}
