/*
 * Lets subclasses batch many calls into one dependency command, by wrapping a Hystrix collapser.
 * Each instance builds a private DelegateCollapser and passes itself in. Hystrix then calls back
 * into the delegate for the request argument, the cache key, the sharding, the command creation
 * and the response mapping. The delegate forwards each callback to the outer class's abstract or
 * overridable methods. Before forwarding, it converts Hystrix's collapsed requests into this
 * class's own CollapsedRequest interface, and on the way back it unwraps them. The nested UnitTest
 * and the test collapsers queue several calls inside the collapse window and check the batching
 * through the count of commands in the request log.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.HystrixCollapser;
import com.netflix.hystrix.HystrixCollapserKey;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.lang.BindingContexts;
import com.netflix.nfhystrix.plugins.NFHystrixPlugins;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import rx.Observable;

/**
 * This class provides a wrapper around a {@link HystrixCollapser} that creates {@link NFDependencyCommand}s
 * to execute the collapsed requests.
 * 
 * @see HystrixCollapser
 * 
 */
public abstract class NFDependencyCommandCollapser<BatchReturnType, ResponseType, RequestArgumentType> implements NFDependencyExecutable<ResponseType>
{
    /**
     * Runs once, when the class is first loaded, so the plugins are set up before any constructor
     * builds a Hystrix collapser.
     */
    static
    {
        // make sure the plugins from NFHystrix are used
        NFHystrixPlugins.initialize();
    }

    /**
     * Set once in the constructor; every execution and naming call below is forwarded to this
     * delegate.
     */
    private final HystrixCollapser<BatchReturnType, ResponseType, RequestArgumentType>  actualCollapser;
    /**
     * Shared by all instances and threads, keyed by the concrete subclass, and filled lazily by
     * getDefaultNameFromClass. Entries are never removed. A concurrent map is used because
     * constructors running on different threads may read and write it at the same time.
     */
    private static ConcurrentHashMap<Class<? extends NFDependencyCommandCollapser>, String> defaultNameCache = new ConcurrentHashMap<Class<? extends NFDependencyCommandCollapser>, String>();

    /**
     * Both arguments are null, so the scope comes from getScope() and the key from the
     * class-derived default name.
     */
    protected NFDependencyCommandCollapser()
    {
        this(null, null);
    }

    protected NFDependencyCommandCollapser(HystrixCollapser.Scope scope)
    {
        this(null, scope);
    }

    protected NFDependencyCommandCollapser(HystrixCollapserKey collapserKey)
    {
        this(collapserKey, null);
    }

    /**
     * A blank or whitespace-only name is not rejected here; the main constructor replaces it with
     * the class-derived default name.
     */
    protected NFDependencyCommandCollapser(String collapserName)
    {
        this(HystrixCollapserKey.Factory.asKey(collapserName));
    }

    /**
     * The overridable getScope() and getClass() are called while the object is still under
     * construction. Fields assigned in a subclass constructor are not set yet, so an override of
     * getScope must not depend on them.
     */
    protected NFDependencyCommandCollapser(HystrixCollapserKey collapserKey, HystrixCollapser.Scope scope)
    {
        // figure out the scope
        HystrixCollapser.Scope _scope = scope;
        if (_scope == null)
        {
            _scope = getScope();
        }
        // figure out the key
        HystrixCollapserKey _key = collapserKey;
        // A key whose name trims to empty, for example "  ", is treated like a null key and falls
        // back to the default name.
        if (_key == null || _key.name().trim().equals(""))
        {
            _key = HystrixCollapserKey.Factory.asKey(getDefaultNameFromClass(getClass()));
        }
        // Passing this lets every Hystrix callback reach the subclass's overrides. The delegate is
        // built last, after the key and the scope are resolved.
        actualCollapser = new DelegateCollapser<BatchReturnType, ResponseType, RequestArgumentType>(this, _key, _scope);
    }

    /**
     * Override this method if the default scope varies. Defaults to REQUEST
     * scoping.
     */
    protected HystrixCollapser.Scope getScope()
    {
        // In Hystrix, REQUEST scope collapses only the calls made within the same request context,
        // not calls across all threads.
        return HystrixCollapser.Scope.REQUEST;
    }

