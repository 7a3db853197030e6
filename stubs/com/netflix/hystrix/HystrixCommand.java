/*
 * Stand-in for the outside circuit-breaker library's command: runs run() isolated on a thread pool
 * of its thread-pool key (with a timeout) or on the caller's thread behind a semaphore, guarded by
 * the circuit breaker of its command key; on failure, timeout, short-circuit or rejection it gives
 * getFallback() or throws a HystrixRuntimeException. Results are shared through the request cache
 * and commands are recorded in the request log. Plugins (hook, properties, concurrency) come from
 * HystrixPlugins.
 */
package com.netflix.hystrix;

import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.exception.HystrixRuntimeException.FailureType;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.util.ExceptionThreadingUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.ReplaySubject;

public abstract class HystrixCommand<R> implements HystrixExecutable<R> {

    private static final ConcurrentHashMap<String, HystrixCommandProperties> PROPERTIES = new ConcurrentHashMap<String, HystrixCommandProperties>();
    private static final ConcurrentHashMap<String, Semaphore> EXECUTION_SEMAPHORES = new ConcurrentHashMap<String, Semaphore>();
    private static final ConcurrentHashMap<String, Semaphore> FALLBACK_SEMAPHORES = new ConcurrentHashMap<String, Semaphore>();
    private static final ConcurrentHashMap<String, Pool> POOLS = new ConcurrentHashMap<String, Pool>();
    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(2, daemonThreads("hystrix-timer"));
    static {
        TIMER.setRemoveOnCancelPolicy(true);
    }

    private final HystrixCommandGroupKey commandGroup;
    private final HystrixCommandKey commandKey;
    private final HystrixThreadPoolKey threadPoolKey;
    private final HystrixCommandProperties properties;
    private final HystrixCommandMetrics metrics;
    private final HystrixCircuitBreaker circuitBreaker;
    private final HystrixCommandExecutionHook hook;
    private final HystrixConcurrencyStrategy concurrency;

    private final List<HystrixEventType> events = new CopyOnWriteArrayList<HystrixEventType>();
    private final AtomicBoolean started = new AtomicBoolean();
    /** Set by whichever of run, failure, timeout or rejection decides the outcome first. */
    private final AtomicBoolean decided = new AtomicBoolean();
    private final AtomicBoolean finished = new AtomicBoolean();
    private final CompletableFuture<R> result = new CompletableFuture<R>();
    private volatile boolean executedInThread;
    private volatile int executionTime = -1;
    private volatile long startTime;
    private volatile HystrixRequestLog requestLog;
    private volatile Runnable onFinish;

    protected HystrixCommand(HystrixCommandGroupKey group) {
        this(Setter.withGroupKey(group));
    }

    protected HystrixCommand(Setter setter) {
        this.commandGroup = setter.groupKey;
        this.commandKey = setter.commandKey != null ? setter.commandKey : HystrixCommandKey.Factory.asKey(defaultName(getClass()));
        HystrixPlugins plugins = HystrixPlugins.getInstance();
        HystrixCommandProperties props = PROPERTIES.get(commandKey.name());
        if (props == null) {
            props = plugins.getPropertiesStrategy().getCommandProperties(commandKey, setter.commandProperties);
            HystrixCommandProperties existing = PROPERTIES.putIfAbsent(commandKey.name(), props);
            if (existing != null) {
                props = existing;
            }
        }
        this.properties = props;
        String poolOverride = properties.executionIsolationThreadPoolKeyOverride().get();
        if (poolOverride != null) {
            this.threadPoolKey = HystrixThreadPoolKey.Factory.asKey(poolOverride);
        } else if (setter.threadPoolKey != null) {
            this.threadPoolKey = setter.threadPoolKey;
        } else {
            this.threadPoolKey = HystrixThreadPoolKey.Factory.asKey(commandGroup.name());
        }
        this.metrics = HystrixCommandMetrics.getInstance(commandKey, commandGroup, properties);
        this.circuitBreaker = HystrixCircuitBreaker.Factory.getInstance(commandKey, properties, metrics);
        this.hook = plugins.getCommandExecutionHook();
        this.concurrency = plugins.getConcurrencyStrategy();
    }

