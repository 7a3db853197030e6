package com.netflix.apputils;

import java.lang.reflect.Method;

/**
 * Runs one reflective call, optionally on its own thread with a time limit; state and result
 * record the outcome.
 */
public class Closure implements Runnable {
	private static final int STATE_NOT_RUN = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_FAILED = -1;
	private static final int STATE_TIMEOUT = -2;
	private static final int STATE_SUCCESS = 0;

	private static final int MAX_ACTIVE_THREADS = 100;

	private static int activeThreads = 0;
	
	private int state = STATE_NOT_RUN;
	private Object result = null;
	private Object obj;
	private Method method;
	private Object[] args;
	private boolean runningInThread = false;
	
	/**
	 * Build a closure with no arguments and find the
	 * method with the passed in name method by matching its
	 * argument types with those of the passed in
	 * arguments.
	 */
	public Closure(Object obj, String methodName) throws NoSuchMethodException {
		this(obj, methodName, new Object[] { });
	}

	/**
	 * Build a closure and find the
	 * method with the passed in name method by matching its
	 * argument types with those of the passed in
	 * arguments. The types of the objects passed in
	 * as arguments cannot be null because then
	 * there is no object to be checked for 
	 * type.
	 */
	public Closure(Object obj, String methodName, Object[] args) throws NoSuchMethodException {
		this(obj, getMethod(obj, methodName, args), args);
	}

	/**
	 * Build a closure with no arguments with an actual
	 * Method object to call.
	 */
	public Closure(Object obj, Method method) {
		this(obj, method, new Object[] { });
	}

	public Closure(Object obj, Method method, Object[] args) {
		this.obj = obj;
		this.method = method;
		this.args = args;
	}

	private static Method getMethod(Object obj, String methodName, Object[] args)
			throws NoSuchMethodException {
		// note, this does not work for args that are null
		// because we are unable to determine their class
		// and must execute it checking for a method with
		// the precise type specified!
		
		Class objClass = obj.getClass();
		Class[] argClasses = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// Uses each argument's runtime class. A null argument throws NullPointerException, and
			// a method declared with a supertype or primitive parameter is not found.
			argClasses[i] = args[i].getClass();
		}

		return objClass.getMethod(methodName, argClasses);
	}

	public Object getResult() {
		return result;
	}

	public boolean succeeded() {
		return state == STATE_SUCCESS;
	}

	/**
	 * Only NOT_RUN -> RUNNING -> SUCCESS, FAILED or TIMEOUT is allowed; later calls return false
	 * and keep the first outcome. A call that finishes after TIMEOUT cannot overwrite it, and a
	 * second run() throws.
	 */
	private synchronized boolean setState(int newState, Object newResult) {
		boolean ok = true;
		switch (state) {
		case STATE_NOT_RUN:
			switch (newState) {
			case STATE_RUNNING:
				break;
			default:
				ok = false;
			}
			break;
		case STATE_RUNNING:
			switch (newState) {
			case STATE_FAILED:
			case STATE_TIMEOUT:
			case STATE_SUCCESS:
				break;
			default:
				ok = false;
			}
			break;
		default:
			ok = false;
		}

		if (ok) {
			state = newState;
			result = newResult;
		}

		return ok;
	}

	public void run() {
		if (!setState(STATE_RUNNING, null)) {
			if (runningInThread) {
				decThreadCount();
			}
			throw new IllegalStateException();
		}

		try {
			setState(STATE_SUCCESS, method.invoke(obj, args));
		} catch (Exception e) {
			setState(STATE_FAILED, e);
		} finally {
			if (runningInThread) {
				decThreadCount();
			}
		}
	}

	public void run(long timeOutMillis, String label) throws RuntimeException {
		// Zero means run on the caller's thread with no limit.
		if (timeOutMillis == 0) {
			runningInThread = false;
			run();
		} else {
			if (!reserveThread()) {
				throw new RuntimeException(
						"Number of time-limited active threads exceeded");
			}
			Thread thread = new Thread(this, label);
			runningInThread = true;
			try {
				thread.start();
				// An interrupt ends the wait early and is swallowed; the isAlive check below still
				// decides.
				thread.join(timeOutMillis);
			} catch (InterruptedException ixe) {
			}
			// The timed-out thread keeps running and holds its activeThreads slot until the call
			// returns.
			if (thread.isAlive()) {
				RuntimeException e = new RuntimeException("Time limit exceeded");
				setState(STATE_TIMEOUT, e);
				throw e;
			}
		}
	}

	public void run(long timeOutMillis) throws RuntimeException {
		run(timeOutMillis, "Time restricted Closure");
	}

	private synchronized static void incThreadCount(int n) {
		activeThreads += n;
	}

	private synchronized static boolean reserveThread() {
		if (activeThreads >= MAX_ACTIVE_THREADS) {
			return false;
		}
		activeThreads++;
		return true;
	}

	private static void incThreadCount() {
		incThreadCount(1);
	}

	private static void decThreadCount() {
		incThreadCount(-1);
	}
	
	public static int getThreadCount() {
		return activeThreads;
	}
}
