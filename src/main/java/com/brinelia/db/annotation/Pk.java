package com.brinelia.db.annotation;

/**
 * 主键信息
 */
public @interface Pk {
    /**
     * Holds the primary key name and is empty by default.
     */
    String value() default "";
}