    private static String defaultName(Class<?> cls) {
        String name = cls.getSimpleName();
        if (name.equals("")) {
            name = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    protected abstract R run() throws Exception;

    protected R getFallback() {
        throw new UnsupportedOperationException("No fallback available.");
    }

    protected String getCacheKey() {
        return null;
    }

    public HystrixCommandGroupKey getCommandGroup() {
        return commandGroup;
    }

    public HystrixCommandKey getCommandKey() {
        return commandKey;
    }

    public HystrixThreadPoolKey getThreadPoolKey() {
        return threadPoolKey;
    }

    public HystrixCommandProperties getProperties() {
        return properties;
    }

    public R execute() {
        try {
            return queue().get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new HystrixRuntimeException(FailureType.COMMAND_EXCEPTION, getClass(), commandKey.name() + " failed.", cause, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HystrixRuntimeException(FailureType.COMMAND_EXCEPTION, getClass(), commandKey.name() + " interrupted.", e, null);
        }
    }

    public void fireAndForget() {
        queue();
    }

    public Observable<R> observe() {
        final ReplaySubject<R> subject = ReplaySubject.create();
        queue();
        result.whenComplete((value, error) -> {
            if (error != null) {
                subject.onError(error);
            } else {
                subject.onNext(value);
                subject.onCompleted();
            }
        });
        return subject;
    }

    public Future<R> queue() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("This instance can only be executed once. Please instantiate a new instance.");
        }
        startTime = System.currentTimeMillis();
        if (properties.requestLogEnabled().get()) {
            requestLog = HystrixRequestLog.getCurrentRequest(concurrency);
        }
        hook.onStart(this);

        String cacheKey = properties.requestCacheEnabled().get() ? getCacheKey() : null;
        if (cacheKey != null) {
            final HystrixCommand<R> cached = HystrixRequestCache.getInstance(commandKey, concurrency).putIfAbsent(cacheKey, this);
            if (cached != null) {
                decided.set(true);
                cached.result.whenComplete((value, error) -> {
                    events.addAll(cached.events);
                    events.add(HystrixEventType.RESPONSE_FROM_CACHE);
                    executionTime = cached.executionTime;
                    finish(value, error);
                });
                return result;
            }
        }

        if (!circuitBreaker.allowRequest()) {
            if (decide(HystrixEventType.SHORT_CIRCUITED)) {
                fallbackOrThrow(FailureType.SHORTCIRCUIT, "short-circuited", null);
            }
            return result;
        }

        if (properties.executionIsolationStrategy().get() == HystrixCommandProperties.ExecutionIsolationStrategy.THREAD) {
            executeInThread();
        } else {
            Semaphore semaphore = semaphore(EXECUTION_SEMAPHORES, properties.executionIsolationSemaphoreMaxConcurrentRequests().get());
            if (!semaphore.tryAcquire()) {
                if (decide(HystrixEventType.SEMAPHORE_REJECTED)) {
                    fallbackOrThrow(FailureType.REJECTED_SEMAPHORE_EXECUTION, "could not acquire a semaphore for execution", null);
                }
                return result;
            }
            try {
                executeRun();
            } finally {
                semaphore.release();
            }
        }
        return result;
    }

    private void executeInThread() {
        final Pool pool = pool();
        if (!pool.tryAcquire()) {
            if (decide(HystrixEventType.THREAD_POOL_REJECTED)) {
                fallbackOrThrow(FailureType.REJECTED_THREAD_EXECUTION, "could not be queued for execution",
                        new RejectedExecutionException("Thread pool " + threadPoolKey.name() + " is full"));
            }
            return;
        }
        onFinish = pool::release;
        final StackTraceElement[] callerStack = Thread.currentThread().getStackTrace();
        final Callable<Void> task = concurrency.wrapCallable(new Callable<Void>() {
            public Void call() {
                if (decided.get()) {
                    return null;
                }
                executedInThread = true;
                ExceptionThreadingUtility.assignCallingThread(callerStack);
                hook.onThreadStart(HystrixCommand.this);
                try {
                    executeRun();
                } finally {
                    hook.onThreadComplete(HystrixCommand.this);
                    ExceptionThreadingUtility.assignCallingThread(null);
                }
                return null;
            }
        });
        final Future<?> running;
        try {
            running = pool.executor.submit(task);
        } catch (RejectedExecutionException e) {
            pool.release();
            onFinish = null;
            if (decide(HystrixEventType.THREAD_POOL_REJECTED)) {
                fallbackOrThrow(FailureType.REJECTED_THREAD_EXECUTION, "could not be queued for execution", e);
            }
            return;
        }
        final Callable<Void> onTimeout = concurrency.wrapCallable(new Callable<Void>() {
            public Void call() {
                if (decide(HystrixEventType.TIMEOUT)) {
                    running.cancel(properties.executionIsolationThreadInterruptOnTimeout().get());
                    fallbackOrThrow(FailureType.TIMEOUT, "timed-out", new TimeoutException());
                }
                return null;
            }
        });
        final ScheduledFuture<?> timer = TIMER.schedule(onTimeout, properties.executionIsolationThreadTimeoutInMilliseconds().get(), TimeUnit.MILLISECONDS);
        result.whenComplete((value, error) -> timer.cancel(false));
    }

    /** Runs run() on the current thread and settles the outcome unless a timeout came first. */
    private void executeRun() {
        long runStart = System.currentTimeMillis();
        R response;
        try {
            hook.onRunStart(this);
            response = run();
        } catch (Throwable t) {
            Exception e = t instanceof Exception ? (Exception) t : new RuntimeException(t);
            executionTime = (int) (System.currentTimeMillis() - runStart);
            if (decide(HystrixEventType.FAILURE)) {
                fallbackOrThrow(FailureType.COMMAND_EXCEPTION, "failed", hook.onRunError(this, e));
            }
            return;
        }
        executionTime = (int) (System.currentTimeMillis() - runStart);
        if (decide(HystrixEventType.SUCCESS)) {
            circuitBreaker.markSuccess();
            try {
                finish(hook.onComplete(this, hook.onRunSuccess(this, response)), null);
            } catch (RuntimeException e) {
                finish(null, e);
            }
        }
    }

    /** Records the first outcome; false if another one was already recorded. */
    private boolean decide(HystrixEventType event) {
        if (!decided.compareAndSet(false, true)) {
            return false;
        }
        events.add(event);
        metrics.markEvent(event);
        return true;
    }

    private void fallbackOrThrow(FailureType failureType, String message, Exception cause) {
        Semaphore semaphore = semaphore(FALLBACK_SEMAPHORES, properties.fallbackIsolationSemaphoreMaxConcurrentRequests().get());
        if (!semaphore.tryAcquire()) {
            events.add(HystrixEventType.FALLBACK_REJECTION);
            metrics.markEvent(HystrixEventType.FALLBACK_REJECTION);
            fail(failureType, message + " and fallback execution rejected.", cause, null);
            return;
        }
        R fallback;
        try {
            hook.onFallbackStart(this);
            fallback = getFallback();
        } catch (UnsupportedOperationException e) {
            fail(failureType, message + " and no fallback available.", cause, e);
            return;
        } catch (Exception e) {
            Exception fallbackError = hook.onFallbackError(this, e);
            events.add(HystrixEventType.FALLBACK_FAILURE);
            metrics.markEvent(HystrixEventType.FALLBACK_FAILURE);
            fail(failureType, message + " and fallback failed.", cause, fallbackError);
            return;
        } finally {
            semaphore.release();
        }
        events.add(HystrixEventType.FALLBACK_SUCCESS);
        metrics.markEvent(HystrixEventType.FALLBACK_SUCCESS);
        finish(hook.onComplete(this, hook.onFallbackSuccess(this, fallback)), null);
    }

    private void fail(FailureType failureType, String message, Exception cause, Throwable fallbackError) {
        metrics.markEvent(HystrixEventType.EXCEPTION_THROWN);
        HystrixRuntimeException e = new HystrixRuntimeException(failureType, getClass(), commandKey.name() + " " + message, cause, fallbackError);
        finish(null, hook.onError(this, failureType, e));
    }

    private void finish(R value, Throwable error) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        Runnable release = onFinish;
        if (release != null) {
            release.run();
        }
        HystrixRequestLog log = requestLog;
        if (log != null) {
            log.addExecutedCommand(this);
        }
        if (error != null) {
            result.completeExceptionally(error);
        } else {
            result.complete(value);
        }
    }

