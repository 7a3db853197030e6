package com.netflix.logging.annotations;

import com.netflix.logging.messaging.ConsumerStorageType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation describing a resource from with data is loaded
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resource {
	/**
	 * The storage type and name of the resource. Both must be given, since neither has a default.
	 */
	public ConsumerStorageType type();
	public String name();
}
