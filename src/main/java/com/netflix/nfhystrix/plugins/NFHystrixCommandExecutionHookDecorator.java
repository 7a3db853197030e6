/*
 * Forwards every Hystrix execution-hook callback to whichever hook decoratedReference currently
 * holds, so the real hook can be replaced while commands run. The shared instance starts out
 * forwarding to NFHystrixCommandExecutionHooks.getInstance(). Its constructor then calls
 * checkForOverride, which installs a new instance of the class named by the property, if that
 * class loads. checkForOverride can be called again later to reread the property, and override
 * installs a given hook directly; on both paths null leaves the current target in place. Each
 * callback reads the reference at call time, so a swap affects only later calls.
 */
package com.netflix.nfhystrix.plugins;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows for modifying the NFHystrixCommandExecutionHooks dynamically via a property:
 *      nf.hystrix.plugin.HystrixCommandExecutionHook.impl
 * in order for this to work, the new implementation MUST have a public constructor that takes no arguments
 */
public class NFHystrixCommandExecutionHookDecorator extends HystrixCommandExecutionHook
{
	private static final Logger Logger = LoggerFactory.getLogger(NFHystrixCommandExecutionHookDecorator.class);

	private final AtomicReference<HystrixCommandExecutionHook> decoratedReference;

	/**
	 * Defaults to null, which getExecutionHookViaProperty treats as no override; an empty string
	 * is not null and goes on to a failed class load.
	 */
	public static final DynamicStringProperty HystrixCommandExecutionHookImpl =
			DynamicPropertyFactory.getInstance().getStringProperty("nf.hystrix.plugin.HystrixCommandExecutionHook.impl",
					null);

	/**
	 * Must stay below Logger and HystrixCommandExecutionHookImpl, because its constructor reaches
	 * both through checkForOverride and static fields declared later would still be null.
	 */
	private static final NFHystrixCommandExecutionHookDecorator Instance = new NFHystrixCommandExecutionHookDecorator();

	public static NFHystrixCommandExecutionHookDecorator getInstance()
	{
		return Instance;
	}

	private NFHystrixCommandExecutionHookDecorator()
	{
		// The default target is set before checkForOverride, so the reference is never null, even
		// when no override is configured or loading fails.
		decoratedReference = new AtomicReference<HystrixCommandExecutionHook>(NFHystrixCommandExecutionHooks.getInstance());
		checkForOverride();
	}

	/**
	 * This checks the fast property {@link #HystrixCommandExecutionHookImpl} for a valid replacement
	 */
	public void checkForOverride()
	{
		// Returns null for an unset or unloadable property; the current target, whether the
		// default or an earlier override, then stays.
		HystrixCommandExecutionHook overrideHook = getExecutionHookViaProperty();
		if (overrideHook != null)
		{
			Logger.info("Flipping cmd execution hook reference to use override injected via fast property: " +
					HystrixCommandExecutionHookImpl.getName() + " = " + HystrixCommandExecutionHookImpl.get());
			override(overrideHook);
		}
	}

	/**
	 *
	 * @param executionHookOverride  Manually specify a {@link HystrixCommandExecutionHook} decorator impl to switch to.
	 *                               A null value will be ignored, nothing will happen.
	 */
	public void override(HystrixCommandExecutionHook executionHookOverride)
	{
		if (executionHookOverride != null)
		{
			Logger.info("Overriding HystrixCommandExecutionHook with: " + executionHookOverride.getClass().getSimpleName());
			// A plain set: with concurrent callers the last write wins, and callbacks that already
			// read the old target finish with it.
			decoratedReference.set(executionHookOverride);
		}
	}

