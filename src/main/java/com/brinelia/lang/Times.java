/*
 * Gives the current time as epoch milliseconds or as local date-time text.
 */
package com.brinelia.lang;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具
 */
public class Times {
    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Epoch milliseconds.
     */
    public static long getTS() {
        return System.currentTimeMillis();
    }

    public static String timestamp() {
        // Uses the JVM's default time zone, e.g. "2024-01-05 09:03:07" style text with a 24-hour
        // clock.
        return LocalDateTime.now().format(FORMAT);
    }
}