    /**
     * Returns the name of this collapser (which is the same as the name of the
     * underlying HystrixCollapser).
     */
    public final String getName()
    {
        // Either the name given to the constructor or, when none is given, the name derived from
        // the class.
        return actualCollapser.getCollapserKey().name();
    }

    public final HystrixCollapserKey getCollapserKey()
    {
        return actualCollapser.getCollapserKey();
    }

    /**
     * This is the argument that will be used to key the collapser. It will be
     * made available to the "createCommand" method when the request is
     * actually executed in one of the shards.
     */
    public abstract RequestArgumentType getRequestArgument();

    /**
     * Construct a command that represents the collapsed requests.
     */
    protected abstract NFDependencyCommand<BatchReturnType> createCommand(Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests);

    /**
     * Split the requests into groups. Each shard is executed by its own command.
     */
    protected Collection<Collection<CollapsedRequest<ResponseType, RequestArgumentType>>> shardRequests(Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests)
    {
        // By default there is one shard holding every request, so each batch runs as exactly one
        // command.
        return Collections.singletonList(requests);
    }

    /**
     * This will assign the individual response to each request based on the response from the composite/batch request
     */
    protected abstract void mapResponseToRequests(BatchReturnType batchResponse, Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests);

    @Override
    public Observable<ResponseType> observe()
    {
        return actualCollapser.observe();
    }

    @Override
    public ResponseType execute()
    {
        return actualCollapser.execute();
    }

    @Override
    public Future<ResponseType> queue()
    {
        return actualCollapser.queue();
    }

    @Override
    public void fireAndForget()
    {
        // The returned Future is dropped, so the caller never sees the result or any failure.
        actualCollapser.queue();
    }

    protected String getCacheKey()
    {
        // In Hystrix, a null cache key means no request caching, so every call is collapsed as a
        // separate request.
        return null;
    }

    /**
     * Adapter that Hystrix actually drives. It translates each Hystrix callback into the matching
     * call on the outer collapser and converts the request types in both directions.
     */
    private static class DelegateCollapser<BatchReturnType, ResponseType, RequestArgumentType> extends HystrixCollapser<BatchReturnType, ResponseType, RequestArgumentType>
    {

        private final NFDependencyCommandCollapser<BatchReturnType, ResponseType, RequestArgumentType> collapser;

        public DelegateCollapser(NFDependencyCommandCollapser<BatchReturnType, ResponseType, RequestArgumentType> collapser, HystrixCollapserKey dependencyCommandCollapserKey, HystrixCollapser.Scope scope)
        {
            // The resolved key decides which calls are batched together: only calls with the same
            // collapser key share a batch.
            super(HystrixCollapser.Setter.withCollapserKey(dependencyCommandCollapserKey).andScope(scope));
            this.collapser = collapser;
        }

        @Override
        public RequestArgumentType getRequestArgument()
        {
            return collapser.getRequestArgument();
        }

        @Override
        protected String getCacheKey()
        {
            return collapser.getCacheKey();
        }

        @Override
        protected HystrixCommand<BatchReturnType> createCommand(Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> requests)
        {
            // Wraps each Hystrix request so the subclass sees only this class's CollapsedRequest
            // interface. The wrappers keep the iteration order Hystrix supplies.
            List<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> convertedCollapsedRequests = new ArrayList<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>();
            for (com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType> collapsedRequest : requests)
            {
                convertedCollapsedRequests.add(new CollapsedRequestWrapper<ResponseType, RequestArgumentType>(collapsedRequest));
            }
            NFDependencyCommand<BatchReturnType> command = collapser.createCommand(convertedCollapsedRequests);
            // Hands Hystrix the underlying Hystrix command held by the subclass's
            // NFDependencyCommand, so Hystrix executes that command directly.
            return command.actualCommand;
        }

