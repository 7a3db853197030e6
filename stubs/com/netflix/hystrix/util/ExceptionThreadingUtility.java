/*
 * Stand-in for the outside circuit-breaker library's exception utility: an exception made on a
 * command's pool thread gets the stack of the thread that queued the command appended, so the
 * caller's frames show in its trace.
 */
package com.netflix.hystrix.util;

import java.util.Arrays;

public class ExceptionThreadingUtility {

    private static final ThreadLocal<StackTraceElement[]> CALLING_THREAD_STACK = new ThreadLocal<StackTraceElement[]>();

    /** Set by a command on its pool thread while it runs; null clears it. */
    public static void assignCallingThread(StackTraceElement[] callingThreadStack) {
        if (callingThreadStack == null) {
            CALLING_THREAD_STACK.remove();
        } else {
            CALLING_THREAD_STACK.set(callingThreadStack);
        }
    }

    public static void attachCallingThreadStack(Throwable e) {
        StackTraceElement[] calling = CALLING_THREAD_STACK.get();
        if (calling == null || e == null) {
            return;
        }
        StackTraceElement[] own = e.getStackTrace();
        StackTraceElement[] all = Arrays.copyOf(own, own.length + 1 + calling.length);
        all[own.length] = new StackTraceElement("=== calling thread ===", "", null, -1);
        System.arraycopy(calling, 0, all, own.length + 1, calling.length);
        e.setStackTrace(all);
    }
}
