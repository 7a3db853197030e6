/*
 * Wraps a HystrixCommand so that a subclass supplies only run(), and optionally getFallback() and
 * getCacheKey(), while Hystrix handles isolation, circuit breaking, metrics and request caching.
 * The public constructor settles the group key, command key and isolation strategy, partly by
 * calling overridable hooks, then builds a private DelegateCommand that calls back into this
 * object's run, getFallback and getCacheKey. execute() and queue() pass through to that delegate
 * and turn any failure into NFDependencyRuntimeException, and the status getters report the
 * delegate's state. The nested UnitTest class runs each test inside a freshly pushed
 * BindingContext and checks the request log.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixEventType;
import com.netflix.hystrix.HystrixRequestCache;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.lang.BindingContexts;
import com.netflix.lang.ContextRunnable;
import com.netflix.lang.RequestVariable;
import com.netflix.lang.ThreadVariable;
import com.netflix.nfhystrix.plugins.NFHystrixConcurrencyDefaultStrategy;
import com.netflix.nfhystrix.plugins.NFHystrixPlugins;
import com.netflix.nfhystrix.plugins.NFHystrixProperties;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;
import com.netflix.platform.dependencycommand.exception.NFDependencyRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import rx.Observable;

/**
 * Command implementation that
 * manages retrieval from a downstream dependency by delegating to a {@link HystrixCommand}.
 *
 * <p>Each Command is loaded with an {@link NFDependencyKey} which is used to identify what "command" is being
 * run so that it can be monitored for health and such.
 *
 * <p>Each {@link NFDependencyCommand} implementation has an {@link NFDependencyThreadPoolKey} which is used to group related Commands together
 * into a group that shares a thread-pool.
 *
 * @param <K> type of the response
 */
public abstract class NFDependencyCommand<K> implements NFDependencyExecutable<K>{

    /**
     * The HystrixCommand that does the actual work
     */
    final HystrixCommand<K> actualCommand;

    static {
        // Runs once when this class is loaded, so the plugins are registered before any
        // DelegateCommand is constructed or executed.
        NFHystrixPlugins.initialize();
    }

    // wraps an existing HystrixCommand
    NFDependencyCommand(
            HystrixCommand<K> actualCommand
                       ){
        // Adopts a command built elsewhere as is; none of the owner, key or isolation hooks is
        // consulted on this path.
        this.actualCommand = actualCommand;
    }

    /**
     * @deprecated
     * Subclasses using this constructor must override {@link #getDependencyOwner()},
     * otherwise construction throws an exception.
     */
    @Deprecated
    public NFDependencyCommand(){
        // Passes null for all three values, so the main constructor must get the owner from an
        // overridden getDependencyOwner(); without one, construction fails with a
        // RuntimeException, as testConstructorDefaultWithNoValues expects.
        this(null,null,null);
    }

    /** NFDependencyCommand ctor
     *
     * @param owner Dependency Owner {@see NFDependencyOwner}
     */
    public NFDependencyCommand(
            NFDependencyOwner owner
                               ){
        // With a null dependency key the command key comes from getDependencyKey(), by default
        // derived from the class name. With a null thread-pool key Hystrix picks the pool, and the
        // tests show its name then equals the owner name.
        this(owner,null,null);
    }

    /** NFDependencyCommand ctor
     *
     * @param owner Dependency Owner {@see NFDependencyOwner}
     * @param dependencyKey Dependency Key {@see NFDependencyKey}
     */
    public NFDependencyCommand(
            NFDependencyOwner owner,
            NFDependencyKey dependencyKey
                               ){
        // The thread-pool key stays null, so the pool name follows the Hystrix default, the owner
        // name in the tests.
        this(owner, dependencyKey, null);
    }


    /** NFDependencyCommand ctor
     *
     * @param owner Dependency Owner {@see NFDependencyOwner}
     * @param dependencyKey Dependency Key {@see NFDependencyKey}
     * @param threadPoolKey NFDependencyThreadPoolKey to associate with which NFDependencyCommands and
     * monitoring of thread pools to use.
     *
     * if threadPoolKey is null the Hystrix default is used {@see NFDependencyThreadPoolKey}
     */
    public NFDependencyCommand(
            NFDependencyOwner owner,
            NFDependencyKey dependencyKey,
            NFDependencyThreadPoolKey threadPoolKey
    ){
        // An NFDependencyOwner is assignable to HystrixCommandGroupKey, so a given owner serves
        // directly as the group key with no conversion.
        HystrixCommandGroupKey groupKey = owner;

        // This branch and the key and isolation steps below call overridable methods from the
        // constructor, so an override runs before the subclass's own fields are initialized and
        // must not depend on them; the tests' overrides return only constants or static fields.
        if (groupKey == null) {
            // no owner given, fall back to an overridden getDependencyOwner
            String rawOwnerName = null;
            // While actualCommand is still null the base getDependencyOwner() throws
            // IllegalStateException, which is how a missing override is detected; a working
            // override returns normally and only its name() is kept.
            try {
                // if getDependencyOwner is NOT implemented, this will bubble up an IllegalStateException
                rawOwnerName = getDependencyOwner().name();
            }
            catch (IllegalStateException e) {
                throw new RuntimeException("NFDependencyCommand must provide an NFDependencyOwner or (deprecated) implement getDependencyOwner.");
            }
            // The owner is reduced to its name and turned into a Hystrix group key; after
            // construction the base getDependencyOwner() rebuilds an owner from this group name.
            groupKey = HystrixCommandGroupKey.Factory.asKey(rawOwnerName);
        }

        HystrixCommandKey commandKey = dependencyKey;
        // A null key falls back to getDependencyKey(): an override's value if there is one,
        // otherwise the class-derived name, because actualCommand is not yet set. Example:
        // TestCommand, built with only an owner, gets the command key TestCommand.
        if (commandKey == null) {
            commandKey = this.getDependencyKey(); // backwards compatible
        }

        // THREAD is the starting choice; the hook below can switch to SEMAPHORE, in which case
        // run() executes on the calling thread, as testIsThreadEnabledByDefault checks.
        HystrixCommandProperties.ExecutionIsolationStrategy isolationStrategy = HystrixCommandProperties.ExecutionIsolationStrategy.THREAD;
        // for backwards compatibility
        if (!isThreadEnabledByDefault()) {
            isolationStrategy = HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE;
        }

        // These values are handed to Hystrix as property defaults, so each of the three hooks is
        // evaluated once, here, and no later change in an override has any effect. The delegate
        // built next gets the resolved group, command and pool keys, and this object as its
        // callback target.
        HystrixCommandProperties.Setter properties = HystrixCommandProperties.Setter()
                .withCircuitBreakerEnabled(this.isCircuitBreakerEnabled())
                .withExecutionIsolationStrategy(isolationStrategy)
                .withMetricsRollingPercentileEnabled(this.isMonitoringEnabledByDefault());

        // delegate the execution to a HystrixCommand
        actualCommand = new DelegateCommand<>(
                this,
                groupKey,
                commandKey,
                threadPoolKey,
                properties);
    }