    /**
     * The permit count is read only when a command key's semaphore is first made, so later changes
     * to the max-concurrent-requests properties have no effect in this stub. Hystrix's own
     * semaphores read that property on each acquire, so a change applies while the program runs.
     */
    private Semaphore semaphore(ConcurrentHashMap<String, Semaphore> semaphores, int permits) {
        Semaphore semaphore = semaphores.get(commandKey.name());
        if (semaphore == null) {
            semaphore = new Semaphore(permits);
            Semaphore existing = semaphores.putIfAbsent(commandKey.name(), semaphore);
            if (existing != null) {
                semaphore = existing;
            }
        }
        return semaphore;
    }

    private Pool pool() {
        Pool pool = POOLS.get(threadPoolKey.name());
        if (pool == null) {
            pool = new Pool(threadPoolKey, HystrixPlugins.getInstance().getPropertiesStrategy()
                    .getThreadPoolProperties(threadPoolKey, HystrixThreadPoolProperties.Setter()));
            Pool existing = POOLS.putIfAbsent(threadPoolKey.name(), pool);
            if (existing != null) {
                pool.executor.shutdown();
                pool = existing;
            }
        }
        return pool;
    }

    public boolean isCircuitBreakerOpen() {
        return circuitBreaker.isOpen();
    }

