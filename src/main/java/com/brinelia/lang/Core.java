/*
 * Small static helpers: a random id, null-to-empty text and a null-tolerant emptiness check.
 */
package com.brinelia.lang;

import java.util.Collection;
import java.util.UUID;

/**
 * 基础工具
 */
public class Core {

    /**
     * A new unique id text.
     */
    public static String genNuid() {
        // Dropping the dashes leaves the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * null gives "".
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