    /**
     * Keeps the derived default name per command class so the string work runs about once per
     * class. The get-then-put in the method below is not atomic: two threads may both compute a
     * name, but for a given class the result is identical, so the later put stores an equal value.
     */
    private static ConcurrentHashMap<Class<? extends NFDependencyCommand>, String> defaultNameCache = new ConcurrentHashMap<Class<? extends NFDependencyCommand>, String>();
    /**
     * Derives the default command key: the simple name, or for an anonymous class, whose simple
     * name is empty, the binary name after its last dot; then a leading ADC or NDC is dropped.
     * Example: an anonymous subclass declared in UnitTest yields NFDependencyCommand$UnitTest$
     * followed by a number, which the tests' startsWith checks match; a class named NDCMovies
     * yields Movies.
     */
    private static String getDefaultNameFromClass(Class<? extends NFDependencyCommand> cls){
        final String fromCache = defaultNameCache.get(cls);
        // getSimpleName never returns null, so every stored name is non-null and a null lookup
        // result means the class is not cached yet.
        if (fromCache != null) return fromCache;

        String name = cls.getSimpleName();
        if (name.equals("")){
            // we have an anonymous inner class
            name = cls.getName();
            // lastIndexOf('.') is -1 for a class in the default package, so the +1 keeps the whole
            // binary name.
            name = name.substring(name.lastIndexOf('.')+1, name.length());
        }
        // strip the "ADC" / "NDC" prefix
        if (name.startsWith("ADC") || name.startsWith("NDC")){
            // Three is the length of either prefix; a name that is exactly ADC or NDC becomes the
            // empty string.
            name = name.substring(3);
        }

        // cache it
        defaultNameCache.put(cls, name);

        // return it
        return name;
    }

    /**
     * Used to implement the work that is to be done in the "Command"
     * (eg network I/O, calculation, etc).
     *
     * @return K
     * @throws NFDependencyException
     */
    protected abstract K run() throws NFDependencyException;

    /**
     * If execution of {@link #run()} fails in any way, then this method will be invoked to provide an alternative.
     * <p>
     * If an implementation has NO fallback available, a <code>RuntimeException</code> should be thrown (<code>UnsupportedOperationException</code>
     * is a fine example).
     *
     * @return K or <code>throws RuntimeException</code> if no fallback available.
     */
    protected K getFallback(){
        // DelegateCommand.getFallback forwards here, so this exception is what Hystrix gets when a
        // subclass offers no fallback; execute() then throws NFDependencyRuntimeException, as
        // testExecutionFailure expects.
        throw new UnsupportedOperationException("No fallback available.");
    }

    /**
     * Request-scoped caching of an invocation.
     * <p>
     * If this returns a non-null value, responses are cached per request under that key,
     * so later executions with the same key within the same {@link BindingContexts} context
     * are served from the cache. Returning null disables caching.
     *
     * @return cache key as String
     */
    protected String getCacheKey(){
        // Forwarded to Hystrix by DelegateCommand.getCacheKey. A fixed non-null value makes all
        // instances with the same command key share one cached result per request context, which
        // TestCommandWithCacheKey relies on.
        return null;
    }

    /**
     * Removes the entry stored under the given cache-key for the given dependency key.
     *
     * @param key
     * @param cacheKey
     */
    public static void invalidateCache(final NFDependencyKey key, final String cacheKey){
        // The cache instance is found by the dependency key together with the concurrency strategy
        // instance, so the key must be the command key the cached command was built with, or the
        // entry is not found.
        HystrixRequestCache.getInstance(key, NFHystrixConcurrencyDefaultStrategy.getInstance()).clear(cacheKey);
    }

    /**
     * Remove a specific cache-entry from the cache.
     */
    public void invalidateCache(){
        // Uses this command's current dependency key and cache key; only useful when getCacheKey()
        // returns non-null, since otherwise this command never stored an entry.
        invalidateCache(getDependencyKey(), getCacheKey());
    }


