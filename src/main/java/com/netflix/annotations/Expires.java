package com.netflix.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use this annotation to mark deprecated code to be deleted on the expiryDate by the annotation owner.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Expires {
    /**
     * Kept as a plain String; nothing here parses or checks its format or date.
     */
    String expiryDate();
    String owner();
}
