package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;

/**
 * The default execution hook of the platform: remembers, per thread, the key of the command running
 * on that Hystrix pool thread, so {@link com.netflix.nfhystrix.NFHystrixUtil} can tell whether the
 * caller is inside Hystrix. Commands isolated by semaphore run on the caller's thread and are not
 * recorded.
 */
public class NFHystrixCommandExecutionHooks extends HystrixCommandExecutionHook {

    private static final NFHystrixCommandExecutionHooks INSTANCE = new NFHystrixCommandExecutionHooks();

    private static final ThreadLocal<HystrixCommandKey> CURRENT = new ThreadLocal<HystrixCommandKey>();

    public static NFHystrixCommandExecutionHooks getInstance() {
        return INSTANCE;
    }

    /** The key of the command running on this pool thread, or null. */
    public static HystrixCommandKey getCurrentThreadExecutingCommand() {
        return CURRENT.get();
    }

    @Override
    public <T> void onThreadStart(HystrixCommand<T> commandInstance) {
        CURRENT.set(commandInstance.getCommandKey());
    }

    @Override
    public <T> void onThreadComplete(HystrixCommand<T> commandInstance) {
        CURRENT.remove();
    }
}