    /**
     * The overarching product this dependency is designated to,
     * taken from the command group of the underlying {@link HystrixCommand}.
     *
     * @return NFDependencyOwner
     */
    public NFDependencyOwner getDependencyOwner(){
        // wrap the Hystrix Group as an NFDependencyOwner
        if (actualCommand == null) {
            // Reached only while the constructor is still running, before actualCommand is
            // assigned; the constructor relies on this exception to detect that no override
            // exists.
            throw new IllegalStateException("DependencyOwner not implemented");
        }
        // Captures the outer instance for the anonymous owner. The name is read from the delegate
        // at each name() call and every call of this method returns a new wrapper, so owners must
        // be compared by name(), not identity, as the tests do.
        final NFDependencyCommand<?> self = this;
        return new NFDependencyOwner() {
            @Override
            public String name() {
                return self.actualCommand.getCommandGroup().name();
            }
        };
    }

    /**
     * This the logical name of the "call" being made so it can be aggregated on metrics.
     * @return NFDependencyKey
     */
    public NFDependencyKey getDependencyKey(){
        // Null only during construction, which is exactly when the constructor asks for a command
        // key.
        if (actualCommand == null) {
            // not yet constructed, derive it from the class name
            return NFDependencyKey.getKey(NFDependencyCommand.getDefaultNameFromClass(this.getClass()));
        }
        // After construction the key reflects what the constructor chose, including a value from
        // an overridden getDependencyKey; a new key object is obtained from the name each time.
        return NFDependencyKey.getKey(actualCommand.getCommandKey().name());
    }

    /**
     * For backwards compatibility.
     * Duplicate Functionality for {@link #getDependencyKey()}
     *
     * @return NFDependencyKey
     */
    protected NFDependencyKey getKey(){
        // Goes through the virtual call, so an override of getDependencyKey changes this result
        // too.
        return getDependencyKey();
    }

    /**
     * Backwards compatibility.
     *
     * @return name of the command key
     */
    public String getCommandName(){
        // Reads the delegate directly, so unlike getDependencyKey it needs a fully constructed
        // command. Example: built with the key A_KEY, this returns A_KEY.
        return actualCommand.getCommandKey().name(); // backwards compatibility
    }


    /**
     * Thread-Pool key used by the underlying {@link HystrixCommand}.
     * <p>
     * Multiple {@link NFDependencyKey}s may share a thread-pool, or a
     * single {@link NFDependencyKey} may be isolated in its own one.
     *
     * @return NFDependencyThreadPoolKey
     */
    public final NFDependencyThreadPoolKey getThreadPoolKey(){
        // Returns a new wrapper on each call whose name is read from the delegate. When no pool
        // key was given, the tests show the name equals the owner's, for example TEST_OWNER; with
        // TEST_POOL passed, it is TEST_POOL.
        return new NFDependencyThreadPoolKey() {
            @Override
            public String name() {
                return actualCommand.getThreadPoolKey().name();
            }
        };
    }

    /**
     * The dynamic configuration of the {@link NFDependencyCommand}.
     *
     * @return NFHystrixProperties
     */
    public final NFHystrixProperties getProperties(){
        // Builds a new NFHystrixProperties around the delegate's properties on every call.
        return new NFHystrixProperties(actualCommand.getProperties());
    }

    /**
     * Helper method to create a {@link NFDependencyException}
     */
    protected NFDependencyException createDependencyException(String msg, Throwable e) {
        // The owner comes from getDependencyOwner(), so after construction it carries the
        // delegate's group name; the class is this command's runtime class, such as
        // MyCommandThatThrows.
        return new NFDependencyException(getDependencyOwner(), getClass(), msg, e);
    }

    /**
     * Whether the Hystrix circuit-breaker is enabled for this command.
     *
     * @return boolean indicating if Hystrix Circuit-Breaker is used
     */
    protected boolean isCircuitBreakerEnabled(){
        // Read only by the constructor and passed as a Hystrix property default; an override
        // should return a constant, since subclass fields are not yet initialized then.
        return true;
    }

    /**
     * For backwards compatibility.
     * Turns on Hystrix Rolling Percentile metrics.
     *
     * @return boolean indicating if Hystrix will collect rolling percentiles
     */
    protected boolean isMonitoringEnabledByDefault(){
        // Read once by the constructor to set the rolling percentile property default.
        return true;
    }

    /**
     * For backwards compatibility.
     * If this returns false, SEMAPHORE isolation is used instead of THREAD.
     *
     * @return boolean indicating if the command runs in a separate thread
     */
    protected boolean isThreadEnabledByDefault(){
        // Read once by the constructor; returning false selects SEMAPHORE isolation, so run()
        // executes on the caller's thread instead of a Hystrix pool thread.
        return true;
    }

    /**
     * see {@link HystrixCommand#observe()}
     *
     * @return Observable<K>
     */
    public Observable<K> observe(){
        // Passes straight through with no exception translation, unlike execute() and queue().
        return actualCommand.observe();
    }

