/*
 * Reads a loosely typed value as a boolean; null and any unrecognised value give false.
 */
package com.brinelia.lang;

/**
 * 类型转换
 */
public class Convert {

    /**
     * True for true, "true", "1" and non-zero numbers.
     */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.doubleValue() != 0;
        // Other values are compared as trimmed text, so " TRUE " is true while "yes" and "2" are
        // false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
