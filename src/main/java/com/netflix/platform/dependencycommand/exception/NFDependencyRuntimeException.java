package com.netflix.platform.dependencycommand.exception;

import com.netflix.hystrix.util.ExceptionThreadingUtility;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyOwner;

/**
 * Unchecked exception that records why a dependency call failed, which command class failed, and
 * what the fallback threw.
 */
public class NFDependencyRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 5219160375476046229L;

	/**
	 * The failure kind is given at construction and returned unchanged by getFailureType.
	 */
	public enum FailureType {
		DEPENDENCY_EXCEPTION, TIMEOUT, SHORTCIRCUIT, REJECTED_THREAD_EXECUTION, REJECTED_SEMAPHORE_EXECUTION, REJECTED_SEMAPHORE_FALLBACK
	}

	private final NFDependencyOwner dependencyOwner;
	private final Class<? extends NFDependencyCommand> dependencyClass;
	/**
	 * These are not final because each constructor fills only one of them; the other stays null.
	 */
	private NFDependencyException dependencyException;
	private Throwable dependencyThrowable;
	private final Throwable fallbackException;
	private final FailureType failureCause;

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency that threw this exception
	 * @param cause
	 *            The specific cause of failure for this dependency
	 * @param dependencyClass
	 *            The dependency that threw the exception causing this
	 *            exception to be thrown
	 * @param message
	 *            The detail message
	 * @param dependencyException
	 *            The wrapped exception thrown by the dependency
	 * @param fallbackException
	 *            The {@link Exception} thrown by the fallback
	 */
	public NFDependencyRuntimeException(NFDependencyOwner dependencyOwner, FailureType cause, Class<? extends NFDependencyCommand> dependencyClass, String message, NFDependencyException dependencyException, Throwable fallbackException) {
		// The wrapped exception also becomes getCause().
		super(message, dependencyException);
		this.dependencyOwner = dependencyOwner;
		this.failureCause = cause;
		this.dependencyClass = dependencyClass;
		this.dependencyException = dependencyException;
		this.fallbackException = fallbackException;
		// Both constructors end with this call, after every field is set.
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency that threw this exception
	 * @param cause
	 *            The specific cause of failure for this dependency
	 * @param dependencyClass
	 *            The dependency that threw the exception causing this
	 *            exception to be thrown
	 * @param message
	 *            The detail message
	 * @param dependencyThrowable
	 *            The wrapped throwable thrown by the dependency
	 * @param fallbackException
	 *            The {@link Exception} thrown by the fallback
	 */
	public NFDependencyRuntimeException(NFDependencyOwner dependencyOwner, FailureType cause, Class<? extends NFDependencyCommand> dependencyClass, String message, Throwable dependencyThrowable, Throwable fallbackException) {
		// The static type of the fifth argument picks the constructor. An NFDependencyException
		// held in a Throwable variable lands here, and getDependencyException then returns null. A
		// literal null picks the first, more specific constructor.
		super(message, dependencyThrowable);
		this.dependencyOwner = dependencyOwner;
		this.failureCause = cause;
		this.dependencyClass = dependencyClass;
		this.dependencyThrowable = dependencyThrowable;
		this.fallbackException = fallbackException;
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @return The owner of the dependency that threw the exception
	 */
	public NFDependencyOwner getDependencyOwner() {
		return dependencyOwner;
	}

	/**
	 * @return The specific cause of failure for the calling dependency
	 */
	public FailureType getFailureType() {
		return failureCause;
	}

	/**
	 * @return The {@link Class} of the dependency that threw the exception that
	 *         was wrapped in this exception
	 */
	public Class<? extends NFDependencyCommand> getDependencyClass() {
		return dependencyClass;
	}

	/**
	 * @return The {@link NFDependencyException} that was thrown by the wrapped
	 *         dependency
	 */
	public NFDependencyException getDependencyException() {
		// Null when the Throwable constructor was used.
		return dependencyException;
	}

	/**
	 * @return The {@link Throwable} that was thrown by the wrapped dependency
	 */
	public Throwable getDependencyThrowable() {
		// Null when the NFDependencyException constructor was used.
		return dependencyThrowable;
	}

	/**
	 * @return The {@link Throwable} that was thrown by the fallback
	 */
	public Throwable getFallbackException() {
		return fallbackException;
	}
}
