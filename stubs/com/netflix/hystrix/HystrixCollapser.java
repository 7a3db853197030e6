/*
 * Stand-in for the outside circuit-breaker library's request collapser: requests queued under one
 * collapser key within the timer delay (hystrix.collapser.<key>|default.timerDelayInMilliseconds,
 * 10 ms by default) form one batch, per request (REQUEST scope) or for the whole process (GLOBAL);
 * the batch is split by shardRequests and each shard runs as one command made by createCommand,
 * whose response mapResponseToRequests hands out to the requests.
 */
package com.netflix.hystrix;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableHolder;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.ReplaySubject;

public abstract class HystrixCollapser<BatchReturnType, ResponseType, RequestArgumentType> implements HystrixExecutable<ResponseType> {

    public enum Scope {
        REQUEST, GLOBAL
    }

    public interface CollapsedRequest<ResponseType, RequestArgumentType> {
        RequestArgumentType getArgument();

        void setResponse(ResponseType response);

        void setException(Exception exception);
    }

    private static final HystrixRequestVariableHolder<ConcurrentHashMap<String, Object>> REQUEST_STATE = new HystrixRequestVariableHolder<ConcurrentHashMap<String, Object>>(
            new HystrixRequestVariable.Lifecycle<ConcurrentHashMap<String, Object>>() {
                public ConcurrentHashMap<String, Object> initialValue() {
                    return new ConcurrentHashMap<String, Object>();
                }
            });
    private static final ConcurrentHashMap<String, Object> GLOBAL_STATE = new ConcurrentHashMap<String, Object>();
    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "hystrix-collapser-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private final HystrixCollapserKey collapserKey;
    private final Scope scope;
    private final HystrixPropertiesChainedArchaiusProperty.IntegerProperty timerDelay;

    protected HystrixCollapser(Setter setter) {
        this.collapserKey = setter.collapserKey;
        this.scope = setter.scope;
        this.timerDelay = new HystrixPropertiesChainedArchaiusProperty.IntegerProperty(
                new HystrixPropertiesChainedArchaiusProperty.DynamicIntegerProperty("hystrix.collapser." + collapserKey.name() + ".timerDelayInMilliseconds", null),
                new HystrixPropertiesChainedArchaiusProperty.DynamicIntegerProperty("hystrix.collapser.default.timerDelayInMilliseconds", 10));
    }

    public abstract RequestArgumentType getRequestArgument();

    protected abstract HystrixCommand<BatchReturnType> createCommand(Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests);

    protected abstract void mapResponseToRequests(BatchReturnType batchResponse, Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests);

    protected Collection<Collection<CollapsedRequest<ResponseType, RequestArgumentType>>> shardRequests(Collection<CollapsedRequest<ResponseType, RequestArgumentType>> requests) {
        return Collections.singletonList(requests);
    }

    protected String getCacheKey() {
        return null;
    }

    public HystrixCollapserKey getCollapserKey() {
        return collapserKey;
    }

    @SuppressWarnings("unchecked")
    public Future<ResponseType> queue() {
        HystrixConcurrencyStrategy concurrency = HystrixPlugins.getInstance().getConcurrencyStrategy();
        ConcurrentHashMap<String, Object> requestState = REQUEST_STATE.get(concurrency);
        ConcurrentHashMap<String, Object> state = scope == Scope.REQUEST && requestState != null ? requestState : GLOBAL_STATE;
        Request<ResponseType, RequestArgumentType> request = new Request<ResponseType, RequestArgumentType>(getRequestArgument());
        String cacheKey = getCacheKey();
        // The cache key is used whenever it is non-null and a request context exists. This stub
        // does not read the collapser's requestCache.enabled property, which Hystrix checks before
        // using the cache key.
        if (cacheKey != null && requestState != null) {
            Object cached = requestState.putIfAbsent("cache:" + collapserKey.name() + ":" + cacheKey, request);
            if (cached != null) {
                return ((Request<ResponseType, RequestArgumentType>) cached).future;
            }
        }
        String batchKey = "batch:" + collapserKey.name();
        while (true) {
            Batch batch = (Batch) state.get(batchKey);
            if (batch == null) {
                Batch created = new Batch(state, batchKey);
                batch = (Batch) state.putIfAbsent(batchKey, created);
                if (batch == null) {
                    batch = created;
                    // The delay is read when each batch is made and counted from that batch's
                    // first request. Hystrix closes collapser batches on a timer that ticks every
                    // timerDelay instead, so a batch there can close sooner than the full delay
                    // after its first request.
                    TIMER.schedule(concurrency.wrapCallable(created), timerDelay.get(), TimeUnit.MILLISECONDS);
                }
            }
            // No maxRequestsInBatch limit is applied in this stub, so one batch takes every
            // request that arrives before its timer fires. Hystrix starts a new batch once that
            // collapser property's count is reached.
            if (batch.add(request)) {
                return request.future;
            }
            state.remove(batchKey, batch);
        }
    }