    /**
     * see {@link HystrixCommand#execute()}
     *
     */
    public K execute(){
        // Catches every Throwable from Hystrix, Errors included, so callers only ever see
        // NFDependencyRuntimeException from a failed call, chosen by the checks below in order.
        try {
            return actualCommand.execute();
        }
        catch (Throwable e){

            // An NFDependencyRuntimeException is rethrown unchanged.
            if (e instanceof NFDependencyRuntimeException){
                throw (NFDependencyRuntimeException)e;
            }

            // A wrapper around one, such as Hystrix's exception whose cause is the
            // NFDependencyRuntimeException raised in DelegateCommand.run, is dropped and the inner
            // exception rethrown; testDependencyExceptionsArePropagated depends on this to reach
            // the original dependency exception.
            if (e.getCause() instanceof NFDependencyRuntimeException){
                throw ((NFDependencyRuntimeException)e.getCause());
            }

            // For a Hystrix exception nested in another, one level is peeled off so the message
            // and cause come from the inner one; otherwise the outer message and cause are used.
            // Example: run() throws RuntimeException("fail") with no fallback, and the new
            // exception keeps that RuntimeException as its cause. The last argument is null here,
            // while queue().get() passes the fallback exception.
            if (e instanceof HystrixRuntimeException){
                if (e.getCause() instanceof HystrixRuntimeException){
                    throw new NFDependencyRuntimeException(
                              this.getDependencyOwner(),
                              NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                              this.getClass(),
                              e.getCause().getMessage(),
                              e.getCause().getCause(),
                              null
                    );
                }
                else {
                    throw new NFDependencyRuntimeException(
                              this.getDependencyOwner(),
                              NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                              this.getClass(),
                              e.getMessage(),
                              e.getCause(),
                              null
                    );
                }
            }

            // Any other Throwable becomes the cause itself, with its own message.
            throw new NFDependencyRuntimeException(
                      this.getDependencyOwner(),
                      NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                      this.getClass(),
                      e.getMessage(),
                      e,
                      null
            );
        }
    }

    /**
     * see {@link HystrixCommand#queue()}
     */
    public void fireAndForget() {
        // Discards the Future, so a failure inside run() reaches the caller through no exception;
        // only exceptions thrown while queueing propagate from here.
        this.queue();
    }