        @Override
        protected void mapResponseToRequests(BatchReturnType batchResponse, Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> requests)
        {
            // Fresh wrappers are made here, but they keep the same iteration order. Subclasses
            // that map responses by position, as the test collapsers do, depend on that order.
            List<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> convertedCollapsedRequests = new ArrayList<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>();
            for (com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType> collapsedRequest : requests)
            {
                convertedCollapsedRequests.add(new CollapsedRequestWrapper<ResponseType, RequestArgumentType>(collapsedRequest));
            }
            collapser.mapResponseToRequests(batchResponse, convertedCollapsedRequests);
        }

        @Override
        protected Collection<Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>> shardRequests(Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> requests)
        {

            // Sharding wraps the requests, lets the subclass group the wrappers, then unwraps each
            // group back into Hystrix requests. Each returned group becomes its own command; for
            // example, two groups give two commands.
            List<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> convertedCollapsedRequests = new ArrayList<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>();
            for (com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType> collapsedRequest : requests)
            {
                convertedCollapsedRequests.add(new CollapsedRequestWrapper<ResponseType, RequestArgumentType>(collapsedRequest));
            }
            Collection<Collection<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>> sharded = collapser.shardRequests(convertedCollapsedRequests);

            List<Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>> hystrixShards = new ArrayList<Collection<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>>();
            for (Collection<NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> shard : sharded)
            {
                List<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>> hystrixShardedRequests = new ArrayList<com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType>>();
                for (NFDependencyCommandCollapser.CollapsedRequest<ResponseType, RequestArgumentType> r : shard)
                {
                    // Only the wrappers made above can be unwrapped. A CollapsedRequest built or
                    // replaced by the subclass has no Hystrix request behind it, so sharding fails
                    // with the exception below.
                    if (r instanceof CollapsedRequestWrapper)
                    {
                        hystrixShardedRequests.add(((CollapsedRequestWrapper<ResponseType, RequestArgumentType>) r).actualCollapsedRequest);
                    }
                    else
                    {
                        throw new RuntimeException("The CollapsedRequest should not be modified when sharding, just grouped into different collections.");
                    }
                }
                // A shard is added even when it is empty, for example when every argument begins
                // with "a" in the sharding test.
                hystrixShards.add(hystrixShardedRequests);
            }
            return hystrixShards;
        }

    }

    /**
     * This interface is a place-holder. The actual implementation comes from
     * HystrixCollapser.
     * 
     */
    public interface CollapsedRequest<ResponseType, RequestArgumentType>
    {

        /**
         * Returns the value that the originating collapser's getRequestArgument() produced for
         * this call.
         */
        RequestArgumentType getArgument();

        /**
         * Sets the result that the originating call's Future or Observable receives.
         */
        void setResponse(ResponseType response);

        /**
         * Fails only this one originating call with the given exception.
         */
        void setException(Exception e);
    }

    /**
     * Forwards every method to the wrapped Hystrix request. The field is also read directly by
     * DelegateCollapser.shardRequests to unwrap grouped requests.
     */
    private static class CollapsedRequestWrapper<ResponseType, RequestArgumentType> implements CollapsedRequest<ResponseType, RequestArgumentType>
    {

        private final com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType> actualCollapsedRequest;

        public CollapsedRequestWrapper(com.netflix.hystrix.HystrixCollapser.CollapsedRequest<ResponseType, RequestArgumentType> actualCollapsedRequest)
        {
            this.actualCollapsedRequest = actualCollapsedRequest;
        }

        @Override
        public RequestArgumentType getArgument()
        {
            return actualCollapsedRequest.getArgument();
        }

        @Override
        public void setResponse(ResponseType response)
        {
            actualCollapsedRequest.setResponse(response);
        }

        @Override
        public void setException(Exception e)
        {
            actualCollapsedRequest.setException(e);
        }

    }

