/*
 * Marker annotation kept at runtime, usable on any element, with an optional string value.
 */
package com.brinelia.db.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 主键信息
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Pk {
    String value() default "";
}