    public ResponseType execute() {
        try {
            return queue().get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public Observable<ResponseType> observe() {
        final ReplaySubject<ResponseType> subject = ReplaySubject.create();
        ((CompletableFuture<ResponseType>) queue()).whenComplete((value, error) -> {
            if (error != null) {
                subject.onError(error);
            } else {
                subject.onNext(value);
                subject.onCompleted();
            }
        });
        return subject;
    }

    public void fireAndForget() {
        queue();
    }

    /** The requests collected until the timer fires; then closed, sharded and executed. */
    private final class Batch implements Callable<Void> {
        private final ConcurrentHashMap<String, Object> state;
        private final String batchKey;
        private final List<CollapsedRequest<ResponseType, RequestArgumentType>> requests = new ArrayList<CollapsedRequest<ResponseType, RequestArgumentType>>();
        private boolean closed;

        Batch(ConcurrentHashMap<String, Object> state, String batchKey) {
            this.state = state;
            this.batchKey = batchKey;
        }

        synchronized boolean add(Request<ResponseType, RequestArgumentType> request) {
            if (closed) {
                return false;
            }
            requests.add(request);
            return true;
        }

        public Void call() {
            synchronized (this) {
                closed = true;
            }
            state.remove(batchKey, this);
            List<Collection<CollapsedRequest<ResponseType, RequestArgumentType>>> shards = new ArrayList<Collection<CollapsedRequest<ResponseType, RequestArgumentType>>>();
            List<Future<BatchReturnType>> responses = new ArrayList<Future<BatchReturnType>>();
            try {
                for (Collection<CollapsedRequest<ResponseType, RequestArgumentType>> shard : shardRequests(requests)) {
                    if (!shard.isEmpty()) {
                        responses.add(createCommand(shard).queue());
                        shards.add(shard);
                    }
                }
            } catch (Exception e) {
                for (CollapsedRequest<ResponseType, RequestArgumentType> request : requests) {
                    request.setException(e);
                }
                return null;
            }
            for (int i = 0; i < shards.size(); i++) {
                Collection<CollapsedRequest<ResponseType, RequestArgumentType>> shard = shards.get(i);
                try {
                    mapResponseToRequests(responses.get(i).get(), shard);
                    for (CollapsedRequest<ResponseType, RequestArgumentType> request : shard) {
                        request.setException(new IllegalStateException("No response set by " + collapserKey.name() + " mapResponseToRequests"));
                    }
                } catch (Exception e) {
                    Exception cause = e instanceof ExecutionException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    for (CollapsedRequest<ResponseType, RequestArgumentType> request : shard) {
                        request.setException(cause);
                    }
                }
            }
            return null;
        }
    }

    /** One request of a batch; the first response or exception set is kept. */
    private static final class Request<ResponseType, RequestArgumentType> implements CollapsedRequest<ResponseType, RequestArgumentType> {
        private final RequestArgumentType argument;
        private final CompletableFuture<ResponseType> future = new CompletableFuture<ResponseType>();

        Request(RequestArgumentType argument) {
            this.argument = argument;
        }

        public RequestArgumentType getArgument() {
            return argument;
        }

        public void setResponse(ResponseType response) {
            future.complete(response);
        }

        public void setException(Exception exception) {
            future.completeExceptionally(exception);
        }
    }

    public static class Setter {
        private final HystrixCollapserKey collapserKey;
        private Scope scope = Scope.REQUEST;

        private Setter(HystrixCollapserKey collapserKey) {
            this.collapserKey = collapserKey;
        }

        public static Setter withCollapserKey(HystrixCollapserKey collapserKey) {
            return new Setter(collapserKey);
        }

        public Setter andScope(Scope scope) {
            this.scope = scope;
            return this;
        }
    }
}