    /**
     * Returns the cached name for the class when there is one; otherwise it derives the name and
     * caches it. The check and the put are not atomic, so two threads may both derive the name.
     * Both get the same value, and the second put stores an equal string.
     */
    private static String getDefaultNameFromClass(Class<? extends NFDependencyCommandCollapser> cls)
    {
        String fromCache = defaultNameCache.get(cls);
        if (fromCache != null)
        {
            return fromCache;
        }

        // generate the default name from the class
        String name = cls.getSimpleName();
        // An anonymous class has an empty simple name. For a name such as "pkg.Outer$1", the text
        // after the last dot gives "Outer$1".
        if (name.equals(""))
        {
            // we don't have a SimpleName (anonymous inner class) so use the full class name
            name = cls.getName();
            name = name.substring(name.lastIndexOf('.') + 1, name.length());
        }
        // The strip is case-sensitive and checks only the start, so "ADCFoo" becomes "Foo" while
        // "MyADC" is unchanged.
        if (name.startsWith("ADC") || name.startsWith("NDC"))
        {
            // strip the ADC/NDC prefix
            name = name.substring(3);
        }
        defaultNameCache.put(cls, name);
        return name;
    }

    /**
     * JUnit tests for the collapser. Each test runs inside its own binding context, pushed in init
     * and popped in cleanup, so the request log counts only that test's commands.
     */
    public static class UnitTest
    {

        @Before
        public void init()
        {
            // enable the dependency command request log
            ConfigurationManager.getConfigInstance().setProperty("nf.dependency.commandRequestLog.enabled", true);
            // set to wait 50ms to collapse requests
            ConfigurationManager.getConfigInstance().setProperty("hystrix.collapser.default.timerDelayInMilliseconds", 50);
            // Pushed after the properties are set, so the test's binding context exists before any
            // collapser is queued.
            BindingContexts.push();
        }

        @After
        public void cleanup()
        {
            // clear the binding context and configuration
            BindingContexts.pop();
            // Clearing the configuration keeps the 50ms delay and the log flag from leaking into
            // other tests.
            ConfigurationManager.getConfigInstance().clear();
        }

