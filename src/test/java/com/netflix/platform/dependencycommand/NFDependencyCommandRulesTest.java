/*
 * Exercises NFDependencyCommand's timeout, circuit breaker, semaphore limit and thread-pool limit.
 * Each limit is set through properties named after the command or pool key before the first
 * command with that key is built. Commands from command count their runs in a shared
 * AtomicInteger, can sleep and fail, and fall back to "fallback", so the run count shows whether
 * run() was reached. Each test uses its own key, and after each test every property is cleared.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.config.ConfigurationManager;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;
import com.netflix.platform.dependencycommand.exception.NFDependencyRuntimeException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The circuit-breaker rules behind NFDependencyCommand, configured through nf.dependency.circuit.*.
 */
public class NFDependencyCommandRulesTest {

    /**
     * The owner shared by every command in this class.
     */
    private static final NFDependencyOwner OWNER = new NFDependencyOwner() {
        public String name() {
            return "RULES_TEST";
        }
    };

    @After
    public void cleanup() {
        // clear removes every property of the shared configuration instance, not only the ones set
        // here.
        ConfigurationManager.getConfigInstance().clear();
    }

    /**
     * run() counts first, then sleeps sleepMillis, then throws or returns "ok", so a rejected or
     * short-circuited command leaves the count unchanged.
     */
    private static NFDependencyCommand<String> command(String key, final AtomicInteger runs, final boolean fail, final long sleepMillis) {
        return new NFDependencyCommand<String>(OWNER, NFDependencyKey.getKey(key)) {
            @Override
            protected String run() throws NFDependencyException {
                runs.incrementAndGet();
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    // An interrupt is turned into a failure of the run.
                    throw new RuntimeException(e);
                }
                if (fail) {
                    throw new RuntimeException("forced failure");
                }
                return "ok";
            }

            @Override
            protected String getFallback() {
                return "fallback";
            }
        };
    }

    @Test
    public void timedOutRunWithoutFallbackThrowsDependencyException() {
        // A 50 ms timeout for this key, set before the command is built.
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.circuit.RULES_TIMEOUT.executionTimeoutInMilliseconds", 50);
        // This command does not override getFallback, so the timeout cannot be answered with a
        // fallback.
        NFDependencyCommand<String> command = new NFDependencyCommand<String>(OWNER, NFDependencyKey.getKey("RULES_TIMEOUT")) {
            @Override
            protected String run() throws NFDependencyException {
                try {
                    // The 5 second sleep far exceeds the timeout; if interrupted it stops early
                    // and returns "late".
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // interrupted on timeout
                }
                return "late";
            }
        };
        long start = System.currentTimeMillis();
        try {
            command.execute();
            Assert.fail("expected a timeout");
        } catch (NFDependencyRuntimeException e) {
            // With no fallback, the timeout surfaces as DEPENDENCY_EXCEPTION.
            Assert.assertEquals(NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION, e.getFailureType());
        }
        // Returning well under 2 seconds, against a 5 second run, shows execute gave up at the
        // timeout instead of waiting for run.
        Assert.assertTrue(System.currentTimeMillis() - start < 2000);
        Assert.assertTrue(command.isResponseTimedOut());
        Assert.assertTrue(command.getExecutionEvents().contains(NFDependencyCommandEventType.TIMEOUT));
    }

    @Test
    public void circuitOpensOnErrorsThenClosesAfterASuccessfulTrial() throws Exception {
        // With a threshold of 3 requests in the window and a 200 ms sleep window, three failures
        // are enough to judge the error rate.
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.circuit.RULES_BREAKER.statisticalWindowVolumeThreshold", 3);
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.circuit.RULES_BREAKER.sleepWindow", 200);
        AtomicInteger runs = new AtomicInteger();
        // Each failing run throws and is answered with the fallback.
        for (int i = 0; i < 3; i++) {
            NFDependencyCommand<String> failing = command("RULES_BREAKER", runs, true, 0);
            Assert.assertEquals("fallback", failing.execute());
            Assert.assertTrue(failing.isFailedExecution());
        }

        // 3 requests, 100% errors: open, so run() is not called
        NFDependencyCommand<String> shortCircuited = command("RULES_BREAKER", runs, false, 0);
        Assert.assertEquals("fallback", shortCircuited.execute());
        Assert.assertTrue(shortCircuited.isResponseShortCircuited());
        Assert.assertTrue(shortCircuited.isCircuitBreakerOpen());
        // Still 3 runs: the short-circuited command never reached run().
        Assert.assertEquals(3, runs.get());

        // after the sleep window one trial goes through; its success closes the circuit
        Thread.sleep(300);
        // The 300 ms pause exceeds the 200 ms sleep window, so this command goes through as the
        // trial.
        NFDependencyCommand<String> trial = command("RULES_BREAKER", runs, false, 0);
        Assert.assertEquals("ok", trial.execute());
        Assert.assertFalse(trial.isCircuitBreakerOpen());
        Assert.assertEquals("ok", command("RULES_BREAKER", runs, false, 0).execute());
        // 5 runs = 3 failures + the trial + one more after the circuit closed.
        Assert.assertEquals(5, runs.get());
    }

    @Test
    public void semaphoreIsolationRejectsBeyondItsPermits() throws Exception {
        // A single permit, with runs on the calling thread.
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.circuit.RULES_SEMAPHORE.executionSemaphorePermitCount", 1);
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.circuit.RULES_SEMAPHORE.runInSeparateThread", false);
        final AtomicInteger runs = new AtomicInteger();
        Thread holder = new Thread(new Runnable() {
            public void run() {
                command("RULES_SEMAPHORE", runs, false, 500).execute();
            }
        });
        holder.start();
        // Waits until the holder's run has started, so it holds the only permit for about 500 ms.
        while (runs.get() == 0) {
            Thread.sleep(5);
        }
        NFDependencyCommand<String> rejected = command("RULES_SEMAPHORE", runs, false, 0);
        Assert.assertEquals("fallback", rejected.execute());
        Assert.assertTrue(rejected.isResponseRejected());
        // Under semaphore isolation the command ran on the caller's thread, not in a pool.
        Assert.assertFalse(rejected.actualCommand.isExecutedInThread());
        // After join the count is still 1: the rejected command never ran.
        holder.join();
        Assert.assertEquals(1, runs.get());
    }

    @Test
    public void threadPoolSizedByItsPropertyRejectsWhenFull() throws Exception {
        // One core thread for this pool, set before the pool is first used.
        ConfigurationManager.getConfigInstance().setProperty("nf.dependency.threadPool.RULES_POOL.coreSize", 1);
        final NFDependencyThreadPoolKey pool = new NFDependencyThreadPoolKey() {
            public String name() {
                return "RULES_POOL";
            }
        };
        final AtomicInteger runs = new AtomicInteger();
        NFDependencyCommand<String> slow = new NFDependencyCommand<String>(OWNER, NFDependencyKey.getKey("RULES_POOLED"), pool) {
            @Override
            protected String run() throws NFDependencyException {
                runs.incrementAndGet();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "slow";
            }
        };
        // queue submits without waiting; the first command occupies the single thread for about
        // 300 ms.
        java.util.concurrent.Future<String> first = slow.queue();
        NFDependencyCommand<String> second = new NFDependencyCommand<String>(OWNER, NFDependencyKey.getKey("RULES_POOLED"), pool) {
            @Override
            protected String run() throws NFDependencyException {
                runs.incrementAndGet();
                return "second";
            }

            @Override
            protected String getFallback() {
                return "rejected";
            }
        };
        // Submitted while the only thread is busy, the second is rejected and answered with its
        // fallback.
        Assert.assertEquals("rejected", second.execute());
        Assert.assertTrue(second.isResponseRejected());
        Assert.assertEquals("slow", first.get());
        // A count of 1 shows that the second run() was never called.
        Assert.assertEquals(1, runs.get());
    }
}
