package com.netflix.platform.dependencycommand.exception;

import com.netflix.hystrix.util.ExceptionThreadingUtility;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyOwner;

/**
 * Exception thrown when there are errors.
 * 
 */
public class NFDependencyException extends Exception{

	/**
	 * Fixed so that serialized forms stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -550701024075027106L;
	private final Class<? extends NFDependencyCommand> dependencyClass;
	private final NFDependencyOwner dependencyOwner;

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency which threw this exception
	 * @param dependencyClass
	 *            The dependency that threw this exception
	 * @param message
	 *            The detail message
	 * @param cause
	 *            The Throwable that caused this exception to be thrown
	 */
	public NFDependencyException(NFDependencyOwner dependencyOwner, Class<? extends NFDependencyCommand> dependencyClass, String message, Throwable cause) {
		super(message, cause);
		this.dependencyOwner = dependencyOwner;
		this.dependencyClass = dependencyClass;
		// Every constructor ends with this call, after super and the field assignments. A new
		// constructor should end the same way.
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency which threw this exception
	 * @param dependencyClass
	 *            The dependency that threw this exception
	 * @param message
	 *            The detail message
	 */
	public NFDependencyException(NFDependencyOwner dependencyOwner, Class<? extends NFDependencyCommand> dependencyClass, String message) {
		super(message);
		this.dependencyOwner = dependencyOwner;
		this.dependencyClass = dependencyClass;
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency which threw this exception
	 * @param dependencyClass
	 *            The dependency that threw this exception
	 * @param offendingClass
	 *            Not stored by this exception
	 * @param message
	 *            The detail message
	 */
	public NFDependencyException(NFDependencyOwner dependencyOwner, Class<? extends NFDependencyCommand> dependencyClass, Class offendingClass, String message) {
		super(message);
		this.dependencyOwner = dependencyOwner;
		this.dependencyClass = dependencyClass;
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @param dependencyOwner
	 *            The owner of the dependency which threw this exception
	 * @param dependencyClass
	 *            The dependency that threw this exception
	 * @param offendingClass
	 *            Not stored by this exception
	 * @param cause
	 *            The Throwable that caused this exception to be thrown
	 */
	public NFDependencyException(NFDependencyOwner dependencyOwner, Class<? extends NFDependencyCommand> dependencyClass, Class offendingClass, Throwable cause) {
		// With only a cause, Throwable sets the message to cause.toString(), or to null when the
		// cause is null.
		super(cause);
		this.dependencyOwner = dependencyOwner;
		this.dependencyClass = dependencyClass;
		ExceptionThreadingUtility.attachCallingThreadStack(this);
	}

	/**
	 * @return The {@link Class} of the dependency that threw the exception that
	 *         was wrapped in this exception
	 */
	public Class<? extends NFDependencyCommand> getDependencyClass() {
		return dependencyClass;
	}
}
