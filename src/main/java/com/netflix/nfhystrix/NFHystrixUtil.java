/*
 * Reports whether the calling thread is running inside a Hystrix command. It asks
 * NFHystrixCommandExecutionHooks for the command key recorded for this thread and treats a null
 * key as being outside. The nested UnitTest calls NFHystrixPlugins.initialize() once and then
 * checks four cases: a thread-isolated command sees its own key inside run(), a command started
 * from inside another sees the inner key, a semaphore-isolated command sees no key, and the test
 * thread holds no key before or after execute().
 */
package com.netflix.nfhystrix;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.nfhystrix.plugins.NFHystrixCommandExecutionHooks;
import com.netflix.nfhystrix.plugins.NFHystrixPlugins;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class NFHystrixUtil {
  /**
   * Only whether a key is present is tested; which command it belongs to is ignored.
   */
  public static boolean isCurrentThreadInsideHystrix() {
    return getHystrixCommandKeyForCurrentThread() != null;
  }

  public static HystrixCommandKey getHystrixCommandKeyForCurrentThread() {
    return NFHystrixCommandExecutionHooks.getCurrentThreadExecutingCommand();
  }

  public static class UnitTest {
    @BeforeClass
    public static void initialize() {
      // @BeforeClass runs this once for the whole class, before any test method, so every command
      // in these tests executes after plugin setup.
      NFHystrixPlugins.initialize();
    }

    @Test
    public void testNotInThread() {
      Assert.assertFalse(NFHystrixUtil.isCurrentThreadInsideHystrix());
    }

    @Test
    public void testInsideHystrixThread() {
      Assert.assertNull(getHystrixCommandKeyForCurrentThread());
      HystrixCommand<Boolean> command = new HystrixCommand<Boolean>(HystrixCommand.Setter
          .withGroupKey(HystrixCommandGroupKey.Factory.asKey("TestUtil"))
          .andCommandKey(HystrixCommandKey.Factory.asKey("CommandName"))) {
        @Override
        protected Boolean run() {
          // run() executes on a Hystrix thread here, and the test expects the key found there to
          // be the one set in the Setter.
          Assert.assertEquals("CommandName", NFHystrixUtil.getHystrixCommandKeyForCurrentThread().name());
          return isCurrentThreadInsideHystrix();
        }
      };
      Assert.assertTrue(command.execute());
      // Nothing is left recorded on the caller's thread once execute() returns.
      Assert.assertNull(getHystrixCommandKeyForCurrentThread());
    }

    @Test
    public void testInsideNestedHystrixThread() {
      HystrixCommand<Boolean> command = new HystrixCommand<Boolean>(HystrixCommand.Setter
          .withGroupKey(HystrixCommandGroupKey.Factory.asKey("TestUtil"))
          .andCommandKey(HystrixCommandKey.Factory.asKey("OuterCommand"))) {
        @Override
        protected Boolean run() {
          Assert.assertEquals("OuterCommand", NFHystrixUtil.getHystrixCommandKeyForCurrentThread().name());
          if (! isCurrentThreadInsideHystrix()) {
            throw new RuntimeException("BEFORE expected it to run inside a thread");
          }
          HystrixCommand<Boolean> command2 = new HystrixCommand<Boolean>(HystrixCommand.Setter
              .withGroupKey(HystrixCommandGroupKey.Factory.asKey("TestUtil"))
              .andCommandKey(HystrixCommandKey.Factory.asKey("InnerCommand"))) {
            @Override
            protected Boolean run() {
              Assert.assertEquals("InnerCommand", NFHystrixUtil.getHystrixCommandKeyForCurrentThread().name());
              return isCurrentThreadInsideHystrix();
            }
          };
          // Checked again after the inner command is built but before it runs, which shows that
          // constructing a command does not disturb the outer command's record.
          if (! isCurrentThreadInsideHystrix()) {
            throw new RuntimeException("AFTER expected it to run inside a thread");
          }
          return command2.execute();
        }
      };
      Assert.assertTrue(command.execute());
      Assert.assertNull(getHystrixCommandKeyForCurrentThread());
    }

    @Test
    public void testInsideHystrixSemaphore() {
      // No command key is set, and SEMAPHORE isolation runs run() on the calling thread, where the
      // test expects no key, so the command returns false.
      HystrixCommand<Boolean> command = new HystrixCommand<Boolean>(HystrixCommand.Setter
          .withGroupKey(HystrixCommandGroupKey.Factory.asKey("TestUtil"))
          .andCommandPropertiesDefaults(HystrixCommandProperties.Setter()
              .withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE))) {
        @Override
        protected Boolean run() {
          Assert.assertNull(getHystrixCommandKeyForCurrentThread());
          return isCurrentThreadInsideHystrix();
        }
      };
      Assert.assertFalse(command.execute());
      Assert.assertNull(getHystrixCommandKeyForCurrentThread());
    }
  } // UnitTest
};
