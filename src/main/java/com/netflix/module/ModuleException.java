/*
 * Checked exception for module operations; ModuleImpl and Registrar wrap reflection and
 * class-loading failures in it as the cause.
 */
package com.netflix.module;

public class ModuleException extends Exception {
	private static final long serialVersionUID = -2425698375544751485L;
	public ModuleException() {
		super();
	}
	public ModuleException(String msg) {
		super(msg);
	}
	public ModuleException(Throwable t) {
		super(t);
	}
	public ModuleException(String msg, Throwable t) {
		super(msg, t);
	}
}