    public boolean isExecutedInThread() {
        return executedInThread;
    }

    public boolean isFailedExecution() {
        return events.contains(HystrixEventType.FAILURE);
    }

    public boolean isResponseFromFallback() {
        return events.contains(HystrixEventType.FALLBACK_SUCCESS);
    }

    public boolean isResponseTimedOut() {
        return events.contains(HystrixEventType.TIMEOUT);
    }

    public boolean isResponseShortCircuited() {
        return events.contains(HystrixEventType.SHORT_CIRCUITED);
    }

    public boolean isResponseFromCache() {
        return events.contains(HystrixEventType.RESPONSE_FROM_CACHE);
    }

    public boolean isResponseRejected() {
        return events.contains(HystrixEventType.THREAD_POOL_REJECTED) || events.contains(HystrixEventType.SEMAPHORE_REJECTED);
    }

    public List<HystrixEventType> getExecutionEvents() {
        return new ArrayList<HystrixEventType>(events);
    }

    /** How long run() took, or -1 if it did not run. */
    public int getExecutionTimeInMilliseconds() {
        return executionTime;
    }

    private static ThreadFactory daemonThreads(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * The threads of one thread-pool key. At most coreSize commands run at once (plus up to
     * queueSizeRejectionThreshold waiting when a queue is set); the count is taken before
     * submitting and given back when the command finishes.
     */
    private static final class Pool {
        final ThreadPoolExecutor executor;
        final int limit;
        final AtomicInteger inUse = new AtomicInteger();

        Pool(HystrixThreadPoolKey key, HystrixThreadPoolProperties properties) {
            int core = properties.coreSize().get();
            int maxQueue = properties.maxQueueSize().get();
            ThreadFactory threads = daemonThreads("hystrix-" + key.name());
            if (maxQueue <= 0) {
                executor = new ThreadPoolExecutor(core, Integer.MAX_VALUE, properties.keepAliveTimeMinutes().get(), TimeUnit.MINUTES,
                        new SynchronousQueue<Runnable>(), threads);
                limit = core;
            } else {
                executor = new ThreadPoolExecutor(core, core, properties.keepAliveTimeMinutes().get(), TimeUnit.MINUTES,
                        new LinkedBlockingQueue<Runnable>(maxQueue), threads);
                // queueSizeRejectionThreshold is read once, when the pool is made, so changing it
                // later does not move this limit. In Hystrix that threshold is compared with the
                // queue size on each submit and can be changed at runtime, unlike maxQueueSize.
                limit = core + Math.min(maxQueue, properties.queueSizeRejectionThreshold().get());
            }
        }

        boolean tryAcquire() {
            if (inUse.incrementAndGet() > limit) {
                inUse.decrementAndGet();
                return false;
            }
            return true;
        }

        void release() {
            inUse.decrementAndGet();
        }
    }

    /** How a command is keyed and configured. */
    public static class Setter {
        private final HystrixCommandGroupKey groupKey;
        private HystrixCommandKey commandKey;
        private HystrixThreadPoolKey threadPoolKey;
        private HystrixCommandProperties.Setter commandProperties = HystrixCommandProperties.Setter();

        private Setter(HystrixCommandGroupKey groupKey) {
            this.groupKey = groupKey;
        }

        public static Setter withGroupKey(HystrixCommandGroupKey groupKey) {
            return new Setter(groupKey);
        }

        public Setter andCommandKey(HystrixCommandKey commandKey) {
            this.commandKey = commandKey;
            return this;
        }

        public Setter andThreadPoolKey(HystrixThreadPoolKey threadPoolKey) {
            this.threadPoolKey = threadPoolKey;
            return this;
        }

        public Setter andCommandPropertiesDefaults(HystrixCommandProperties.Setter commandProperties) {
            this.commandProperties = commandProperties;
            return this;
        }
    }
}