        @Test
        public void testCollapser()
        {
            // request
            Future<String> one = new TestCollapser("one").queue();
            Future<String> two = new TestCollapser("two").queue();
            try
            {
                Assert.assertEquals("one_response", one.get());
                Assert.assertEquals("two_response", two.get());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Assert.fail("Failed to get values");
            }

            // now check the RequestLog to prove only 1 physical execution occurred
            // 1 for the batch execution (2 requests are collapsed into only 1 command)
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testCollapserWithException()
        {
            // request
            Future<String> one = new TestCollapserWithException("one").queue();
            Future<String> two = new TestCollapserWithException("two").queue();
            try
            {
                String v = one.get();
                Assert.fail("expected exception but got: " + v);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                two.get();
                Assert.fail("expected exception");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // now check the RequestLog to prove only 1 physical execution occurred
            // 1 for the batch execution (2 requests are collapsed into only 1 command)
            Assert.assertEquals(1, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testCollapserWithTypes()
        {
            // request
            Future<BatchResponseValue> one = new TestCollapserWithDifferentTypes(123L, 456).queue();
            Future<String> two = new TestCollapser("two").queue();
            try
            {
                // 123 and 456 are joined by run() into "123_456_response".
                Assert.assertEquals("123_456_response", one.get().value);
                Assert.assertEquals("two_response", two.get());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Assert.fail("Failed to get values");
            }

            // now check the RequestLog to prove 2 physical executions occurred
            // 1 for each of the 2 different collapsers
            Assert.assertEquals(2, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

        @Test
        public void testCollapserName()
        {
            // The no-arg constructor derives the name from the simple class name, while
            // TestCollapser passes "Test" explicitly, so its name is not derived from its class.
            Assert.assertEquals("TestCollapserWithDifferentTypes", new TestCollapserWithDifferentTypes(Long.valueOf(123), Integer.valueOf(456)).getName());
            Assert.assertEquals("Test", new TestCollapser("two").getName());
        }

        @Test
        public void testCollapserWithSharding()
        {
            // request
            Future<String> one = new TestCollapserWithSharding("aligator").queue();
            Future<String> two = new TestCollapserWithSharding("animal").queue();
            Future<String> three = new TestCollapserWithSharding("hippo").queue();

            try
            {
                Assert.assertEquals("aligator_response", one.get());
                Assert.assertEquals("animal_response", two.get());
                Assert.assertEquals("hippo_response", three.get());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Assert.fail("Failed to get values");
            }

            // now check the RequestLog to prove 2 physical executions occurred
            // 3 requests are collapsed into 2 'sharded' commands
            Assert.assertEquals(2, NFDependencyCommandRequestLog.getCurrentRequest().getExecutedCommands().size());
        }

    }

    /**
     * Echo collapser: run() appends "_response" to each argument in order, and
     * mapResponseToRequests hands response i to request i.
     */
    private static class TestCollapser extends NFDependencyCommandCollapser<List<String>, String, String>
    {

        private final String arg;

        public TestCollapser(String arg)
        {
            super("Test");
            this.arg = arg;
        }

        @Override
        public String getRequestArgument()
        {
            return arg;
        }

        @Override
        public NFDependencyCommand<List<String>> createCommand(final Collection<CollapsedRequest<String, String>> requests)
        {
            // Prints the call stack each time a batch command is built. The exception is created
            // only to print that trace and is never thrown.
            System.out.println(">>>>>>>>>>> creating new command");
            new RuntimeException(">>>>>>>>>>> creating new command").printStackTrace();
            // The anonymous command captures the final requests collection and reads each argument
            // from it when run() executes.
            return new NFDependencyCommand<List<String>>(TEST_OWNER)
            {

                @Override
                protected List<String> run() throws NFDependencyException
                {
                    List<String> response = new ArrayList<String>();
                    for (CollapsedRequest<String, String> request : requests)
                    {
                        response.add(request.getArgument() + "_response");
                    }
                    return response;
                }

            };
        }

        @Override
        public void mapResponseToRequests(List<String> batchResponse, Collection<CollapsedRequest<String, String>> requests)
        {
            // Positional mapping: it relies on run() having produced one response per request in
            // the same order. A shorter list makes get() throw IndexOutOfBoundsException.
            int count = 0;
            for (CollapsedRequest<String, String> request : requests)
            {
                request.setResponse(batchResponse.get(count++));
            }
        }

    }

    private static class TestCollapserWithException extends NFDependencyCommandCollapser<List<String>, String, String>
    {

        private final String arg;

        public TestCollapserWithException(String arg)
        {
            // The key "TestFailure" keeps these calls out of TestCollapser's "Test" batches.
            super("TestFailure");
            this.arg = arg;
        }

        @Override
        public String getRequestArgument()
        {
            return arg;
        }

        @Override
        public NFDependencyCommand<List<String>> createCommand(final Collection<CollapsedRequest<String, String>> requests)
        {
            return new NFDependencyCommand<List<String>>(TEST_OWNER)
            {

                @Override
                protected List<String> run() throws NFDependencyException
                {
                    // Every call in the batch shares this one failure.
                    throw new RuntimeException("forced failure");
                }

            };
        }

        @Override
        public void mapResponseToRequests(List<String> batchResponse, Collection<CollapsedRequest<String, String>> requests)
        {
            int count = 0;
            for (CollapsedRequest<String, String> request : requests)
            {
                request.setResponse(batchResponse.get(count++));
            }
        }

    }

    private static class TestCollapserWithDifferentTypes extends NFDependencyCommandCollapser<List<BatchResponseValue>, BatchResponseValue, RequestArgumentsHolder>
    {

        private final RequestArgumentsHolder arg;

        TestCollapserWithDifferentTypes(Long arg1, Integer arg2)
        {
            // No key is given, so the name comes from the class:
            // "TestCollapserWithDifferentTypes".
            super();
            this.arg = new RequestArgumentsHolder(arg1, arg2);
        }

        @Override
        public RequestArgumentsHolder getRequestArgument()
        {
            return arg;
        }

        @Override
        protected NFDependencyCommand<List<BatchResponseValue>> createCommand(final Collection<CollapsedRequest<BatchResponseValue, RequestArgumentsHolder>> requests)
        {
            return new NFDependencyCommand<List<BatchResponseValue>>(TEST_OWNER)
            {

                @Override
                protected List<BatchResponseValue> run() throws NFDependencyException
                {
                    List<BatchResponseValue> response = new ArrayList<BatchResponseValue>();
                    for (CollapsedRequest<BatchResponseValue, RequestArgumentsHolder> request : requests)
                    {
                        // Long and Integer are concatenated as text; an argument of 123 and 456
                        // gives "123_456_response".
                        response.add(new BatchResponseValue(request.getArgument().arg1 + "_" + request.getArgument().arg2 + "_response"));
                    }
                    return response;
                }

            };
        }

        @Override
        protected void mapResponseToRequests(List<BatchResponseValue> batchResponse, Collection<CollapsedRequest<BatchResponseValue, RequestArgumentsHolder>> requests)
        {
            int count = 0;
            for (CollapsedRequest<BatchResponseValue, RequestArgumentsHolder> request : requests)
            {
                request.setResponse(batchResponse.get(count++));
            }
        }

    }

    private static class TestCollapserWithSharding extends NFDependencyCommandCollapser<List<String>, String, String>
    {

        private final String arg;

        public TestCollapserWithSharding(String arg)
        {
            // The key "TestSharding" keeps these calls out of the other test batches.
            super("TestSharding");
            this.arg = arg;
        }

        @Override
        public String getRequestArgument()
        {
            return arg;
        }

        @Override
        public NFDependencyCommand<List<String>> createCommand(final Collection<CollapsedRequest<String, String>> requests)
        {
            return new NFDependencyCommand<List<String>>(TEST_OWNER)
            {

                @Override
                protected List<String> run() throws NFDependencyException
                {
                    List<String> response = new ArrayList<String>();
                    for (CollapsedRequest<String, String> request : requests)
                    {
                        response.add(request.getArgument() + "_response");
                    }
                    return response;
                }

            };
        }

        @Override
        public void mapResponseToRequests(List<String> batchResponse, Collection<CollapsedRequest<String, String>> requests)
        {
            int count = 0;
            for (CollapsedRequest<String, String> request : requests)
            {
                request.setResponse(batchResponse.get(count++));
            }
        }

        /**
         * The "a" shard always comes first and the other shard second. The startsWith test is
         * case-sensitive, so "Animal" would go to the other shard.
         */
        @Override
        protected Collection<Collection<CollapsedRequest<String, String>>> shardRequests(Collection<CollapsedRequest<String, String>> requests)
        {
            // we'll shard by those who start with "a" and the rest
            ArrayList<CollapsedRequest<String, String>> aRequests = new ArrayList<CollapsedRequest<String, String>>();
            ArrayList<CollapsedRequest<String, String>> otherRequests = new ArrayList<CollapsedRequest<String, String>>();
            for (CollapsedRequest<String, String> r : requests)
            {
                if (r.getArgument().startsWith("a"))
                {
                    aRequests.add(r);
                }
                else
                {
                    otherRequests.add(r);
                }
            }
            ArrayList<Collection<CollapsedRequest<String, String>>> shards = new ArrayList<Collection<CollapsedRequest<String, String>>>();
            // Both shards are returned even when one is empty; each returned shard is turned into
            // its own command.
            shards.add(aRequests);
            shards.add(otherRequests);
            return shards;
        }

    }

    /**
     * Bundles two values into one request argument, so a collapser with a single argument type can
     * carry both.
     */
    private static class RequestArgumentsHolder
    {
        final Long    arg1;
        final Integer arg2;

        RequestArgumentsHolder(Long arg1, Integer arg2)
        {
            this.arg1 = arg1;
            this.arg2 = arg2;
        }
    }

    private static class BatchResponseValue
    {
        final String value;

        BatchResponseValue(String value)
        {
            this.value = value;
        }
    }

    /**
     * Owner named "TEST", shared by every command the test collapsers create.
     */
    private static NFDependencyOwner TEST_OWNER = new NFDependencyOwner()
                                                {

                                                    @Override
                                                    public String name()
                                                    {
                                                        return "TEST";
                                                    }

                                                };

}
