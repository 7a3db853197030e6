/*
 * Marker annotation for page classes, kept at runtime so reflection can detect it on a type.
 */
package com.netflix.explorers.baseserver.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface BaseServerAdminPage {

}
