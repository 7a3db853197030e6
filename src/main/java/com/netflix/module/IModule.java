package com.netflix.module;

/**
 * Defines the basic contract that all "modules" must support.
 *
 */
public interface IModule {
	/**
	 * 
	 * @return java.lang.String returns name that identifies this module.
	 * <p>
	 * The name must be unique among all modules within the enclosing JVM.
	 * <p>
	 * Convention is to use the fully qualified name of the enclosing type. 
	 */
	String getName();
	
	/**
	 * 
	 * A convenience method to get those modules that this module depends upon.
	 * <p>
	 * Produces a runtime representation of the static {@link Module#dependsOn()}
	 *  
	 * @return java.lang.Class<?>[] list of classes representing modules that this module depends on . May return <b>null</b> if no dependencies.
	 * @throws ModuleException in the case of some internal failure.
	 */
	Class<?>[] getDependencies() throws ModuleException;
	
	/**
	 * null-op method to mark the configure state of this module.
	 * <p>
	 * Should be implemented to be idempotent.
	 * <p> 
	 * Implementation should be very lite-weight and simply provide basic default useful state that does not require any significant resources
	 * to initialize.
	 * <p>
	 * The convention is to use the {@link ConfigureMethod} annotation.
	 *
	 * @throws ModuleException in the case of some internal failure.
	 */
	void configure() throws ModuleException;
	
	/**
	 * Open and initializes the resources , events and leases for the module. This module should expect that when this method returns that it is ready to
	 * participate in the framework.
	 * <p>
	 * Should be implemented to be idempotent.
	 * <p>
	 * The convention is to use the {@link OpenMethod} annotation.
	 *
	 * @throws ModuleException in the case of some internal failure.
	 */
	void open() throws ModuleException;
	
	/**
	 * Close and shutdown the module. An expectation, not guarantee, is that any external resources that the module either allocated or touched as
	 * a result and of any initialization should be "reverted" back to some usable previous state.  Once this method returns no more invocations of this module should be received.
	 * <p>
	 * Should be implemented to be idempotent.
	 * <p>
	 * The convention is to use the {@link CloseMethod} annotation.
	 *
	 * @throws ModuleException in the case of some internal failure.
	 */
	void close() throws ModuleException;
	
	/**
	 * Reports the module's current state. ModuleImpl returns UNKNOWN when the class declares no
	 * StatusMethod or that method returns null. It throws ModuleException when the method returns
	 * anything that is not a Status, or when invoking it fails.
	 */
	Status status() throws ModuleException;
}