    /**
     * see {@link HystrixCommand#queue()}
     */
    public Future<K> queue(){
        // actualCommand.queue() sits inside the try so failures thrown while queueing are
        // translated exactly as in execute(); failures during run() surface later through the
        // returned Future.
        try {
            final Future<K> f = actualCommand.queue();
            // Captured here because inside the anonymous Future below getClass() would name the
            // Future's own class rather than the command's.
            final Class cls = NFDependencyCommand.this.getClass();
            // The wrapper changes only how the untimed get() reports failures; cancel, isCancelled
            // and isDone forward to the Hystrix future unchanged.
            return new Future<K>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return f.cancel(mayInterruptIfRunning);
                }

                @Override
                public boolean isCancelled() {
                    return f.isCancelled();
                }

                @Override
                public boolean isDone() {
                    return f.isDone();
                }

                @Override
                public K get() throws InterruptedException, ExecutionException {
                    // An ExecutionException caused by a HystrixRuntimeException is replaced by a
                    // new ExecutionException whose cause is an NFDependencyRuntimeException
                    // carrying the Hystrix message, the original cause and the fallback exception;
                    // testQueueFailure checks that cause type. Other ExecutionExceptions, and
                    // InterruptedException, pass through as they are.
                    try {
                        return f.get();
                    }
                    catch (ExecutionException e){
                        if (e.getCause() instanceof HystrixRuntimeException){
                            /* convert to NFDependencyRuntimeException
                            * This replaces the HystrixRuntimeException so that the result is:
                            *
                            *    ExecutionException --> NFDependencyRuntimeException --> Caused-by:Application Exception
                            */
                            HystrixRuntimeException de = (HystrixRuntimeException)e.getCause();
                            // getDependencyOwner() here resolves to the enclosing command, since
                            // the anonymous Future declares no such method.
                            Throwable cause =
                                    new NFDependencyRuntimeException(
                                            getDependencyOwner(),
                                            NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                                            cls,
                                            de.getMessage(),
                                            de.getCause(),
                                            de.getFallbackException()

                                    );
                            throw new ExecutionException(e.getMessage(), cause);
                        } else {
                            throw e;
                        }
                    }
                }

                @Override
                public K get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    // Forwards directly, so an ExecutionException from this timed get still
                    // carries Hystrix's exception rather than the translated one, and
                    // TimeoutException passes through.
                    return f.get(timeout, unit);
                }
            };
        }
        catch (Throwable e){

            // The same chain of checks as in execute(), applied to exceptions thrown by
            // actualCommand.queue() itself.
            if (e instanceof NFDependencyRuntimeException){
                throw (NFDependencyRuntimeException)e;
            }

            if (e.getCause() instanceof NFDependencyRuntimeException){
                throw ((NFDependencyRuntimeException)e.getCause());
            }

            if (e instanceof HystrixRuntimeException){
                if (e.getCause() instanceof HystrixRuntimeException){
                    throw new NFDependencyRuntimeException(
                            this.getDependencyOwner(),
                            NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                            this.getClass(),
                            e.getCause().getMessage(),
                            e.getCause().getCause(),
                            null
                    );
                }
                else {
                    throw new NFDependencyRuntimeException(
                            this.getDependencyOwner(),
                            NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                            this.getClass(),
                            e.getMessage(),
                            e.getCause(),
                            null
                    );
                }
            }

            throw new NFDependencyRuntimeException(
                    this.getDependencyOwner(),
                    NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                    this.getClass(),
                    e.getMessage(),
                    e,
                    null
            );
        }
    }

    /**
     * see {@link HystrixCommand#isCircuitBreakerOpen()}
     * @return Boolean
     *
     */
    public boolean isCircuitBreakerOpen() {
        // Reports the circuit breaker of the delegate, which Hystrix keeps per command key, so
        // commands sharing a key share its state.
        return actualCommand.isCircuitBreakerOpen();
    }

    /**
     * see {@link HystrixCommand#isFailedExecution()}
     *
     * @return Boolean
     *
     */
    public boolean isFailedExecution() {
        // Example from testFallback: run() throws and the fallback succeeds, so this and
        // isResponseFromFallback() both return true.
        return actualCommand.isFailedExecution();
    }

    /**
     * see {@link HystrixCommand#isResponseFromFallback()}
     *
     * @return Boolean
     *
     */
    public boolean isResponseFromFallback() {
        // Stays false when the fallback itself throws, as with the base getFallback in
        // testExecutionFailure.
        return actualCommand.isResponseFromFallback();
    }

    /**
     * see {@link HystrixCommand#isResponseTimedOut()}
     *
     * @return Boolean
     *
     */
    public boolean isResponseTimedOut() {
        return actualCommand.isResponseTimedOut();
    }

    /**
     * see {@link HystrixCommand#isResponseShortCircuited()}
     *
     * @return Boolean
     *
     */
    public boolean isResponseShortCircuited() {
        return actualCommand.isResponseShortCircuited();
    }

    /**
     * see {@link HystrixCommand#isResponseFromCache()}
     *
     * @return Boolean
     *
     */
    public boolean isResponseFromCache() {
        // True for the second TestCommandWithCacheKey in testResponseCache, which shares the first
        // one's cache key within the same request context.
        return actualCommand.isResponseFromCache();
    }

    /**
     * see {@link HystrixCommand#isResponseRejected()}
     *
     * @return Boolean
     *
     */
    public boolean isResponseRejected() {
        return actualCommand.isResponseRejected();
    }

    /**
     * see {@link HystrixCommand#getExecutionEvents()}
     *
     * @return unmodifiable list of execution events
     *
     */
    public List<NFDependencyCommandEventType> getExecutionEvents() {
        // Each Hystrix event is mapped by name, keeping order; valueOf throws
        // IllegalArgumentException if NFDependencyCommandEventType has no constant of that name.
        // Example: a cached response yields SUCCESS and RESPONSE_FROM_CACHE, two entries.
        List<NFDependencyCommandEventType> events = new ArrayList<NFDependencyCommandEventType>();
        for (HystrixEventType event: actualCommand.getExecutionEvents()) {
            events.add(NFDependencyCommandEventType.valueOf(event.name()));
        }
        // A fresh list on every call, wrapped so callers cannot modify it.
        return Collections.unmodifiableList(events);
    }

    /**
     * see {@link HystrixCommand#getExecutionTimeInMilliseconds()}
     *
     * @return execution time in milliseconds
     *
     */
    public int getExecutionTimeInMilliseconds() {
        return actualCommand.getExecutionTimeInMilliseconds();
    }

    /**
     * Hystrix subclass with no behaviour of its own: run, getFallback and getCacheKey each forward
     * to the wrapping NFDependencyCommand, whose constructor creates one instance and keeps it in
     * actualCommand.
     */
    private static class DelegateCommand<K> extends HystrixCommand<K> {
        private final NFDependencyCommand<K> command;
        public DelegateCommand(
                NFDependencyCommand<K> command,
                HystrixCommandGroupKey owner,
                HystrixCommandKey dependencyKey,
                HystrixThreadPoolKey threadPoolKey,
                HystrixCommandProperties.Setter properties) {
            // Group, command and thread-pool keys plus the property defaults all come from the
            // wrapping constructor; a null thread-pool key is left to Hystrix to default.
            super(Setter
                      .withGroupKey(owner)
                      .andCommandKey(dependencyKey)
                      .andThreadPoolKey(threadPoolKey)
                      .andCommandPropertiesDefaults(properties));
            this.command = command;
        }

        @Override
        protected K run() {
            // This override declares no checked exceptions, so the checked NFDependencyException
            // is wrapped in an NFDependencyRuntimeException with the original as cause; execute()
            // later finds that wrapper as the cause of Hystrix's exception and rethrows it.
            // Unchecked exceptions from run() reach Hystrix unchanged and lead to getFallback.
            try {
                return command.run();
            } catch (NFDependencyException e) {
                throw new NFDependencyRuntimeException(
                        this.command.getDependencyOwner(),
                        NFDependencyRuntimeException.FailureType.DEPENDENCY_EXCEPTION,
                            this.command.getClass(),
                        e.getMessage(),
                        e,
                        null
                );
            }
        }

        @Override
        protected K getFallback(){
            // The base version throws UnsupportedOperationException, which Hystrix records as a
            // failed fallback.
            return command.getFallback();
        }

        /**
         * Overrides Hystrix's protected cache key hook; null leaves the response uncached.
         */
        protected String getCacheKey(){
            return command.getCacheKey();
        }

    }

    /**
     * for Unit test only
     */
    public static class UnitTest {

        @Before
        public void init(){
            // Turns on the commandRequestLog property that the log assertions depend on, then
            // pushes a fresh request context so each test's request log and request cache start
            // empty.
            ConfigurationManager.getConfigInstance().setProperty("nf.dependency.commandRequestLog.enabled", true);
            BindingContexts.push(); // push a new request-scoped BindingContext
        }

        @After
        public void cleanup() {
            // Pops the context pushed in init, then clears the whole configuration, which removes
            // every property, not only the one set above.
            BindingContexts.pop();
            ConfigurationManager.getConfigInstance().clear();
        }

        @Test
        public void testExecutionSuccess(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("TEST_COMMAND")){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertFalse(command.isResponseFromFallback());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            // A plain success records a single event.
            Assert.assertEquals(1, ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertFalse(((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isResponseFromFallback());
            // The key passed to the constructor becomes the command name.
            Assert.assertEquals("TEST_COMMAND", ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getCommandName());
        }

        @Test
        public void testExecutionFailure(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("TEST_COMMAND")){
                @Override
                protected String run() throws NFDependencyException {
                    throw new RuntimeException("fail");
                }
            };

            try {
                // run() throws an unchecked exception and the base fallback throws too, so
                // execute() ends in NFDependencyRuntimeException; the failure still counts as one
                // logged command with one event.
                command.execute();
                Assert.fail("we expect an exception");
            } catch (NFDependencyRuntimeException e) {
            }
            Assert.assertFalse(command.isResponseFromFallback());
            Assert.assertTrue(command.isFailedExecution());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            Assert.assertEquals(1, ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertTrue(((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isFailedExecution());
            Assert.assertEquals("TEST_COMMAND", ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getCommandName());
        }

        @Test
        public void testQueueSuccess(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("TEST_COMMAND")){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
            };

            // queue() returns at once; get() waits for run() to finish on a Hystrix thread.
            Future<String> f = command.queue();
            try {
                Assert.assertEquals("hello", f.get());
                Assert.assertFalse(command.isResponseFromFallback());
                // verify NFDependencyCommandRequestLog metrics
                Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
                Assert.assertEquals(1, ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
                Assert.assertFalse(((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isResponseFromFallback());
                Assert.assertEquals("TEST_COMMAND", ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getCommandName());
            } catch (Exception e) {
                e.printStackTrace();
                Assert.fail("Exception occurred: " + e.getMessage());
            }

        }

        @Test
        public void testQueueFailure(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("TEST_COMMAND")){
                @Override
                protected String run() throws NFDependencyException {
                    throw new RuntimeException("fail");
                }
            };

            Future<String> f = command.queue();
            try {
                // The failure arrives as an ExecutionException whose cause the wrapping Future has
                // converted to NFDependencyRuntimeException.
                f.get();
                Assert.fail("we expect an exception");
            } catch (Exception e) {
                // outer is ExecutionException
                Throwable cause = e.getCause();
                if (cause instanceof NFDependencyRuntimeException){
                    // good
                }
                else {
                    Assert.fail("Expecting NF exception but got: " + cause.getClass().getSimpleName());
                }
            }
            Assert.assertFalse(command.isResponseFromFallback());
            Assert.assertTrue(command.isFailedExecution());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            Assert.assertEquals(1, ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertTrue(((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isFailedExecution());
            Assert.assertEquals("TEST_COMMAND", ((NFDependencyCommand) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getCommandName());
        }

        @Test
        public void testExecutionLog(){
            // TestCommand passes only an owner, so its command name is its simple class name,
            // TestCommand.
            NFDependencyCommand<String> command = new TestCommand();

            Assert.assertEquals("test", command.execute());
            Assert.assertFalse(command.isResponseFromFallback());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            Assert.assertEquals(1, ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertFalse(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isResponseFromFallback());
            Assert.assertEquals("TestCommand", ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getCommandName());
        }

        @Test
        public void testFallback(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER){
                @Override
                protected String run() throws NFDependencyException {
                    throw new RuntimeException("forced failure");
                }

                @Override
                protected String getFallback() {
                    return "fallback";
                }
            };

            Assert.assertEquals("fallback", command.execute());
            Assert.assertTrue(command.isResponseFromFallback());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            // Two events are expected here: the failed run and the successful fallback.
            Assert.assertEquals(2, ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isResponseFromFallback());
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isFailedExecution());
        }

        /**
         * Verify that Hystrix ExecutionIsolationStrategy.THREAD does NOT blow away the thread context.
         */
        @Test
        public void testThreadContext(){
            // The value is set on the test thread while run() executes on a Hystrix thread under
            // the default THREAD isolation, so the assertion passes only if the context reaches
            // that thread.
            final ThreadVariable<String> tv = new ThreadVariable<String>();
            tv.set("fromParentThread");

            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER){
                @Override
                protected String run() throws NFDependencyException {
                    return tv.get();
                }
            };

            Assert.assertEquals("fromParentThread", command.execute());
            Assert.assertFalse(command.isResponseFromFallback());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            Assert.assertEquals(1, ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertFalse(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).isFailedExecution());
        }

        @Test
        public void testResponseCache(){
            NFDependencyCommand<String> command1 = new TestCommandWithCacheKey();
            NFDependencyCommand<String> command2 = new TestCommandWithCacheKey();

            Assert.assertEquals("test", command1.execute());
            Assert.assertTrue(command1.getExecutionEvents().contains(NFDependencyCommandEventType.SUCCESS));
            Assert.assertFalse(command1.getExecutionEvents().contains(NFDependencyCommandEventType.RESPONSE_FROM_CACHE));
            // command1 runs normally in a Hystrix thread and fills the request cache under the key
            // "key".
            Assert.assertTrue(command1.actualCommand.isExecutedInThread());

            Assert.assertEquals("test", command2.execute());
            Assert.assertTrue(command2.getExecutionEvents().contains(NFDependencyCommandEventType.SUCCESS));
            Assert.assertTrue(command2.getExecutionEvents().contains(NFDependencyCommandEventType.RESPONSE_FROM_CACHE));
            // command2 has the same command key and cache key, so Hystrix answers from the cache
            // without starting a thread, recording SUCCESS and RESPONSE_FROM_CACHE.
            Assert.assertFalse(command2.actualCommand.isExecutedInThread());

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(2, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
            // The indexed assertions expect log order to follow execution order: entry 0 is
            // command1 with one event, entry 1 is command2 with two.
            Assert.assertEquals(1, ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().size());
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[0]).getExecutionEvents().contains(NFDependencyCommandEventType.SUCCESS));
            Assert.assertEquals(2, ((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[1]).getExecutionEvents().size());
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[1]).isResponseFromCache());
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[1]).getExecutionEvents().contains(NFDependencyCommandEventType.SUCCESS));
            Assert.assertTrue(((NFDependencyCommand<String>) NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().toArray()[1]).getExecutionEvents().contains(NFDependencyCommandEventType.RESPONSE_FROM_CACHE));
        }

        @Test
        public void testIsThreadEnabledByDefault(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("testIsThreadEnabledByDefault")){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
                @Override
                protected boolean isThreadEnabledByDefault() {
                    return false;
                }
            };

            Assert.assertEquals("hello", command.execute());
            // SEMAPHORE isolation runs on the calling thread, so isExecutedInThread is false.
            Assert.assertFalse(command.actualCommand.isExecutedInThread());
            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorDefaultWithNoValues(){
            try {
                // No owner and no override: the base getDependencyOwner throws during
                // construction, which becomes a RuntimeException, so nothing is executed or
                // logged.
                new NFDependencyCommand<String>(){
                    @Override
                    protected String run() throws NFDependencyException {
                        return "hello";
                    }
                };
                Assert.fail("should blow up since we don't define an owner at all");
            } catch (Exception e) {
                // ok, it should throw this
            }

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(0, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorDefaultWithOwner(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }

                @Override
                public NFDependencyOwner getDependencyOwner() {
                    return TEST_OWNER;
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            Assert.assertEquals(TEST_OWNER.name(), command.getThreadPoolKey().name());
            // The owner comes from the override during construction; the key is derived from the
            // anonymous class name, hence the prefix check.
            Assert.assertTrue(command.getCommandName().startsWith("NFDependencyCommand$UnitTest$"));

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorDefaultWithKey(){
            try {
                // Overriding only the key does not help; the owner is still missing and
                // construction fails.
                new NFDependencyCommand<String>(){
                    @Override
                    protected String run() throws NFDependencyException {
                        return "hello";
                    }
                    @Override
                    public NFDependencyKey getDependencyKey() {
                        return NFDependencyKey.getKey("A_KEY");
                    }
                };
                Assert.fail("should blow up since we don't define an owner at all");
            } catch (Exception e) {
                // ok, it should throw this
            }

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(0, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorDefaultWithOwnerAndKey(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }

                @Override
                public NFDependencyOwner getDependencyOwner() {
                    return TEST_OWNER;
                }
                @Override
                public NFDependencyKey getDependencyKey() {
                    return NFDependencyKey.getKey("A_KEY");
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            Assert.assertEquals(TEST_OWNER.name(), command.getThreadPoolKey().name());
            // Both overrides are consulted by the constructor, giving group TEST_OWNER and command
            // key A_KEY.
            Assert.assertEquals("A_KEY", command.getCommandName());

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorWithOwner(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            Assert.assertEquals(TEST_OWNER.name(), command.getThreadPoolKey().name());
            Assert.assertTrue(command.getCommandName().startsWith("NFDependencyCommand$UnitTest$"));

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorWithOwnerAndKeyOverride(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
                @Override
                public NFDependencyKey getDependencyKey() {
                    // The owner is given but the key is null, so the constructor calls this
                    // override and the command key becomes A_KEY.
                    return NFDependencyKey.getKey("A_KEY");
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            Assert.assertEquals(TEST_OWNER.name(), command.getThreadPoolKey().name());
            Assert.assertEquals("A_KEY", command.getCommandName());

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorWithOwnerAndKey(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("A_KEY")){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            Assert.assertEquals(TEST_OWNER.name(), command.getThreadPoolKey().name());
            Assert.assertEquals("A_KEY", command.getCommandName());

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testConstructorWithOwnerAndKeyAndThreadPool(){
            NFDependencyCommand<String> command = new NFDependencyCommand<String>(TEST_OWNER, NFDependencyKey.getKey("A_KEY"), TEST_POOL){
                @Override
                protected String run() throws NFDependencyException {
                    return "hello";
                }
            };

            Assert.assertEquals("hello", command.execute());
            Assert.assertEquals(TEST_OWNER.name(), command.getDependencyOwner().name());
            // An explicit pool key replaces the default, which would otherwise equal the owner
            // name.
            Assert.assertEquals(TEST_POOL.name(), command.getThreadPoolKey().name());
            Assert.assertEquals("A_KEY", command.getCommandName());

            // verify NFDependencyCommandRequestLog metrics
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testMultiThreadedExecution(){
            // Runs in a fresh context, so the commands logged inside it stay out of the context
            // pushed by init; the final assertion after the call sees 0.
            BindingContexts.runWithNewContext(new Runnable() {
                @Override
                public void run() {
                    List<Thread> threads = new ArrayList<Thread>();
                    int threadCount = 10;
                    final RequestVariable<String> reqVar = new RequestVariable<String>();
                    reqVar.set("hello");
                    final RequestVariable<String> reqVar2 = new RequestVariable<String>();
                    for (int i = 0; i < threadCount; i++){
                        // ContextRunnable makes the parent's request variables visible in each
                        // child thread, and the value a child sets on reqVar2 must be visible to
                        // the parent after join, as the two checks require.
                        threads.add(new Thread(new ContextRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (!"hello".equals(reqVar.get())){
                                    throw new RuntimeException("Expected RequestVariable to be copied to child-thread via ContextRunnable");
                                }
                                reqVar2.set("there");
                                // run a test command
                                new TestCommand().execute();
                                new TestCommand2().execute();
                            }
                        })));
                    }
                    // All threads start before any join, so their commands run concurrently within
                    // one request context.
                    for (Thread t: threads){t.start();}
                    for (Thread t: threads){
                        try {t.join();}
                        catch (InterruptedException e) {e.printStackTrace();}
                    }
                    if (!"there".equals(reqVar2.get())){
                        throw new RuntimeException("Expected RequestVariable to be copied from child-thread via ContextRunnable");
                    }
                    // verify NFDependencyCommandRequestLog metrics
                    Assert.assertEquals(threadCount * 2, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
                    // Ten threads each run two commands, so 10 × 2 = 20 are logged; neither class
                    // has a cache key, so none comes from the cache.
                    int countFromCache = 0;
                    for (NFDependencyCommand<?> command: NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands()){
                        if (command.isResponseFromCache()){
                            countFromCache++;
                        }
                    }
                    Assert.assertEquals(0, countFromCache);
                }
            });
            Assert.assertEquals(0, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testMultiThreadedExecutionWithRequestCache(){

            BindingContexts.runWithNewContext(new Runnable() {
                @Override
                public void run() {
                    List<Thread> threads = new ArrayList<Thread>();
                    int threadCount = 10;
                    final RequestVariable<String> reqVar = new RequestVariable<String>();
                    reqVar.set("hello");
                    for (int i = 0; i < threadCount; i++){
                        threads.add(new Thread(new ContextRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (!"hello".equals(reqVar.get())){
                                    throw new RuntimeException("Expected RequestVariable to be copied to child-thread via ContextRunnable");
                                }
                                // Every instance has the same command key and cache key and all
                                // threads share one request context, so the cache is shared across
                                // threads, not kept per thread.
                                TestCommandWithCacheKey command = new TestCommandWithCacheKey();
                                command.execute(); // run within thread
                                new TestCommandWithCacheKey().execute(); // should return from cache
                            }
                        })));
                    }
                    for (Thread t: threads){t.start();}
                    for (Thread t: threads){
                        try {t.join();}
                        catch (InterruptedException e) {e.printStackTrace();}
                    }
                    // verify NFDependencyCommandRequestLog metrics
                    Assert.assertEquals(threadCount * 2, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
                    // Of 20 executions the test expects exactly one to run and 20 − 1 = 19 to be
                    // served from the cache.
                    int countFromCache = 0;
                    for (NFDependencyCommand<?> command: NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands()){
                        if (command.isResponseFromCache()){
                            countFromCache++;
                        }
                    }
                    Assert.assertEquals(19, countFromCache);
                }
            });
            Assert.assertEquals(0, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        /**
         * Put inside the dependency exception as its cause so the propagation test can check that
         * it survives unchanged.
         */
        public static class MyException extends RuntimeException {
            // a sample exception used for testing
        }

        /**
         * The enum's built-in name() satisfies the owner interface, giving the owner name
         * MY_COMMAND.
         */
        public static enum MyOwner implements NFDependencyOwner {
            MY_COMMAND;
        }

        public static class MyCommandThatThrows extends NFDependencyCommand<String> {
            public MyCommandThatThrows() {
                super(MyOwner.MY_COMMAND);
            }

            @Override
            protected String run() throws NFDependencyException {
                // Throws the checked NFDependencyException, which DelegateCommand wraps; execute()
                // rethrows that wrapper, and the test expects getDependencyException() to return
                // the original with MyException as its cause.
                throw createDependencyException("foo", new MyException());
            }
        }

        @Test
        public void testDependencyExceptionsArePropagated() {
            // ensure that the NFDependencyExceptions that were created get passed as a "cause" in
            // the NFDependencyRuntimeException that is thrown, and that the original exception is
            // unchanged.
            MyCommandThatThrows command = new MyCommandThatThrows();
            try {
                command.execute();
                Assert.fail();
            } catch (NFDependencyRuntimeException e) {
                NFDependencyException depException = e.getDependencyException();
                Assert.assertNotNull(depException);
                Assert.assertTrue(depException.getCause() instanceof MyException);
            }
        }

        /**
         * Shared owner for most tests; commands given only this owner also get TEST_OWNER as their
         * thread-pool name.
         */
        static NFDependencyOwner TEST_OWNER = new NFDependencyOwner() {
            public String name() {
                return "TEST_OWNER";
            }
        };

        /**
         * Used only where a thread-pool key is passed explicitly.
         */
        static NFDependencyThreadPoolKey TEST_POOL = new NFDependencyThreadPoolKey() {
            public String name(){
                return "TEST_POOL";
            }
        };

        /**
         * Given only an owner, so its command key is derived from the class name, TestCommand.
         */
        public static class TestCommand extends NFDependencyCommand<String>{
            public TestCommand() {
                super(TEST_OWNER);
            }
            @Override
            protected String run() throws NFDependencyException {
                return "test";
            }
        }

        /**
         * A distinct class, so its default command key, TestCommand2, differs from TestCommand's.
         */
        public static class TestCommand2 extends NFDependencyCommand<String>{
            public TestCommand2() {
                super(TEST_OWNER);
            }
            @Override
            protected String run() throws NFDependencyException {
                return "test2";
            }
        }

        public static class TestCommandWithCacheKey extends NFDependencyCommand<String>{
            public TestCommandWithCacheKey() {
                super(TEST_OWNER);
            }
            @Override
            protected String run() throws NFDependencyException {
                return "test";
            }
            @Override
            protected String getCacheKey() {
                // The constant cache key makes all instances in one request context share one
                // cached response.
                return "key";
            }
        }

    }

}
