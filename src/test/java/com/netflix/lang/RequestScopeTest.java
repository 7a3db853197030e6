package com.netflix.lang;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.netflix.util.concurrent.NFFuture;

public class RequestScopeTest {

    @Test
    public void requestValuesAreSharedWithTasksAndThreadValuesCopiedIntoThem() throws Exception {
        final RequestVariable<String> reqVar = new RequestVariable<String>();
        final RequestVariable<String> fromChild = new RequestVariable<String>();
        final ThreadVariable<String> threadVar = new ThreadVariable<String>();
        final ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            String seen = BindingContexts.callWithNewContext(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    reqVar.set("hello");
                    threadVar.set("parent");
                    // NFFuture wraps its work in a ContextCallable made on this thread.
                    NFFuture<String> task = new NFFuture<String>("task", pool, new Callable<String>() {
                        @Override
                        public String call() {
                            String seenHere = reqVar.get() + "/" + threadVar.get();
                            fromChild.set("there");
                            threadVar.set("child");
                            return seenHere;
                        }
                    });
                    task.start();
                    String inTask = task.get();
                    // A request variable set in the task is seen by the request; the thread
                    // variable set there is the task's own copy.
                    return inTask + "/" + fromChild.get() + "/" + threadVar.get();
                }
            });
            assertEquals("hello/parent/there/parent", seen);
            // The pool thread is back to its own state after the task.
            assertEquals("null/null", pool.submit(new Callable<String>() {
                @Override
                public String call() {
                    return reqVar.getSafe() + "/" + threadVar.get();
                }
            }).get());
        } finally {
            pool.shutdownNow();
        }
    }
}
