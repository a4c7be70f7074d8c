/*
 * One static check that treats a null list like an empty one.
 */
package com.brinelia.db;

import java.util.List;

/**
 * 结果集工具
 */
public class Rs {

    /**
     * Null or empty.
     */
    public static boolean isBlank(List<?> list) {
        return list == null || list.isEmpty();
    }
}
