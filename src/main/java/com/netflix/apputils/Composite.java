package com.netflix.apputils;

import java.util.List;

/**
 * This interface represents the Composite pattern: a composite element
 * exposes its children as a List.
 */
public interface Composite<T> {
	/**
	 * The mutability of the returned list is left to the implementer.
	 */
	public abstract List<T> getChildren();
}