	/**
	 * @return If the value for the {@link #HystrixCommandExecutionHookImpl} fast property
	 *          is valid and the class is loadable with a no-arg public constructor,
	 *          a new instance of the class; otherwise null
	 */
	private HystrixCommandExecutionHook getExecutionHookViaProperty()
	{
		String implClassName = HystrixCommandExecutionHookImpl.get();
		Logger.info("Looking for " + HystrixCommandExecutionHookImpl.getName() + " = " + implClassName);
		if (implClassName == null)
		{
			return null;
		}

		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends HystrixCommandExecutionHook> clazz =
					(Class<? extends HystrixCommandExecutionHook>) Class.forName(implClassName);
			// newInstance needs an accessible no-arg constructor; a missing class, an abstract
			// class or a missing constructor each throw an Exception that ends in the catch below.
			return clazz.newInstance();
		}
		catch (Exception e)
		{
			Logger.error("Could not load class for: " + HystrixCommandExecutionHookImpl.getName() + " = " + implClassName);
			return null;
		}
	}
	@Override
	public <T> T onComplete(HystrixCommand<T> commandInstance, T response)
	{
		// Reads the reference on every call rather than keeping it, which is what lets override
		// take effect without reinstalling this hook.
		return decoratedReference.get().onComplete(commandInstance, response);
	}

	@Override
	public <T> Exception onError(HystrixCommand<T> commandInstance, HystrixRuntimeException.FailureType failureType, Exception e)
	{
		return decoratedReference.get().onError(commandInstance, failureType, e);
	}

	@Override
	public <T> Exception onFallbackError(HystrixCommand<T> commandInstance, Exception e)
	{
		return decoratedReference.get().onFallbackError(commandInstance, e);
	}

	@Override
	public <T> void onFallbackStart(HystrixCommand<T> commandInstance)
	{
		decoratedReference.get().onFallbackStart(commandInstance);
	}

	@Override
	public <T> T onFallbackSuccess(HystrixCommand<T> commandInstance, T fallbackResponse)
	{
		return decoratedReference.get().onFallbackSuccess(commandInstance, fallbackResponse);
	}

	@Override
	public <T> Exception onRunError(HystrixCommand<T> commandInstance, Exception e)
	{
		return decoratedReference.get().onRunError(commandInstance, e);
	}

	@Override
	public <T> void onRunStart(HystrixCommand<T> commandInstance)
	{
		decoratedReference.get().onRunStart(commandInstance);
	}

	@Override
	public <T> T onRunSuccess(HystrixCommand<T> commandInstance, T response)
	{
		return decoratedReference.get().onRunSuccess(commandInstance, response);
	}

	@Override
	public <T> void onStart(HystrixCommand<T> commandInstance)
	{
		decoratedReference.get().onStart(commandInstance);
	}

	@Override
	public <T> void onThreadComplete(HystrixCommand<T> commandInstance)
	{
		decoratedReference.get().onThreadComplete(commandInstance);
	}

	@Override
	public <T> void onThreadStart(HystrixCommand<T> commandInstance)
	{
		decoratedReference.get().onThreadStart(commandInstance);
	}

	public static class UnitTest
	{
		static class TestExecHook extends HystrixCommandExecutionHook
		{
		}

		@Test
		public void testNoOverride() throws Exception
		{
			// The private constructor is reachable from this nested class, so each test builds its
			// own instance and its overrides do not touch the shared singleton.
			NFHystrixCommandExecutionHookDecorator cmdHook = new NFHystrixCommandExecutionHookDecorator();
			HystrixCommandExecutionHook innerHook = cmdHook.decoratedReference.get();
			// Assumes the override property is unset when the instance is built.
			Assert.assertEquals(NFHystrixCommandExecutionHooks.class, innerHook.getClass());
		}

		@Test
		public void testSimpleOverride() throws Exception
		{
			NFHystrixCommandExecutionHookDecorator cmdHook = new NFHystrixCommandExecutionHookDecorator();

			// check defaults
			Assert.assertEquals(NFHystrixCommandExecutionHooks.class,
					cmdHook.decoratedReference.get().getClass());

			// null shouldn't flip
			cmdHook.override(null);
			Assert.assertEquals(NFHystrixCommandExecutionHooks.class,
					cmdHook.decoratedReference.get().getClass());

			// flip the override
			cmdHook.override(new TestExecHook());
			Assert.assertEquals(TestExecHook.class,
					cmdHook.decoratedReference.get().getClass());
		}


		@Test
		public void testFastPropertyBasedOverride() throws Exception
		{
			try
			{
				NFHystrixCommandExecutionHookDecorator cmdHook = new NFHystrixCommandExecutionHookDecorator();

				// check defaults
				ConfigurationManager.getConfigInstance().setProperty("nf.hystrix.plugin.HystrixCommandExecutionHook.impl", "");
				// The empty value is not null, so it reaches Class.forName, fails, and leaves the
				// default target.
				cmdHook.checkForOverride();
				Assert.assertEquals(NFHystrixCommandExecutionHooks.class,
						cmdHook.decoratedReference.get().getClass());

				// bad name
				ConfigurationManager.getConfigInstance().setProperty("nf.hystrix.plugin.HystrixCommandExecutionHook.impl",
						"com.netlfix.hystrix.somebadclass");
				// A class name that cannot be found takes the same failure path and changes
				// nothing.
				cmdHook.checkForOverride();
				Assert.assertEquals(NFHystrixCommandExecutionHooks.class,
						cmdHook.decoratedReference.get().getClass());

				// actual override
				System.out.println(TestExecHook.class.getCanonicalName());
				System.out.println(TestExecHook.class.getName());
				System.out.println(TestExecHook.class.getSimpleName());
				// getName gives the binary name of the nested class, with a dollar sign before
				// TestExecHook. That is the form Class.forName can load; the canonical name
				// printed above would not load.
				ConfigurationManager.getConfigInstance().setProperty("nf.hystrix.plugin.HystrixCommandExecutionHook.impl",
						TestExecHook.class.getName());
				cmdHook.checkForOverride();
				Assert.assertEquals(TestExecHook.class,
						cmdHook.decoratedReference.get().getClass());

			}
			finally
			{
				//Reset property to default
				ConfigurationManager.getConfigInstance().setProperty("nf.hystrix.plugin.HystrixCommandExecutionHook.impl", "");
			}
		}
	}


}
